/*
 * Binds fourteen views of the activity_epg layout to typed fields under a LinearLayout root. The
 * views include a RecyclerView for rows, an EditText and an ImageButton, several TextViews, a
 * ScrollView with a LinearLayout, a plain View, and the app's own SyncScrollView. Both inflate
 * overloads funnel into bind, which checks every view in declaration order before building the
 * binding. The first lookup that returns null ends the search and throws a NullPointerException
 * naming that id, so a returned binding has every field set.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;
import io.garvotor.player.SyncScrollView;

/**
 * Instances are made only by bind through the private constructor, and only once all fourteen
 * views have been found, so no public field is ever null.
 */
public final class ActivityEpgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView epgCatScroll;

  @NonNull
  public final LinearLayout epgCatStrip;

  @NonNull
  public final TextView epgClockDate;

  @NonNull
  public final TextView epgClockTime;

  @NonNull
  public final TextView epgEmpty;

  @NonNull
  public final ImageButton epgMic;

  @NonNull
  public final TextView epgNowBtn;

  /**
   * Declared as a plain View, so bind accepts any view type under this id, and callers get only
   * View methods unless they cast.
   */
  @NonNull
  public final View epgNowLine;

  @NonNull
  public final TextView epgPlaylistBtn;

  @NonNull
  public final RecyclerView epgRows;

  @NonNull
  public final EditText epgSearch;

  @NonNull
  public final TextView epgTitle;

  /**
   * This is the only field of an app-defined type. The lookup result is assigned as
   * SyncScrollView, so a different class under this id throws ClassCastException in bind rather
   * than failing later.
   */
  @NonNull
  public final SyncScrollView timeHeader;

  @NonNull
  public final LinearLayout timeStrip;

  private ActivityEpgBinding(@NonNull LinearLayout rootView, @NonNull ScrollView epgCatScroll,
      @NonNull LinearLayout epgCatStrip, @NonNull TextView epgClockDate,
      @NonNull TextView epgClockTime, @NonNull TextView epgEmpty, @NonNull ImageButton epgMic,
      @NonNull TextView epgNowBtn, @NonNull View epgNowLine, @NonNull TextView epgPlaylistBtn,
      @NonNull RecyclerView epgRows, @NonNull EditText epgSearch, @NonNull TextView epgTitle,
      @NonNull SyncScrollView timeHeader, @NonNull LinearLayout timeStrip) {
    this.rootView = rootView;
    this.epgCatScroll = epgCatScroll;
    this.epgCatStrip = epgCatStrip;
    this.epgClockDate = epgClockDate;
    this.epgClockTime = epgClockTime;
    this.epgEmpty = epgEmpty;
    this.epgMic = epgMic;
    this.epgNowBtn = epgNowBtn;
    this.epgNowLine = epgNowLine;
    this.epgPlaylistBtn = epgPlaylistBtn;
    this.epgRows = epgRows;
    this.epgSearch = epgSearch;
    this.epgTitle = epgTitle;
    this.timeHeader = timeHeader;
    this.timeStrip = timeStrip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpgBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller is responsible for adding
    // getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps inflation and attaching as separate steps, so bind
    // always receives the layout's own root rather than the parent. Passing attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_epg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpgBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    // Example: if epgNowLine is missing but the seven views before it exist, id holds
    // R.id.epgNowLine when the block exits, so the message names that view. Lookups for
    // epgPlaylistBtn through timeStrip never run.
    missingId: {
      id = R.id.epgCatScroll;
      ScrollView epgCatScroll = ViewBindings.findChildViewById(rootView, id);
      if (epgCatScroll == null) {
        break missingId;
      }

      id = R.id.epgCatStrip;
      LinearLayout epgCatStrip = ViewBindings.findChildViewById(rootView, id);
      if (epgCatStrip == null) {
        break missingId;
      }

      id = R.id.epgClockDate;
      TextView epgClockDate = ViewBindings.findChildViewById(rootView, id);
      if (epgClockDate == null) {
        break missingId;
      }

      id = R.id.epgClockTime;
      TextView epgClockTime = ViewBindings.findChildViewById(rootView, id);
      if (epgClockTime == null) {
        break missingId;
      }

      id = R.id.epgEmpty;
      TextView epgEmpty = ViewBindings.findChildViewById(rootView, id);
      if (epgEmpty == null) {
        break missingId;
      }

      id = R.id.epgMic;
      ImageButton epgMic = ViewBindings.findChildViewById(rootView, id);
      if (epgMic == null) {
        break missingId;
      }

      id = R.id.epgNowBtn;
      TextView epgNowBtn = ViewBindings.findChildViewById(rootView, id);
      if (epgNowBtn == null) {
        break missingId;
      }

      id = R.id.epgNowLine;
      View epgNowLine = ViewBindings.findChildViewById(rootView, id);
      if (epgNowLine == null) {
        break missingId;
      }

      id = R.id.epgPlaylistBtn;
      TextView epgPlaylistBtn = ViewBindings.findChildViewById(rootView, id);
      if (epgPlaylistBtn == null) {
        break missingId;
      }

      id = R.id.epgRows;
      RecyclerView epgRows = ViewBindings.findChildViewById(rootView, id);
      if (epgRows == null) {
        break missingId;
      }

      id = R.id.epgSearch;
      EditText epgSearch = ViewBindings.findChildViewById(rootView, id);
      if (epgSearch == null) {
        break missingId;
      }

      id = R.id.epgTitle;
      TextView epgTitle = ViewBindings.findChildViewById(rootView, id);
      if (epgTitle == null) {
        break missingId;
      }

      id = R.id.timeHeader;
      SyncScrollView timeHeader = ViewBindings.findChildViewById(rootView, id);
      if (timeHeader == null) {
        break missingId;
      }

      id = R.id.timeStrip;
      LinearLayout timeStrip = ViewBindings.findChildViewById(rootView, id);
      if (timeStrip == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException here even after all fourteen lookups succeed.
      return new ActivityEpgBinding((LinearLayout) rootView, epgCatScroll, epgCatStrip,
          epgClockDate, epgClockTime, epgEmpty, epgMic, epgNowBtn, epgNowLine, epgPlaylistBtn,
          epgRows, epgSearch, epgTitle, timeHeader, timeStrip);
    }
    // Reached only through a break, so id is always the id of the one lookup that returned null.
    // getResourceName turns it into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

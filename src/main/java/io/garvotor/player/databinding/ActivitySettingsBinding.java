/*
 * Holds typed references to the views of the activity_settings layout, so callers reach them
 * through fields instead of repeated id lookups. The static inflate methods build
 * R.layout.activity_settings, optionally add it to a parent, and pass the root to bind. bind can
 * also be called on a root that was inflated elsewhere. bind looks up each required id under the
 * root in a fixed order, and the first one it cannot find ends the search with a
 * NullPointerException naming that id. Only bind calls the private constructor, so any binding
 * that exists has every field set to a non-null view.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the root it is given to ScrollView, so
   * the layout's top element has to be a ScrollView or bind throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accountHeader;

  @NonNull
  public final Button addPlaylist;

  @NonNull
  public final TextView appVerLabel;

  @NonNull
  public final Button billingBtn;

  /**
   * Stored as found. This class sets no range, progress or listener on it, so anything beyond the
   * layout's own attributes has to be set by callers.
   */
  @NonNull
  public final SeekBar buffer;

  @NonNull
  public final TextView bufferLabel;

  @NonNull
  public final Button changePin;

  @NonNull
  public final Button clearCache;

  @NonNull
  public final Button clearFavs;

  @NonNull
  public final Switch clearOnExit;

  /**
   * The row container, the state text and the switch for the same option are held as three
   * unrelated fields. The binding does not link them, so any coupling between them has to be done
   * by the code using the binding.
   */
  @NonNull
  public final LinearLayout clearOnExitRow;

  @NonNull
  public final TextView clearOnExitState;

  @NonNull
  public final TextView deviceIdLabel;

  @NonNull
  public final TextView epgLabel;

  @NonNull
  public final Button forceClose;

  @NonNull
  public final Button licensesBtn;

  @NonNull
  public final Switch liveHls;

  @NonNull
  public final LinearLayout liveHlsRow;

  @NonNull
  public final TextView liveHlsState;

  @NonNull
  public final Button logoutBtn;

  @NonNull
  public final Switch openLast;

  @NonNull
  public final LinearLayout openLastRow;

  @NonNull
  public final TextView openLastState;

  @NonNull
  public final Switch parental;

  @NonNull
  public final TextView parentalNote;

  @NonNull
  public final LinearLayout parentalRow;

  @NonNull
  public final TextView parentalState;

  /**
   * Bound as a plain RecyclerView. No adapter or layout manager is attached by this class; it only
   * finds the view.
   */
  @NonNull
  public final RecyclerView playlists;

  @NonNull
  public final Button saveSettings;

  @NonNull
  public final SeekBar startbuf;

  @NonNull
  public final TextView startbufLabel;

  @NonNull
  public final SeekBar timeout;

  @NonNull
  public final TextView timeoutLabel;

  @NonNull
  public final Button updateApp;

  @NonNull
  public final Button updateEpg;

  @NonNull
  public final Switch zapArrows;

  @NonNull
  public final LinearLayout zapArrowsRow;

  @NonNull
  public final TextView zapArrowsState;

  /**
   * Stores the views in the same order as the fields are declared. When adding a view, the field,
   * this parameter list, the assignments below and the constructor call in bind all have to change
   * together.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull TextView accountHeader,
      @NonNull Button addPlaylist, @NonNull TextView appVerLabel, @NonNull Button billingBtn,
      @NonNull SeekBar buffer, @NonNull TextView bufferLabel, @NonNull Button changePin,
      @NonNull Button clearCache, @NonNull Button clearFavs, @NonNull Switch clearOnExit,
      @NonNull LinearLayout clearOnExitRow, @NonNull TextView clearOnExitState,
      @NonNull TextView deviceIdLabel, @NonNull TextView epgLabel, @NonNull Button forceClose,
      @NonNull Button licensesBtn, @NonNull Switch liveHls, @NonNull LinearLayout liveHlsRow,
      @NonNull TextView liveHlsState, @NonNull Button logoutBtn, @NonNull Switch openLast,
      @NonNull LinearLayout openLastRow, @NonNull TextView openLastState, @NonNull Switch parental,
      @NonNull TextView parentalNote, @NonNull LinearLayout parentalRow,
      @NonNull TextView parentalState, @NonNull RecyclerView playlists,
      @NonNull Button saveSettings, @NonNull SeekBar startbuf, @NonNull TextView startbufLabel,
      @NonNull SeekBar timeout, @NonNull TextView timeoutLabel, @NonNull Button updateApp,
      @NonNull Button updateEpg, @NonNull Switch zapArrows, @NonNull LinearLayout zapArrowsRow,
      @NonNull TextView zapArrowsState) {
    this.rootView = rootView;
    this.accountHeader = accountHeader;
    this.addPlaylist = addPlaylist;
    this.appVerLabel = appVerLabel;
    this.billingBtn = billingBtn;
    this.buffer = buffer;
    this.bufferLabel = bufferLabel;
    this.changePin = changePin;
    this.clearCache = clearCache;
    this.clearFavs = clearFavs;
    this.clearOnExit = clearOnExit;
    this.clearOnExitRow = clearOnExitRow;
    this.clearOnExitState = clearOnExitState;
    this.deviceIdLabel = deviceIdLabel;
    this.epgLabel = epgLabel;
    this.forceClose = forceClose;
    this.licensesBtn = licensesBtn;
    this.liveHls = liveHls;
    this.liveHlsRow = liveHlsRow;
    this.liveHlsState = liveHlsState;
    this.logoutBtn = logoutBtn;
    this.openLast = openLast;
    this.openLastRow = openLastRow;
    this.openLastState = openLastState;
    this.parental = parental;
    this.parentalNote = parentalNote;
    this.parentalRow = parentalRow;
    this.parentalState = parentalState;
    this.playlists = playlists;
    this.saveSettings = saveSettings;
    this.startbuf = startbuf;
    this.startbufLabel = startbufLabel;
    this.timeout = timeout;
    this.timeoutLabel = timeoutLabel;
    this.updateApp = updateApp;
    this.updateEpg = updateEpg;
    this.zapArrows = zapArrows;
    this.zapArrowsRow = zapArrowsRow;
    this.zapArrowsState = zapArrowsState;
  }

  /**
   * Returns the ScrollView that was passed to bind. The return type is narrowed from ViewBinding's
   * View, so callers get the ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflated root takes no layout params from a parent and is not
   * attached. The caller places it, for example with setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, because the root is added with
   * parent.addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching. With true, LayoutInflater would return
    // the parent instead of the layout's own ScrollView, and bind's lookup and cast would then run
    // against the wrong view. The parent still supplies the root's layout params, and the explicit
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegates to bind, so freshly inflated roots and roots inflated elsewhere go through the
    // same id checks.
    return bind(root);
  }

  /**
   * Works on a root view that already came from R.layout.activity_settings; it neither inflates
   * nor attaches anything, it only finds and checks the child views.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is declared before the labeled block so that it still holds the id of the failed lookup
    // when a break jumps past the return to the error path below.
    missingId: {
      // Lookups run in field order, and the first null ends the search. For example, if both
      // buffer and timeout were missing, the break at buffer leaves id as R.id.buffer, so only
      // buffer is named and timeout is never tried.
      id = R.id.accountHeader;
      // findChildViewById is generic, so its result is cast to TextView at this assignment. A view
      // of another class under this id throws ClassCastException here rather than a missing-view
      // error.
      TextView accountHeader = ViewBindings.findChildViewById(rootView, id);
      if (accountHeader == null) {
        break missingId;
      }

      id = R.id.addPlaylist;
      Button addPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (addPlaylist == null) {
        break missingId;
      }

      id = R.id.appVerLabel;
      TextView appVerLabel = ViewBindings.findChildViewById(rootView, id);
      if (appVerLabel == null) {
        break missingId;
      }

      id = R.id.billingBtn;
      Button billingBtn = ViewBindings.findChildViewById(rootView, id);
      if (billingBtn == null) {
        break missingId;
      }

      id = R.id.buffer;
      SeekBar buffer = ViewBindings.findChildViewById(rootView, id);
      if (buffer == null) {
        break missingId;
      }

      id = R.id.bufferLabel;
      TextView bufferLabel = ViewBindings.findChildViewById(rootView, id);
      if (bufferLabel == null) {
        break missingId;
      }

      id = R.id.changePin;
      Button changePin = ViewBindings.findChildViewById(rootView, id);
      if (changePin == null) {
        break missingId;
      }

      id = R.id.clearCache;
      Button clearCache = ViewBindings.findChildViewById(rootView, id);
      if (clearCache == null) {
        break missingId;
      }

      id = R.id.clearFavs;
      Button clearFavs = ViewBindings.findChildViewById(rootView, id);
      if (clearFavs == null) {
        break missingId;
      }

      id = R.id.clearOnExit;
      Switch clearOnExit = ViewBindings.findChildViewById(rootView, id);
      if (clearOnExit == null) {
        break missingId;
      }

      id = R.id.clearOnExitRow;
      LinearLayout clearOnExitRow = ViewBindings.findChildViewById(rootView, id);
      if (clearOnExitRow == null) {
        break missingId;
      }

      id = R.id.clearOnExitState;
      TextView clearOnExitState = ViewBindings.findChildViewById(rootView, id);
      if (clearOnExitState == null) {
        break missingId;
      }

      id = R.id.deviceIdLabel;
      TextView deviceIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdLabel == null) {
        break missingId;
      }

      id = R.id.epgLabel;
      TextView epgLabel = ViewBindings.findChildViewById(rootView, id);
      if (epgLabel == null) {
        break missingId;
      }

      id = R.id.forceClose;
      Button forceClose = ViewBindings.findChildViewById(rootView, id);
      if (forceClose == null) {
        break missingId;
      }

      id = R.id.licensesBtn;
      Button licensesBtn = ViewBindings.findChildViewById(rootView, id);
      if (licensesBtn == null) {
        break missingId;
      }

      id = R.id.liveHls;
      Switch liveHls = ViewBindings.findChildViewById(rootView, id);
      if (liveHls == null) {
        break missingId;
      }

      id = R.id.liveHlsRow;
      LinearLayout liveHlsRow = ViewBindings.findChildViewById(rootView, id);
      if (liveHlsRow == null) {
        break missingId;
      }

      id = R.id.liveHlsState;
      TextView liveHlsState = ViewBindings.findChildViewById(rootView, id);
      if (liveHlsState == null) {
        break missingId;
      }

      id = R.id.logoutBtn;
      Button logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.openLast;
      Switch openLast = ViewBindings.findChildViewById(rootView, id);
      if (openLast == null) {
        break missingId;
      }

      id = R.id.openLastRow;
      LinearLayout openLastRow = ViewBindings.findChildViewById(rootView, id);
      if (openLastRow == null) {
        break missingId;
      }

      id = R.id.openLastState;
      TextView openLastState = ViewBindings.findChildViewById(rootView, id);
      if (openLastState == null) {
        break missingId;
      }

      id = R.id.parental;
      Switch parental = ViewBindings.findChildViewById(rootView, id);
      if (parental == null) {
        break missingId;
      }

      id = R.id.parentalNote;
      TextView parentalNote = ViewBindings.findChildViewById(rootView, id);
      if (parentalNote == null) {
        break missingId;
      }

      id = R.id.parentalRow;
      LinearLayout parentalRow = ViewBindings.findChildViewById(rootView, id);
      if (parentalRow == null) {
        break missingId;
      }

      id = R.id.parentalState;
      TextView parentalState = ViewBindings.findChildViewById(rootView, id);
      if (parentalState == null) {
        break missingId;
      }

      // Any subclass of the androidx RecyclerView passes the cast at this assignment. A view of an
      // unrelated class under this id throws ClassCastException instead.
      id = R.id.playlists;
      RecyclerView playlists = ViewBindings.findChildViewById(rootView, id);
      if (playlists == null) {
        break missingId;
      }

      id = R.id.saveSettings;
      Button saveSettings = ViewBindings.findChildViewById(rootView, id);
      if (saveSettings == null) {
        break missingId;
      }

      id = R.id.startbuf;
      SeekBar startbuf = ViewBindings.findChildViewById(rootView, id);
      if (startbuf == null) {
        break missingId;
      }

      id = R.id.startbufLabel;
      TextView startbufLabel = ViewBindings.findChildViewById(rootView, id);
      if (startbufLabel == null) {
        break missingId;
      }

      id = R.id.timeout;
      SeekBar timeout = ViewBindings.findChildViewById(rootView, id);
      if (timeout == null) {
        break missingId;
      }

      id = R.id.timeoutLabel;
      TextView timeoutLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeoutLabel == null) {
        break missingId;
      }

      id = R.id.updateApp;
      Button updateApp = ViewBindings.findChildViewById(rootView, id);
      if (updateApp == null) {
        break missingId;
      }

      id = R.id.updateEpg;
      Button updateEpg = ViewBindings.findChildViewById(rootView, id);
      if (updateEpg == null) {
        break missingId;
      }

      id = R.id.zapArrows;
      Switch zapArrows = ViewBindings.findChildViewById(rootView, id);
      if (zapArrows == null) {
        break missingId;
      }

      id = R.id.zapArrowsRow;
      LinearLayout zapArrowsRow = ViewBindings.findChildViewById(rootView, id);
      if (zapArrowsRow == null) {
        break missingId;
      }

      // This is the last check in the sequence. Getting past it means no break was taken, so the
      // return below runs with every local set.
      id = R.id.zapArrowsState;
      TextView zapArrowsState = ViewBindings.findChildViewById(rootView, id);
      if (zapArrowsState == null) {
        break missingId;
      }

      // The root is cast to ScrollView only here, after all lookups have succeeded. A layout whose
      // top element is of another type fails with ClassCastException even when every child id is
      // present.
      return new ActivitySettingsBinding((ScrollView) rootView, accountHeader, addPlaylist,
          appVerLabel, billingBtn, buffer, bufferLabel, changePin, clearCache, clearFavs,
          clearOnExit, clearOnExitRow, clearOnExitState, deviceIdLabel, epgLabel, forceClose,
          licensesBtn, liveHls, liveHlsRow, liveHlsState, logoutBtn, openLast, openLastRow,
          openLastState, parental, parentalNote, parentalRow, parentalState, playlists, saveSettings,
          startbuf, startbufLabel, timeout, timeoutLabel, updateApp, updateEpg, zapArrows,
          zapArrowsRow, zapArrowsState);
    }
    // Turns the numeric id into its full resource name, e.g. "io.garvotor.player:id/buffer", so the
    // message names the view instead of printing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break. Throwing here, rather than returning a partly filled binding,
    // keeps the constructor from ever receiving a null view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

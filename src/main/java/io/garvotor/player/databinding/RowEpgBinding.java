/*
 * Binds the row_epg layout's root LinearLayout and seven child views (two ImageViews, a
 * LinearLayout, two TextViews, a SyncScrollView and a FrameLayout) to typed final fields. The
 * inflate overloads build the layout and pass its root to bind. bind looks up each child by ID in
 * a fixed order and throws on the first one that is absent, so any binding it returns holds
 * non-null references for every field.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;
import io.garvotor.player.SyncScrollView;

public final class RowEpgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView epgChCatchup;

  @NonNull
  public final LinearLayout epgChCell;

  @NonNull
  public final ImageView epgChLogo;

  @NonNull
  public final TextView epgChName;

  @NonNull
  public final TextView epgChNum;

  @NonNull
  public final SyncScrollView epgScroller;

  @NonNull
  public final FrameLayout epgStrip;

  private RowEpgBinding(@NonNull LinearLayout rootView, @NonNull ImageView epgChCatchup,
      @NonNull LinearLayout epgChCell, @NonNull ImageView epgChLogo, @NonNull TextView epgChName,
      @NonNull TextView epgChNum, @NonNull SyncScrollView epgScroller,
      @NonNull FrameLayout epgStrip) {
    this.rootView = rootView;
    this.epgChCatchup = epgChCatchup;
    this.epgChCell = epgChCell;
    this.epgChLogo = epgChLogo;
    this.epgChName = epgChName;
    this.epgChNum = epgChNum;
    this.epgScroller = epgScroller;
    this.epgStrip = epgStrip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowEpgBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build LayoutParams from, so the root's
    // own layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false, so parent only supplies LayoutParams and the addView below does
    // the attaching. Passing attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.row_epg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowEpgBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends every failed lookup to one error path. id is reassigned before each
    // lookup, so after a break it still holds the ID that just failed, and the exception names the
    // first missing view in this order.
    missingId: {
      id = R.id.epgChCatchup;
      ImageView epgChCatchup = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (epgChCatchup == null) {
        break missingId;
      }

      id = R.id.epgChCell;
      LinearLayout epgChCell = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (epgChCell == null) {
        break missingId;
      }

      id = R.id.epgChLogo;
      ImageView epgChLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (epgChLogo == null) {
        break missingId;
      }

      id = R.id.epgChName;
      TextView epgChName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (epgChName == null) {
        break missingId;
      }

      id = R.id.epgChNum;
      TextView epgChNum = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (epgChNum == null) {
        break missingId;
      }

      id = R.id.epgScroller;
      SyncScrollView epgScroller = (SyncScrollView) ViewBindings.findChildViewById(rootView, id);
      if (epgScroller == null) {
        break missingId;
      }

      id = R.id.epgStrip;
      FrameLayout epgStrip = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (epgStrip == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null views, which the private constructor
      // then stores.
      return new RowEpgBinding((LinearLayout) rootView, epgChCatchup, epgChCell, epgChLogo,
          epgChName, epgChNum, epgScroller, epgStrip);
    }
    // Example: if epgChCatchup and epgChCell are found but epgChLogo is not, the block exits with
    // id equal to R.id.epgChLogo. The message then ends with that ID's resource name in
    // package:id/entry form, with the entry epgChLogo. The later views are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

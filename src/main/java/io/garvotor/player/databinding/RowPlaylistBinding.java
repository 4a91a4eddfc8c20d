/*
 * Binds the row_playlist layout: the root LinearLayout plus an ImageView and two TextViews found
 * by ID. inflate builds the layout and delegates to bind. bind checks plChevron, plCount and
 * plName in that order and throws on the first one that is missing, so any returned binding has
 * all fields non-null.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class RowPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView plChevron;

  @NonNull
  public final TextView plCount;

  @NonNull
  public final TextView plName;

  private RowPlaylistBinding(@NonNull LinearLayout rootView, @NonNull ImageView plChevron,
      @NonNull TextView plCount, @NonNull TextView plName) {
    this.rootView = rootView;
    this.plChevron = plChevron;
    this.plCount = plCount;
    this.plName = plName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only shapes the LayoutParams; the addView below
    // attaches only when asked.
    View root = inflater.inflate(R.layout.row_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPlaylistBinding bind(@NonNull View rootView) {
    int id;
    // id always names the lookup in progress. Example: with plChevron present but plCount absent,
    // the block exits at plCount and the message reports plCount; plName is never looked up.
    missingId: {
      id = R.id.plChevron;
      ImageView plChevron = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (plChevron == null) {
        break missingId;
      }

      id = R.id.plCount;
      TextView plCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plCount == null) {
        break missingId;
      }

      id = R.id.plName;
      TextView plName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three children are found, so a wrong root
      // type surfaces as ClassCastException rather than the missing-view error.
      return new RowPlaylistBinding((LinearLayout) rootView, plChevron, plCount, plName);
    }
    // getResourceName turns the int ID into its package:id/name string for the message; this runs
    // only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

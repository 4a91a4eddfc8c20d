/*
 * Binds the row_season layout: a root LinearLayout holding a RecyclerView and a TextView. inflate
 * builds the layout and hands the root to bind, which resolves both views by ID and throws if
 * either is missing.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class RowSeasonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind only finds this RecyclerView and sets nothing on it, such as an adapter.
   */
  @NonNull
  public final RecyclerView episodeStrip;

  @NonNull
  public final TextView seasonLabel;

  private RowSeasonBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView episodeStrip, @NonNull TextView seasonLabel) {
    this.rootView = rootView;
    this.episodeStrip = episodeStrip;
    this.seasonLabel = seasonLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSeasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSeasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the parent only supplies LayoutParams; the addView below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.row_season, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSeasonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // episodeStrip is checked before seasonLabel. If both are absent, the error names
      // episodeStrip; if only seasonLabel is absent, id has moved on and the error names
      // seasonLabel.
      id = R.id.episodeStrip;
      RecyclerView episodeStrip = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (episodeStrip == null) {
        break missingId;
      }

      id = R.id.seasonLabel;
      TextView seasonLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (seasonLabel == null) {
        break missingId;
      }

      return new RowSeasonBinding((LinearLayout) rootView, episodeStrip, seasonLabel);
    }
    // The failure path builds the message from id's resource name, so it always reports the single
    // ID whose lookup broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

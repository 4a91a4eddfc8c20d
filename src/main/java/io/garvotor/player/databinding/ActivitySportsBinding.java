/*
 * Gives typed access to the views of the activity_sports layout: two LinearLayouts and an
 * ImageView beneath a ScrollView root. The inflate methods build R.layout.activity_sports,
 * optionally attach it to a parent, and pass the root to bind. bind checks sportsChips, sportsGrid
 * and sportsSettings in that order and stops at the first absent one with a NullPointerException
 * naming it.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class ActivitySportsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout sportsChips;

  @NonNull
  public final LinearLayout sportsGrid;

  @NonNull
  public final ImageView sportsSettings;

  /**
   * Only bind calls this, after confirming that all three views exist, so none of the public
   * fields is null on a built binding.
   */
  private ActivitySportsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout sportsChips,
      @NonNull LinearLayout sportsGrid, @NonNull ImageView sportsSettings) {
    this.rootView = rootView;
    this.sportsChips = sportsChips;
    this.sportsGrid = sportsGrid;
    this.sportsSettings = sportsSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySportsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the returned view as the inflated ScrollView rather than parent,
    // which bind needs for its cast. The parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_sports, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySportsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If both sportsGrid and sportsSettings were absent, the break after sportsGrid leaves id as
    // R.id.sportsGrid, so the error names that view alone.
    missingId: {
      id = R.id.sportsChips;
      LinearLayout sportsChips = ViewBindings.findChildViewById(rootView, id);
      if (sportsChips == null) {
        break missingId;
      }

      id = R.id.sportsGrid;
      LinearLayout sportsGrid = ViewBindings.findChildViewById(rootView, id);
      if (sportsGrid == null) {
        break missingId;
      }

      id = R.id.sportsSettings;
      ImageView sportsSettings = ViewBindings.findChildViewById(rootView, id);
      if (sportsSettings == null) {
        break missingId;
      }

      // The root must be a ScrollView. Any other top-level type throws ClassCastException here,
      // after all three child ids have been found.
      return new ActivitySportsBinding((ScrollView) rootView, sportsChips, sportsGrid,
          sportsSettings);
    }
    // e.g. "io.garvotor.player:id/sportsGrid" when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

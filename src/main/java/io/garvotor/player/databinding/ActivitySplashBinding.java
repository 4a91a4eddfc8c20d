/*
 * Gives typed access to the three views of the activity_splash layout: an ImageView, a ProgressBar
 * and a TextView under a LinearLayout root. inflate builds R.layout.activity_splash and passes the
 * root to bind. bind looks up brandLogo, progress and status in that order and throws a
 * NullPointerException naming the first one it cannot find.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView status;

  private ActivitySplashBinding(@NonNull LinearLayout rootView, @NonNull ImageView brandLogo,
      @NonNull ProgressBar progress, @NonNull TextView status) {
    this.rootView = rootView;
    this.brandLogo = brandLogo;
    this.progress = progress;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout's own LinearLayout, which
    // bind casts. The parent only lends layout params until addView attaches the root.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.brandLogo;
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast to LinearLayout happens after the lookups, so a layout with another top-level
      // type passes the id checks and then throws ClassCastException here.
      return new ActivitySplashBinding((LinearLayout) rootView, brandLogo, progress, status);
    }
    // Turns the missing id into its full name, such as "io.garvotor.player:id/progress", so the
    // error points at a view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

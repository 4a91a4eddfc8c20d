/*
 * Binds nine views of the activity_detail layout to typed fields under a FrameLayout root: one
 * ImageView, four TextViews and four Buttons. The inflate methods create the layout from a
 * LayoutInflater and hand it to bind, which can also be called on a root inflated elsewhere. bind
 * looks the views up in declaration order and stops at the first that is absent, throwing instead
 * of returning a partly filled binding. Callers therefore get either a complete binding or an
 * exception, never null fields.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * Only bind calls the private constructor, and only after all nine lookups return non-null, so
 * callers can use any public field without a null check.
 */
public final class ActivityDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView dBackdrop;

  @NonNull
  public final TextView dCast;

  @NonNull
  public final Button dExternal;

  @NonNull
  public final Button dFav;

  @NonNull
  public final TextView dMeta;

  @NonNull
  public final Button dPlay;

  @NonNull
  public final TextView dPlot;

  @NonNull
  public final TextView dTitle;

  @NonNull
  public final Button dTrailer;

  private ActivityDetailBinding(@NonNull FrameLayout rootView, @NonNull ImageView dBackdrop,
      @NonNull TextView dCast, @NonNull Button dExternal, @NonNull Button dFav,
      @NonNull TextView dMeta, @NonNull Button dPlay, @NonNull TextView dPlot,
      @NonNull TextView dTitle, @NonNull Button dTrailer) {
    this.rootView = rootView;
    this.dBackdrop = dBackdrop;
    this.dCast = dCast;
    this.dExternal = dExternal;
    this.dFav = dFav;
    this.dMeta = dMeta;
    this.dPlay = dPlay;
    this.dPlot = dPlot;
    this.dTitle = dTitle;
    this.dTrailer = dTrailer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root, so the
    // root's layout attributes are not applied until a container supplies its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params. Adding the root to it is done in
    // the next step, so attachToParent true requires a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    // Example: if dFav is missing, id still holds R.id.dFav when the block is left, so the message
    // names dFav. The remaining lookups, dMeta through dTrailer, are never attempted.
    missingId: {
      id = R.id.dBackdrop;
      ImageView dBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (dBackdrop == null) {
        break missingId;
      }

      id = R.id.dCast;
      TextView dCast = ViewBindings.findChildViewById(rootView, id);
      if (dCast == null) {
        break missingId;
      }

      id = R.id.dExternal;
      Button dExternal = ViewBindings.findChildViewById(rootView, id);
      if (dExternal == null) {
        break missingId;
      }

      id = R.id.dFav;
      Button dFav = ViewBindings.findChildViewById(rootView, id);
      if (dFav == null) {
        break missingId;
      }

      id = R.id.dMeta;
      TextView dMeta = ViewBindings.findChildViewById(rootView, id);
      if (dMeta == null) {
        break missingId;
      }

      id = R.id.dPlay;
      Button dPlay = ViewBindings.findChildViewById(rootView, id);
      if (dPlay == null) {
        break missingId;
      }

      id = R.id.dPlot;
      TextView dPlot = ViewBindings.findChildViewById(rootView, id);
      if (dPlot == null) {
        break missingId;
      }

      id = R.id.dTitle;
      TextView dTitle = ViewBindings.findChildViewById(rootView, id);
      if (dTitle == null) {
        break missingId;
      }

      id = R.id.dTrailer;
      Button dTrailer = ViewBindings.findChildViewById(rootView, id);
      if (dTrailer == null) {
        break missingId;
      }

      // The FrameLayout cast holds only if the layout's top element is a FrameLayout; otherwise
      // this throws ClassCastException after all lookups succeed.
      return new ActivityDetailBinding((FrameLayout) rootView, dBackdrop, dCast, dExternal, dFav,
          dMeta, dPlay, dPlot, dTitle, dTrailer);
    }
    // getResourceName turns the int id into its package:type/entry name, so the message shows a
    // readable id rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

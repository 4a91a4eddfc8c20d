/*
 * Binds the row_playlist_manage layout's root LinearLayout and seven views: four TextViews, an
 * ImageButton, a Switch and a nested LinearLayout. The inflate overloads create the layout and
 * pass its root to bind. bind resolves each view by ID in a fixed order and stops at the first
 * absent one with a NullPointerException naming it. Because the constructor is private, a binding
 * exists only after all seven lookups succeed.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class RowPlaylistManageBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. The cast in bind requires the layout's root to be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView plExp;

  @NonNull
  public final TextView plName;

  @NonNull
  public final ImageButton plRemove;

  @NonNull
  public final TextView plState;

  @NonNull
  public final TextView plSub;

  /**
   * The platform android.widget.Switch. bind casts the found view to this class, so a view under
   * plToggle of an unrelated type fails with ClassCastException.
   */
  @NonNull
  public final Switch plToggle;

  @NonNull
  public final LinearLayout plToggleArea;

  private RowPlaylistManageBinding(@NonNull LinearLayout rootView, @NonNull TextView plExp,
      @NonNull TextView plName, @NonNull ImageButton plRemove, @NonNull TextView plState,
      @NonNull TextView plSub, @NonNull Switch plToggle, @NonNull LinearLayout plToggleArea) {
    this.rootView = rootView;
    this.plExp = plExp;
    this.plName = plName;
    this.plRemove = plRemove;
    this.plState = plState;
    this.plSub = plSub;
    this.plToggle = plToggle;
    this.plToggleArea = plToggleArea;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPlaylistManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPlaylistManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams here; adding to it is the separate addView step.
    View root = inflater.inflate(R.layout.row_playlist_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPlaylistManageBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run plExp, plName, plRemove, plState, plSub, plToggle, plToggleArea. If both plState
    // and plToggle were missing, only plState is reported, because the block exits at the first
    // failure.
    missingId: {
      id = R.id.plExp;
      TextView plExp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plExp == null) {
        break missingId;
      }

      id = R.id.plName;
      TextView plName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plName == null) {
        break missingId;
      }

      id = R.id.plRemove;
      ImageButton plRemove = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (plRemove == null) {
        break missingId;
      }

      id = R.id.plState;
      TextView plState = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plState == null) {
        break missingId;
      }

      id = R.id.plSub;
      TextView plSub = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (plSub == null) {
        break missingId;
      }

      id = R.id.plToggle;
      Switch plToggle = (Switch) ViewBindings.findChildViewById(rootView, id);
      if (plToggle == null) {
        break missingId;
      }

      id = R.id.plToggleArea;
      LinearLayout plToggleArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (plToggleArea == null) {
        break missingId;
      }

      // All seven views are non-null at this point, matching the @NonNull fields.
      return new RowPlaylistManageBinding((LinearLayout) rootView, plExp, plName, plRemove, plState,
          plSub, plToggle, plToggleArea);
    }
    // Only the first missing ID is turned into a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds nine views of the activity_guide layout to typed fields under a LinearLayout root. The
 * fields include an ImageView, a Button, an EditText, four ImageButtons, and two app-defined
 * views, CategoryList and PosterGrid. Both inflate overloads build the layout and pass its root to
 * bind, which looks each view up in declaration order. bind returns a binding only when every
 * lookup succeeds; otherwise it throws, naming the first id it could not find.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.CategoryList;
import io.garvotor.player.PosterGrid;
import io.garvotor.player.R;

/**
 * Only bind calls the private constructor, and only after all nine views are found, so callers may
 * use any field without checking for null.
 */
public final class ActivityGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final Button catalogStatus;

  /**
   * CategoryList and PosterGrid are app classes. The lookup result is assigned to those types, so
   * the layout must declare exactly these classes, or a subclass, under these ids, or bind throws
   * ClassCastException.
   */
  @NonNull
  public final CategoryList categories;

  @NonNull
  public final PosterGrid channels;

  @NonNull
  public final ImageButton gridBtn;

  @NonNull
  public final ImageButton liveMic;

  @NonNull
  public final EditText liveSearch;

  @NonNull
  public final ImageButton multiviewBtn;

  @NonNull
  public final ImageButton settingsBtn;

  private ActivityGuideBinding(@NonNull LinearLayout rootView, @NonNull ImageView brandLogo,
      @NonNull Button catalogStatus, @NonNull CategoryList categories,
      @NonNull PosterGrid channels, @NonNull ImageButton gridBtn, @NonNull ImageButton liveMic,
      @NonNull EditText liveSearch, @NonNull ImageButton multiviewBtn,
      @NonNull ImageButton settingsBtn) {
    this.rootView = rootView;
    this.brandLogo = brandLogo;
    this.catalogStatus = catalogStatus;
    this.categories = categories;
    this.channels = channels;
    this.gridBtn = gridBtn;
    this.liveMic = liveMic;
    this.liveSearch = liveSearch;
    this.multiviewBtn = multiviewBtn;
    this.settingsBtn = settingsBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and its layout
    // attributes get no params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params to the inflater. The root is attached by hand in the
    // next step, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuideBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    // Example: if catalogStatus is absent, brandLogo has already been found, id then holds
    // R.id.catalogStatus, and the block exits. The exception names catalogStatus, and categories
    // through settingsBtn are never looked up.
    missingId: {
      id = R.id.brandLogo;
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.catalogStatus;
      Button catalogStatus = ViewBindings.findChildViewById(rootView, id);
      if (catalogStatus == null) {
        break missingId;
      }

      id = R.id.categories;
      CategoryList categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      id = R.id.channels;
      PosterGrid channels = ViewBindings.findChildViewById(rootView, id);
      if (channels == null) {
        break missingId;
      }

      id = R.id.gridBtn;
      ImageButton gridBtn = ViewBindings.findChildViewById(rootView, id);
      if (gridBtn == null) {
        break missingId;
      }

      id = R.id.liveMic;
      ImageButton liveMic = ViewBindings.findChildViewById(rootView, id);
      if (liveMic == null) {
        break missingId;
      }

      id = R.id.liveSearch;
      EditText liveSearch = ViewBindings.findChildViewById(rootView, id);
      if (liveSearch == null) {
        break missingId;
      }

      id = R.id.multiviewBtn;
      ImageButton multiviewBtn = ViewBindings.findChildViewById(rootView, id);
      if (multiviewBtn == null) {
        break missingId;
      }

      id = R.id.settingsBtn;
      ImageButton settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other root throws
      // ClassCastException even after all nine lookups succeed.
      return new ActivityGuideBinding((LinearLayout) rootView, brandLogo, catalogStatus, categories,
          channels, gridBtn, liveMic, liveSearch, multiviewBtn, settingsBtn);
    }
    // Runs only after a break, so id names the first missing view in lookup order, not every
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_movies layout, rooted in a LinearLayout, including two views of the app's own
 * CategoryList and PosterGrid classes. inflate builds the layout and passes it to bind. bind looks
 * up the nine required children in a fixed order and throws a NullPointerException naming the
 * first one absent. The returned object only stores the references it was given.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.CategoryList;
import io.garvotor.player.PosterGrid;
import io.garvotor.player.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and all nine fields are
 * non-null in any instance it returns.
 */
public final class ActivityMoviesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final CategoryList movieCats;

  @NonNull
  public final PosterGrid movieGrid;

  @NonNull
  public final ImageButton movieMic;

  @NonNull
  public final EditText movieSearch;

  @NonNull
  public final TextView movieSort;

  @NonNull
  public final TextView movieStatus;

  @NonNull
  public final LinearLayout movieToolbar;

  @NonNull
  public final LinearLayout navPanel;

  private ActivityMoviesBinding(@NonNull LinearLayout rootView, @NonNull ImageView brandLogo,
      @NonNull CategoryList movieCats, @NonNull PosterGrid movieGrid, @NonNull ImageButton movieMic,
      @NonNull EditText movieSearch, @NonNull TextView movieSort, @NonNull TextView movieStatus,
      @NonNull LinearLayout movieToolbar, @NonNull LinearLayout navPanel) {
    this.rootView = rootView;
    this.brandLogo = brandLogo;
    this.movieCats = movieCats;
    this.movieGrid = movieGrid;
    this.movieMic = movieMic;
    this.movieSearch = movieSearch;
    this.movieSort = movieSort;
    this.movieStatus = movieStatus;
    this.movieToolbar = movieToolbar;
    this.navPanel = navPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMoviesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no LayoutParams from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMoviesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets parent supply LayoutParams without attaching; attaching, when
    // requested, is the separate addView below.
    View root = inflater.inflate(R.layout.activity_movies, parent, false);
    // attachToParent true requires a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of checks decides which id is reported: if both movieCats and navPanel are missing,
   * the message names movieCats, since it is looked up first.
   */
  @NonNull
  public static ActivityMoviesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.brandLogo;
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.movieCats;
      // The result is typed by this variable, so the view under this id must be a CategoryList or
      // the assignment throws ClassCastException.
      CategoryList movieCats = ViewBindings.findChildViewById(rootView, id);
      if (movieCats == null) {
        break missingId;
      }

      id = R.id.movieGrid;
      // The same typing rule applies here: the view under this id must be a PosterGrid.
      PosterGrid movieGrid = ViewBindings.findChildViewById(rootView, id);
      if (movieGrid == null) {
        break missingId;
      }

      id = R.id.movieMic;
      ImageButton movieMic = ViewBindings.findChildViewById(rootView, id);
      if (movieMic == null) {
        break missingId;
      }

      id = R.id.movieSearch;
      EditText movieSearch = ViewBindings.findChildViewById(rootView, id);
      if (movieSearch == null) {
        break missingId;
      }

      id = R.id.movieSort;
      TextView movieSort = ViewBindings.findChildViewById(rootView, id);
      if (movieSort == null) {
        break missingId;
      }

      id = R.id.movieStatus;
      TextView movieStatus = ViewBindings.findChildViewById(rootView, id);
      if (movieStatus == null) {
        break missingId;
      }

      id = R.id.movieToolbar;
      LinearLayout movieToolbar = ViewBindings.findChildViewById(rootView, id);
      if (movieToolbar == null) {
        break missingId;
      }

      id = R.id.navPanel;
      LinearLayout navPanel = ViewBindings.findChildViewById(rootView, id);
      if (navPanel == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityMoviesBinding((LinearLayout) rootView, brandLogo, movieCats, movieGrid,
          movieMic, movieSearch, movieSort, movieStatus, movieToolbar, navPanel);
    }
    // id still holds the id whose lookup failed, and it is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

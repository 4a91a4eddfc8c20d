/*
 * Holds typed references to the views of the activity_home layout, so callers reach them without
 * repeated lookups. Either inflate overload builds the layout and hands its root to bind. bind
 * looks up each required child by id in a fixed order and calls the private constructor only after
 * all 24 are found. A missing view ends binding with an exception naming its id, and the root must
 * be a ScrollView. Once built, the object holds nothing but these final references.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * Instances come only from bind, since the constructor is private, so every public field is
 * non-null once an instance is returned.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which returns it already typed as ScrollView rather
   * than plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final View alertsDot;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final FrameLayout heroBanner;

  @NonNull
  public final TextView heroInfo;

  @NonNull
  public final TextView heroKicker;

  @NonNull
  public final TextView heroTags;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final TextView heroWatch;

  @NonNull
  public final FrameLayout navAlerts;

  @NonNull
  public final LinearLayout navAvatar;

  @NonNull
  public final TextView navHome;

  @NonNull
  public final TextView navLiveTv;

  @NonNull
  public final TextView navMovies;

  @NonNull
  public final ImageView navSearch;

  @NonNull
  public final TextView navSeries;

  @NonNull
  public final ImageView navSettings;

  @NonNull
  public final TextView navSports;

  @NonNull
  public final FrameLayout navVpn;

  @NonNull
  public final ImageView navVpnIcon;

  @NonNull
  public final TextView notice;

  @NonNull
  public final LinearLayout railBox;

  @NonNull
  public final TextView railTitle;

  @NonNull
  public final LinearLayout railsBox;

  @NonNull
  public final View vpnDot;

  /**
   * Stores each argument unchanged; bind is the only caller and has already checked every view for
   * null before getting here.
   */
  private ActivityHomeBinding(@NonNull ScrollView rootView, @NonNull View alertsDot,
      @NonNull ImageView brandLogo, @NonNull FrameLayout heroBanner, @NonNull TextView heroInfo,
      @NonNull TextView heroKicker, @NonNull TextView heroTags, @NonNull TextView heroTitle,
      @NonNull TextView heroWatch, @NonNull FrameLayout navAlerts, @NonNull LinearLayout navAvatar,
      @NonNull TextView navHome, @NonNull TextView navLiveTv, @NonNull TextView navMovies,
      @NonNull ImageView navSearch, @NonNull TextView navSeries, @NonNull ImageView navSettings,
      @NonNull TextView navSports, @NonNull FrameLayout navVpn, @NonNull ImageView navVpnIcon,
      @NonNull TextView notice, @NonNull LinearLayout railBox, @NonNull TextView railTitle,
      @NonNull LinearLayout railsBox, @NonNull View vpnDot) {
    this.rootView = rootView;
    this.alertsDot = alertsDot;
    this.brandLogo = brandLogo;
    this.heroBanner = heroBanner;
    this.heroInfo = heroInfo;
    this.heroKicker = heroKicker;
    this.heroTags = heroTags;
    this.heroTitle = heroTitle;
    this.heroWatch = heroWatch;
    this.navAlerts = navAlerts;
    this.navAvatar = navAvatar;
    this.navHome = navHome;
    this.navLiveTv = navLiveTv;
    this.navMovies = navMovies;
    this.navSearch = navSearch;
    this.navSeries = navSeries;
    this.navSettings = navSettings;
    this.navSports = navSports;
    this.navVpn = navVpn;
    this.navVpnIcon = navVpnIcon;
    this.notice = notice;
    this.railBox = railBox;
    this.railTitle = railTitle;
    this.railsBox = railsBox;
    this.vpnDot = vpnDot;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no LayoutParams from a container
   * and the caller must place it in the view tree.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so parent only supplies LayoutParams during inflation; the
    // actual attach is the explicit addView below, done once inflation has finished.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a required view is missing, the exception comes after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Walks the required ids in declaration order and keeps the current one in id, so the first
   * absent view is the one reported. For example, if both brandLogo and vpnDot are missing, the
   * message names brandLogo. Each lookup's type is inferred from the local variable it is assigned
   * to, so a view of another class under that id fails with a ClassCastException instead.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.alertsDot;
      View alertsDot = ViewBindings.findChildViewById(rootView, id);
      if (alertsDot == null) {
        break missingId;
      }

      id = R.id.brandLogo;
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.heroBanner;
      FrameLayout heroBanner = ViewBindings.findChildViewById(rootView, id);
      if (heroBanner == null) {
        break missingId;
      }

      id = R.id.heroInfo;
      TextView heroInfo = ViewBindings.findChildViewById(rootView, id);
      if (heroInfo == null) {
        break missingId;
      }

      id = R.id.heroKicker;
      TextView heroKicker = ViewBindings.findChildViewById(rootView, id);
      if (heroKicker == null) {
        break missingId;
      }

      id = R.id.heroTags;
      TextView heroTags = ViewBindings.findChildViewById(rootView, id);
      if (heroTags == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.heroWatch;
      TextView heroWatch = ViewBindings.findChildViewById(rootView, id);
      if (heroWatch == null) {
        break missingId;
      }

      id = R.id.navAlerts;
      FrameLayout navAlerts = ViewBindings.findChildViewById(rootView, id);
      if (navAlerts == null) {
        break missingId;
      }

      id = R.id.navAvatar;
      LinearLayout navAvatar = ViewBindings.findChildViewById(rootView, id);
      if (navAvatar == null) {
        break missingId;
      }

      id = R.id.navHome;
      TextView navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navLiveTv;
      TextView navLiveTv = ViewBindings.findChildViewById(rootView, id);
      if (navLiveTv == null) {
        break missingId;
      }

      id = R.id.navMovies;
      TextView navMovies = ViewBindings.findChildViewById(rootView, id);
      if (navMovies == null) {
        break missingId;
      }

      id = R.id.navSearch;
      ImageView navSearch = ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.navSeries;
      TextView navSeries = ViewBindings.findChildViewById(rootView, id);
      if (navSeries == null) {
        break missingId;
      }

      id = R.id.navSettings;
      ImageView navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.navSports;
      TextView navSports = ViewBindings.findChildViewById(rootView, id);
      if (navSports == null) {
        break missingId;
      }

      id = R.id.navVpn;
      FrameLayout navVpn = ViewBindings.findChildViewById(rootView, id);
      if (navVpn == null) {
        break missingId;
      }

      id = R.id.navVpnIcon;
      ImageView navVpnIcon = ViewBindings.findChildViewById(rootView, id);
      if (navVpnIcon == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.railBox;
      LinearLayout railBox = ViewBindings.findChildViewById(rootView, id);
      if (railBox == null) {
        break missingId;
      }

      id = R.id.railTitle;
      TextView railTitle = ViewBindings.findChildViewById(rootView, id);
      if (railTitle == null) {
        break missingId;
      }

      id = R.id.railsBox;
      LinearLayout railsBox = ViewBindings.findChildViewById(rootView, id);
      if (railsBox == null) {
        break missingId;
      }

      id = R.id.vpnDot;
      View vpnDot = ViewBindings.findChildViewById(rootView, id);
      if (vpnDot == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned a view; the cast throws ClassCastException if
      // the layout's root is not a ScrollView.
      return new ActivityHomeBinding((ScrollView) rootView, alertsDot, brandLogo, heroBanner,
          heroInfo, heroKicker, heroTags, heroTitle, heroWatch, navAlerts, navAvatar, navHome,
          navLiveTv, navMovies, navSearch, navSeries, navSettings, navSports, navVpn, navVpnIcon,
          notice, railBox, railTitle, railsBox, vpnDot);
    }
    // Turns the failing numeric id into its resource name, so the message reads as a name instead
    // of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_login layout, whose root is a FrameLayout, and exposes its text inputs,
 * server spinner, checkbox, buttons and labels as typed final fields. The inflate overloads build
 * the layout and pass the root to bind. bind resolves each child id in turn and builds the binding
 * only when all fourteen are found; otherwise it throws a NullPointerException naming the first
 * missing id. The object keeps no state beyond these references.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * Only bind can create an instance, so every field of a returned binding is non-null.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Typed as FrameLayout so getRoot can return it without a cast at the call site.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView brand;

  @NonNull
  public final TextView devBadge;

  @NonNull
  public final TextView deviceIdLogin;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView modeHint;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView serverLabel;

  @NonNull
  public final Spinner serverSpinner;

  @NonNull
  public final CheckBox showPass;

  @NonNull
  public final Button signIn;

  @NonNull
  public final Button tabAccount;

  @NonNull
  public final Button tabPlaylist;

  @NonNull
  public final EditText username;

  @NonNull
  public final TextView versionLabel;

  /**
   * Copies each checked view into its final field; nothing reassigns them afterwards.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull ImageView brand,
      @NonNull TextView devBadge, @NonNull TextView deviceIdLogin, @NonNull TextView error,
      @NonNull TextView modeHint, @NonNull EditText password, @NonNull TextView serverLabel,
      @NonNull Spinner serverSpinner, @NonNull CheckBox showPass, @NonNull Button signIn,
      @NonNull Button tabAccount, @NonNull Button tabPlaylist, @NonNull EditText username,
      @NonNull TextView versionLabel) {
    this.rootView = rootView;
    this.brand = brand;
    this.devBadge = devBadge;
    this.deviceIdLogin = deviceIdLogin;
    this.error = error;
    this.modeHint = modeHint;
    this.password = password;
    this.serverLabel = serverLabel;
    this.serverSpinner = serverSpinner;
    this.showPass = showPass;
    this.signIn = signIn;
    this.tabAccount = tabAccount;
    this.tabPlaylist = tabPlaylist;
    this.username = username;
    this.versionLabel = versionLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root is neither attached nor given LayoutParams from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so parent supplies only LayoutParams during inflation;
    // attaching is done by the addView that follows.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids from brand through versionLabel in declaration order and records each in id before
   * its lookup, so the reported id is always the first one absent. Each variable's declared type
   * fixes the lookup's result type; a view of a different class under that id throws
   * ClassCastException at the assignment.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.brand;
      ImageView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.devBadge;
      TextView devBadge = ViewBindings.findChildViewById(rootView, id);
      if (devBadge == null) {
        break missingId;
      }

      id = R.id.deviceIdLogin;
      TextView deviceIdLogin = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdLogin == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.modeHint;
      TextView modeHint = ViewBindings.findChildViewById(rootView, id);
      if (modeHint == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.serverLabel;
      TextView serverLabel = ViewBindings.findChildViewById(rootView, id);
      if (serverLabel == null) {
        break missingId;
      }

      id = R.id.serverSpinner;
      Spinner serverSpinner = ViewBindings.findChildViewById(rootView, id);
      if (serverSpinner == null) {
        break missingId;
      }

      id = R.id.showPass;
      CheckBox showPass = ViewBindings.findChildViewById(rootView, id);
      if (showPass == null) {
        break missingId;
      }

      id = R.id.signIn;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.tabAccount;
      Button tabAccount = ViewBindings.findChildViewById(rootView, id);
      if (tabAccount == null) {
        break missingId;
      }

      id = R.id.tabPlaylist;
      Button tabPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (tabPlaylist == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.versionLabel;
      TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
      if (versionLabel == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout; any other root type throws
      // ClassCastException here, after every child was found.
      return new ActivityLoginBinding((FrameLayout) rootView, brand, devBadge, deviceIdLogin, error,
          modeHint, password, serverLabel, serverSpinner, showPass, signIn, tabAccount, tabPlaylist,
          username, versionLabel);
    }
    // Converts the recorded numeric id into its resource name so the exception message identifies
    // the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the three views of the activity_billing layout to typed fields under a ScrollView root.
 * The inflate methods build the layout from a LayoutInflater and pass it to bind, and bind can
 * also take a root that was built elsewhere. bind either returns a binding with every field set or
 * throws a NullPointerException that names the first view it could not find.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * The constructor is private and its only caller is bind, which runs only after all three lookups
 * succeed, so each field always refers to a found view.
 */
public final class ActivityBillingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView billCredit;

  @NonNull
  public final LinearLayout billList;

  @NonNull
  public final TextView billStatus;

  private ActivityBillingBinding(@NonNull ScrollView rootView, @NonNull TextView billCredit,
      @NonNull LinearLayout billList, @NonNull TextView billStatus) {
    this.rootView = rootView;
    this.billCredit = billCredit;
    this.billList = billList;
    this.billStatus = billStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the inflater build the root's layout
    // params from it. Attaching happens separately below, so attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_billing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBillingBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.billCredit;
      TextView billCredit = ViewBindings.findChildViewById(rootView, id);
      if (billCredit == null) {
        break missingId;
      }

      id = R.id.billList;
      LinearLayout billList = ViewBindings.findChildViewById(rootView, id);
      if (billList == null) {
        break missingId;
      }

      id = R.id.billStatus;
      TextView billStatus = ViewBindings.findChildViewById(rootView, id);
      if (billStatus == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ScrollView; any other root type throws
      // ClassCastException here even when every child was found.
      return new ActivityBillingBinding((ScrollView) rootView, billCredit, billList, billStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

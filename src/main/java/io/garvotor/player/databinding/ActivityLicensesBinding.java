/*
 * Binds the activity_licenses layout, whose root is a ScrollView. inflate builds the views and
 * bind checks for three required TextViews before creating the binding, reusing the root itself as
 * the scroll view. A missing view ends with a NullPointerException naming its id.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class ActivityLicensesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView licHeader;

  @NonNull
  public final TextView licList;

  /**
   * Refers to the same object as rootView, because bind takes it from the root instead of looking
   * it up by id.
   */
  @NonNull
  public final ScrollView licScroll;

  @NonNull
  public final TextView licTexts;

  private ActivityLicensesBinding(@NonNull ScrollView rootView, @NonNull TextView licHeader,
      @NonNull TextView licList, @NonNull ScrollView licScroll, @NonNull TextView licTexts) {
    this.rootView = rootView;
    this.licHeader = licHeader;
    this.licList = licList;
    this.licScroll = licScroll;
    this.licTexts = licTexts;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicensesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicensesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_licenses, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicensesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.licHeader;
      TextView licHeader = ViewBindings.findChildViewById(rootView, id);
      if (licHeader == null) {
        break missingId;
      }

      id = R.id.licList;
      TextView licList = ViewBindings.findChildViewById(rootView, id);
      if (licList == null) {
        break missingId;
      }

      // The root itself serves as licScroll, so it is cast rather than searched for. This cast
      // runs before licTexts is checked, so a root that is not a ScrollView throws
      // ClassCastException even when licTexts is also missing.
      ScrollView licScroll = (ScrollView) rootView;

      id = R.id.licTexts;
      TextView licTexts = ViewBindings.findChildViewById(rootView, id);
      if (licTexts == null) {
        break missingId;
      }

      return new ActivityLicensesBinding((ScrollView) rootView, licHeader, licList, licScroll,
          licTexts);
    }
    // id still holds the id of the lookup that failed, and it is converted to its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the activity_vpn layout's Button, Spinner and TextView under a FrameLayout
 * root. inflate builds R.layout.activity_vpn, adds it to parent when asked, and hands the root to
 * bind. bind checks vpnConnect, vpnServer and vpnStatus in that order and throws a
 * NullPointerException naming the first missing id.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class ActivityVpnBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button vpnConnect;

  /**
   * Only the Spinner reference is held. No adapter or selection is set by this class.
   */
  @NonNull
  public final Spinner vpnServer;

  @NonNull
  public final TextView vpnStatus;

  private ActivityVpnBinding(@NonNull FrameLayout rootView, @NonNull Button vpnConnect,
      @NonNull Spinner vpnServer, @NonNull TextView vpnStatus) {
    this.rootView = rootView;
    this.vpnConnect = vpnConnect;
    this.vpnServer = vpnServer;
    this.vpnStatus = vpnStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVpnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVpnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params. Attaching is left to the addView below, so the
    // returned root stays the FrameLayout that bind casts.
    View root = inflater.inflate(R.layout.activity_vpn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVpnBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.vpnConnect;
      Button vpnConnect = ViewBindings.findChildViewById(rootView, id);
      if (vpnConnect == null) {
        break missingId;
      }

      id = R.id.vpnServer;
      Spinner vpnServer = ViewBindings.findChildViewById(rootView, id);
      if (vpnServer == null) {
        break missingId;
      }

      id = R.id.vpnStatus;
      TextView vpnStatus = ViewBindings.findChildViewById(rootView, id);
      if (vpnStatus == null) {
        break missingId;
      }

      // The root must be a FrameLayout. Any other top-level type throws ClassCastException here,
      // after all three ids have been found.
      return new ActivityVpnBinding((FrameLayout) rootView, vpnConnect, vpnServer, vpnStatus);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception text
    // identifies the view rather than showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

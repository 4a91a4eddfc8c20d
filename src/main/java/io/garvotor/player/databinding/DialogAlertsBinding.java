/*
 * Binds the dialog_alerts layout, a LinearLayout holding two TextViews named alertsBody and
 * alertsClose, to typed public final fields. inflate creates the view tree and hands its root to
 * bind, and bind may also be called directly on a tree inflated elsewhere.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class DialogAlertsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView alertsBody;
    public final TextView alertsClose;

    private DialogAlertsBinding(LinearLayout rootView, TextView alertsBody, TextView alertsClose) {
        this.rootView = rootView;
        this.alertsBody = alertsBody;
        this.alertsClose = alertsClose;
    }

    @Override public LinearLayout getRoot() { return rootView; }

    public static DialogAlertsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogAlertsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_alerts, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws. With the
        // one-argument inflate this branch never runs because the flag is false.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static DialogAlertsBinding bind(View rootView) {
        // The id variable is reassigned before each lookup so the exception message names the
        // exact resource not found. For example, a layout lacking alertsClose fails with that id's
        // full resource name after alertsBody was found.
        int id = R.id.alertsBody;
        TextView alertsBody = ViewBindings.findChildViewById(rootView, id);
        if (alertsBody == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.alertsClose;
        TextView alertsClose = ViewBindings.findChildViewById(rootView, id);
        if (alertsClose == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return new DialogAlertsBinding((LinearLayout) rootView, alertsBody, alertsClose);
    }
}

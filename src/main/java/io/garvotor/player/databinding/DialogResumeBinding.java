/*
 * Wraps the dialog_resume layout, a LinearLayout with three TextViews named rResume, rStart and
 * rTitle, in an object whose public final fields point at those views. Lookups run in the order
 * rResume, rStart, rTitle. The first missing one aborts with a NullPointerException carrying its
 * resource name, so no partly filled binding is ever returned.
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

/**
 * Instances come only from bind, since the constructor is private; inflate is a shortcut that
 * inflates and then calls bind.
 */
public final class DialogResumeBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView rResume;
    public final TextView rStart;
    public final TextView rTitle;

    private DialogResumeBinding(LinearLayout rootView, TextView rResume, TextView rStart, TextView rTitle) {
        this.rootView = rootView;
        this.rResume = rResume;
        this.rStart = rStart;
        this.rTitle = rTitle;
    }

    /**
     * The narrower LinearLayout return type lets callers use LinearLayout methods on the root
     * without a cast.
     */
    @Override public LinearLayout getRoot() { return rootView; }

    public static DialogResumeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogResumeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_resume, parent, false);
        if (attachToParent) parent.addView(root);
        // bind receives the inflated root itself, never the parent, because inflation above was
        // done without attaching.
        return bind(root);
    }

    public static DialogResumeBinding bind(View rootView) {
        int id = R.id.rResume;
        TextView rResume = ViewBindings.findChildViewById(rootView, id);
        if (rResume == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.rStart;
        TextView rStart = ViewBindings.findChildViewById(rootView, id);
        if (rStart == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.rTitle;
        TextView rTitle = ViewBindings.findChildViewById(rootView, id);
        if (rTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // rootView is stored as passed, so getRoot returns the very object given to bind or
        // produced by inflate.
        return new DialogResumeBinding((LinearLayout) rootView, rResume, rStart, rTitle);
    }
}

/*
 * Binds the row_category layout, a LinearLayout root with two TextViews named catCount and
 * catName, so code holding a binding can set them without its own id lookups.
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

public final class RowCategoryBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView catCount;
    public final TextView catName;

    private RowCategoryBinding(LinearLayout rootView, TextView catCount, TextView catName) {
        this.rootView = rootView;
        this.catCount = catCount;
        this.catName = catName;
    }

    @Override public LinearLayout getRoot() { return rootView; }

    public static RowCategoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RowCategoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // A given parent only shapes the root's layout parameters at this step. Attaching, if
        // asked for, happens on the next line, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.row_category, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * catCount is checked before catName, so a layout missing both reports catCount. The returned
     * object holds the very rootView passed in, cast to LinearLayout.
     */
    public static RowCategoryBinding bind(View rootView) {
        int id = R.id.catCount;
        TextView catCount = ViewBindings.findChildViewById(rootView, id);
        if (catCount == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catName;
        TextView catName = ViewBindings.findChildViewById(rootView, id);
        if (catName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return new RowCategoryBinding((LinearLayout) rootView, catCount, catName);
    }
}

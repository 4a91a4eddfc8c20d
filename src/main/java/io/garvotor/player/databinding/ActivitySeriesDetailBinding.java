/*
 * Binds the series detail layout: a FrameLayout root holding a backdrop image, text views for
 * title, metadata, plot and cast, a favourite button and a RecyclerView of seasons. Both inflate
 * overloads load activity_series_detail without attaching it, optionally add it to the given
 * parent, then call bind. bind looks up all seven children in a fixed order and builds the binding
 * only when every one is present. Otherwise it throws a NullPointerException naming the resource
 * of the first one missing.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * The public view fields are assigned once in the private constructor. They are reachable only
 * through a successful bind, so callers can use them without null checks.
 */
public final class ActivitySeriesDetailBinding implements ViewBinding {
    @NonNull private final FrameLayout rootView;

    @NonNull public final ImageView dBackdrop;
    @NonNull public final TextView dCast;
    @NonNull public final Button dFav;
    @NonNull public final TextView dMeta;
    @NonNull public final TextView dPlot;
    @NonNull public final TextView dTitle;
    @NonNull public final RecyclerView seasonList;

    private ActivitySeriesDetailBinding(@NonNull FrameLayout rootView, @NonNull ImageView dBackdrop,
            @NonNull TextView dCast, @NonNull Button dFav, @NonNull TextView dMeta,
            @NonNull TextView dPlot, @NonNull TextView dTitle, @NonNull RecyclerView seasonList) {
        this.rootView = rootView;
        this.dBackdrop = dBackdrop;
        this.dCast = dCast;
        this.dFav = dFav;
        this.dMeta = dMeta;
        this.dPlot = dPlot;
        this.dTitle = dTitle;
        this.seasonList = seasonList;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is still passed so the root's layout parameters are resolved against it.
        // False keeps the return value as the inflated root rather than the parent.
        View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true. A null parent here throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
        int id;
        // The checks run in declaration order: dBackdrop, dCast, dFav, dMeta, dPlot, dTitle,
        // seasonList. If both dMeta and seasonList are absent, id is R.id.dMeta at the break, so
        // only dMeta is reported.
        missingId:
        {
            id = R.id.dBackdrop;
            ImageView dBackdrop = ViewBindings.findChildViewById(rootView, id);
            if (dBackdrop == null) {
                break missingId;
            }

            id = R.id.dCast;
            TextView dCast = ViewBindings.findChildViewById(rootView, id);
            if (dCast == null) {
                break missingId;
            }

            id = R.id.dFav;
            Button dFav = ViewBindings.findChildViewById(rootView, id);
            if (dFav == null) {
                break missingId;
            }

            id = R.id.dMeta;
            TextView dMeta = ViewBindings.findChildViewById(rootView, id);
            if (dMeta == null) {
                break missingId;
            }

            id = R.id.dPlot;
            TextView dPlot = ViewBindings.findChildViewById(rootView, id);
            if (dPlot == null) {
                break missingId;
            }

            id = R.id.dTitle;
            TextView dTitle = ViewBindings.findChildViewById(rootView, id);
            if (dTitle == null) {
                break missingId;
            }

            id = R.id.seasonList;
            // The seasons view must be a RecyclerView. Its adapter and layout manager are not set
            // here.
            RecyclerView seasonList = ViewBindings.findChildViewById(rootView, id);
            if (seasonList == null) {
                break missingId;
            }

            // Assumes the root passed in is a FrameLayout. Binding any other root type fails with
            // ClassCastException at this cast.
            return new ActivitySeriesDetailBinding((FrameLayout) rootView, dBackdrop, dCast, dFav,
                    dMeta, dPlot, dTitle, seasonList);
        }
        // getResourceName turns the numeric ID into its full resource name, which makes the
        // exception message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

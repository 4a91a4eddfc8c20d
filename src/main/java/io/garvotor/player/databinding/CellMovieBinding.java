/*
 * Inflates or wraps the cell_movie layout and keeps direct references to three of its child views,
 * an AspectImageView and two TextViews, under a LinearLayout root. Both inflate overloads end in
 * bind. bind looks up each child by id and throws at the first one that is absent. Only after that
 * does it build the binding, so a returned instance never holds a null view.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.AspectImageView;
import io.garvotor.player.R;

public final class CellMovieBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AspectImageView poster;
    public final TextView posterFav;
    public final TextView posterTitle;

    private CellMovieBinding(LinearLayout rootView, AspectImageView poster,
                             TextView posterFav, TextView posterTitle) {
        this.rootView = rootView;
        this.poster = poster;
        this.posterFav = posterFav;
        this.posterTitle = posterTitle;
    }

    @Override public LinearLayout getRoot() { return rootView; }

    public static CellMovieBinding inflate(LayoutInflater inflater) {
        // Same as passing a null parent and false: nothing is attached, and with no parent the
        // root's layout_* attributes are not turned into LayoutParams.
        return inflate(inflater, null, false);
    }

    public static CellMovieBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false lets a non-null parent supply layout parameters without the
        // inflater adding the view. The View returned here is therefore the inflated root, not the
        // parent, and attaching is done by hand on the next line.
        View root = inflater.inflate(R.layout.cell_movie, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static CellMovieBinding bind(View rootView) {
        int id = R.id.poster;
        AspectImageView poster = ViewBindings.findChildViewById(rootView, id);
        if (poster == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.posterFav;
        TextView posterFav = ViewBindings.findChildViewById(rootView, id);
        if (posterFav == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.posterTitle;
        TextView posterTitle = ViewBindings.findChildViewById(rootView, id);
        if (posterTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The cast runs after all three lookups, so a root that is not a LinearLayout fails with
        // ClassCastException only once every child was found.
        return new CellMovieBinding((LinearLayout) rootView, poster, posterFav, posterTitle);
    }
}

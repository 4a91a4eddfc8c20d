/*
 * Binds the row_channel layout, a LinearLayout root holding eight views: one ProgressBar, two
 * ImageViews and five TextViews, exposed as public final fields prefixed ch. The two inflate
 * overloads create the tree and pass it to bind. bind looks up all eight ids in the order chBar,
 * chCatchup, chFav, chLogo, chName, chNext, chNow, chNum, and throws at the first one missing.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * Carries no state besides the nine view references. The private constructor means an instance
 * exists only after bind has checked every view.
 */
public final class RowChannelBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * chBar is the only ProgressBar in this binding; placing another view class under the chBar id
     * makes the assignment in bind throw ClassCastException.
     */
    public final ProgressBar chBar;
    public final ImageView chCatchup;
    public final TextView chFav;
    /**
     * Uses the same chLogo id name as PlayerControlsBinding's ImageView. Each binding searches
     * only below its own root, so the two lookups do not clash.
     */
    public final ImageView chLogo;
    public final TextView chName;
    public final TextView chNext;
    public final TextView chNow;
    public final TextView chNum;

    private RowChannelBinding(LinearLayout rootView, ProgressBar chBar, ImageView chCatchup,
                              TextView chFav, ImageView chLogo, TextView chName, TextView chNext,
                              TextView chNow, TextView chNum) {
        this.rootView = rootView;
        this.chBar = chBar;
        this.chCatchup = chCatchup;
        this.chFav = chFav;
        this.chLogo = chLogo;
        this.chName = chName;
        this.chNext = chNext;
        this.chNow = chNow;
        this.chNum = chNum;
    }

    @Override public LinearLayout getRoot() { return rootView; }

    public static RowChannelBinding inflate(LayoutInflater inflater) {
        // Suited to callers that attach the row themselves. With a null parent, the root's
        // layout_* attributes are ignored at inflation.
        return inflate(inflater, null, false);
    }

    public static RowChannelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.row_channel, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static RowChannelBinding bind(View rootView) {
        int id = R.id.chBar;
        // If rootView is not a ViewGroup, findChildViewById has nothing to search and returns
        // null, so this first check throws and names chBar.
        ProgressBar chBar = ViewBindings.findChildViewById(rootView, id);
        if (chBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chCatchup;
        ImageView chCatchup = ViewBindings.findChildViewById(rootView, id);
        if (chCatchup == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chFav;
        TextView chFav = ViewBindings.findChildViewById(rootView, id);
        if (chFav == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chLogo;
        ImageView chLogo = ViewBindings.findChildViewById(rootView, id);
        if (chLogo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chName;
        TextView chName = ViewBindings.findChildViewById(rootView, id);
        if (chName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chNext;
        TextView chNext = ViewBindings.findChildViewById(rootView, id);
        if (chNext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chNow;
        TextView chNow = ViewBindings.findChildViewById(rootView, id);
        if (chNow == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chNum;
        TextView chNum = ViewBindings.findChildViewById(rootView, id);
        if (chNum == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The cast comes after all eight checks, so a root of the wrong class surfaces as
        // ClassCastException only once every child was found.
        return new RowChannelBinding((LinearLayout) rootView, chBar, chCatchup, chFav, chLogo,
                chName, chNext, chNow, chNum);
    }
}

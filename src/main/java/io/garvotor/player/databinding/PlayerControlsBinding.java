/*
 * Gathers 28 views from the player_controls layout, whose root is a FrameLayout, into public final
 * fields so callers reach them without repeated id lookups. Twenty ids come from the app's own
 * resources, and the eight exo-prefixed fields use ids from the androidx.media3.ui resource set.
 * inflate builds the view tree and passes its root to bind. bind looks up every id in a fixed
 * order, throws at the first one not found, and calls the private constructor only after all 28
 * succeed. The binding keeps no state besides these references, each set once at construction.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.CatchupBar;
import io.garvotor.player.R;

public final class PlayerControlsBinding implements ViewBinding {
    /**
     * Typed as FrameLayout because bind casts the root it receives to that class; getRoot returns
     * this same object.
     */
    private final FrameLayout rootView;
    public final TextView barTitle;
    /**
     * CatchupBar is an app view type; the view under the catchBar id must be of that class, or the
     * assignment in bind throws ClassCastException.
     */
    public final CatchupBar catchBar;
    /**
     * catchBtns, catchRow, playerOptions and progRow are typed as LinearLayout, so the layout must
     * put LinearLayout views or subclasses under those ids.
     */
    public final LinearLayout catchBtns;
    public final TextView catchDur;
    public final TextView catchHistory;
    public final TextView catchLive;
    public final TextView catchPos;
    public final ImageButton catchRestart;
    public final LinearLayout catchRow;
    public final ImageView chLogo;
    /**
     * The exo-prefixed fields are looked up with androidx.media3.ui ids, so the layout has to
     * reuse those library ids for these views rather than ids of its own.
     */
    public final TextView exoDuration;
    public final ImageButton exoFfwd;
    public final ImageButton exoNext;
    public final ImageButton exoPlayPause;
    public final TextView exoPosition;
    public final ImageButton exoPrev;
    /**
     * Declared as media3's DefaultTimeBar, so the view under exo_progress must be that class or a
     * subclass of it.
     */
    public final DefaultTimeBar exoProgress;
    public final ImageButton exoRew;
    public final TextView nextInfo;
    public final TextView optAspect;
    public final TextView optAudio;
    public final TextView optCC;
    public final TextView optSettings;
    public final TextView optToggle;
    public final LinearLayout playerOptions;
    public final LinearLayout progRow;
    public final TextView quality;
    public final TextView showInfo;

    /**
     * bind passes the root first, then the views in alphabetical order of field name. Two
     * neighbouring parameters of the same type, such as catchDur and catchHistory, would still
     * compile if swapped. Keep this list, the assignments and the call in bind in the same order
     * when adding a view.
     */
    private PlayerControlsBinding(FrameLayout rootView, TextView barTitle, CatchupBar catchBar,
                                  LinearLayout catchBtns, TextView catchDur, TextView catchHistory,
                                  TextView catchLive, TextView catchPos, ImageButton catchRestart,
                                  LinearLayout catchRow, ImageView chLogo, TextView exoDuration,
                                  ImageButton exoFfwd, ImageButton exoNext, ImageButton exoPlayPause,
                                  TextView exoPosition, ImageButton exoPrev, DefaultTimeBar exoProgress,
                                  ImageButton exoRew, TextView nextInfo, TextView optAspect,
                                  TextView optAudio, TextView optCC, TextView optSettings,
                                  TextView optToggle, LinearLayout playerOptions,
                                  LinearLayout progRow, TextView quality, TextView showInfo) {
        this.rootView = rootView;
        this.barTitle = barTitle;
        this.catchBar = catchBar;
        this.catchBtns = catchBtns;
        this.catchDur = catchDur;
        this.catchHistory = catchHistory;
        this.catchLive = catchLive;
        this.catchPos = catchPos;
        this.catchRestart = catchRestart;
        this.catchRow = catchRow;
        this.chLogo = chLogo;
        this.exoDuration = exoDuration;
        this.exoFfwd = exoFfwd;
        this.exoNext = exoNext;
        this.exoPlayPause = exoPlayPause;
        this.exoPosition = exoPosition;
        this.exoPrev = exoPrev;
        this.exoProgress = exoProgress;
        this.exoRew = exoRew;
        this.nextInfo = nextInfo;
        this.optAspect = optAspect;
        this.optAudio = optAudio;
        this.optCC = optCC;
        this.optSettings = optSettings;
        this.optToggle = optToggle;
        this.playerOptions = playerOptions;
        this.progRow = progRow;
        this.quality = quality;
        this.showInfo = showInfo;
    }

    /**
     * Overrides ViewBinding.getRoot with the narrower FrameLayout return type, so callers can use
     * FrameLayout methods without a cast.
     */
    @Override public FrameLayout getRoot() { return rootView; }

    /**
     * Equivalent to inflate(inflater, null, false): no parent gives the root layout parameters,
     * and the view is not attached anywhere.
     */
    public static PlayerControlsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PlayerControlsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The third argument is false so LayoutInflater returns the inflated FrameLayout itself.
        // Passing true would make it return the parent, and bind would then search the parent's
        // children instead of the controls' root.
        View root = inflater.inflate(R.layout.player_controls, parent, false);
        // Attaching happens only after inflation succeeds and needs a non-null parent when the
        // flag is true. addView with a single argument appends the root as the parent's last
        // child.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * bind accepts a root inflated anywhere, not only by inflate. ViewBindings.findChildViewById
     * searches only the views below rootView by walking its children. A root that is not a
     * ViewGroup yields null on the first lookup, and a root whose own id matches is not counted.
     */
    public static PlayerControlsBinding bind(View rootView) {
        int id = R.id.barTitle;
        TextView barTitle = ViewBindings.findChildViewById(rootView, id);
        // Failure is reported as a NullPointerException whose message includes the full name from
        // getResourceName. The first absent id in lookup order is the one reported, even if later
        // ones are missing too.
        if (barTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchBar;
        CatchupBar catchBar = ViewBindings.findChildViewById(rootView, id);
        if (catchBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchBtns;
        LinearLayout catchBtns = ViewBindings.findChildViewById(rootView, id);
        if (catchBtns == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchDur;
        TextView catchDur = ViewBindings.findChildViewById(rootView, id);
        if (catchDur == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchHistory;
        TextView catchHistory = ViewBindings.findChildViewById(rootView, id);
        if (catchHistory == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchLive;
        TextView catchLive = ViewBindings.findChildViewById(rootView, id);
        if (catchLive == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchPos;
        TextView catchPos = ViewBindings.findChildViewById(rootView, id);
        if (catchPos == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchRestart;
        ImageButton catchRestart = ViewBindings.findChildViewById(rootView, id);
        if (catchRestart == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.catchRow;
        LinearLayout catchRow = ViewBindings.findChildViewById(rootView, id);
        if (catchRow == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.chLogo;
        ImageView chLogo = ViewBindings.findChildViewById(rootView, id);
        if (chLogo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // From here through exo_rew the ids come from media3's resource class instead of the
        // app's, and the error message names that library id.
        id = androidx.media3.ui.R.id.exo_duration;
        TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
        if (exoDuration == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_ffwd;
        ImageButton exoFfwd = ViewBindings.findChildViewById(rootView, id);
        if (exoFfwd == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_next;
        ImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
        if (exoNext == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_play_pause;
        ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
        if (exoPlayPause == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_position;
        TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
        if (exoPosition == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_prev;
        ImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
        if (exoPrev == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_progress;
        DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
        if (exoProgress == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = androidx.media3.ui.R.id.exo_rew;
        ImageButton exoRew = ViewBindings.findChildViewById(rootView, id);
        if (exoRew == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Lookups return to the app's own ids for the remaining ten views, nextInfo through
        // showInfo.
        id = R.id.nextInfo;
        TextView nextInfo = ViewBindings.findChildViewById(rootView, id);
        if (nextInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.optAspect;
        TextView optAspect = ViewBindings.findChildViewById(rootView, id);
        if (optAspect == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.optAudio;
        TextView optAudio = ViewBindings.findChildViewById(rootView, id);
        if (optAudio == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.optCC;
        TextView optCC = ViewBindings.findChildViewById(rootView, id);
        if (optCC == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.optSettings;
        TextView optSettings = ViewBindings.findChildViewById(rootView, id);
        if (optSettings == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.optToggle;
        TextView optToggle = ViewBindings.findChildViewById(rootView, id);
        if (optToggle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.playerOptions;
        LinearLayout playerOptions = ViewBindings.findChildViewById(rootView, id);
        if (playerOptions == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.progRow;
        LinearLayout progRow = ViewBindings.findChildViewById(rootView, id);
        if (progRow == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.quality;
        TextView quality = ViewBindings.findChildViewById(rootView, id);
        if (quality == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // showInfo is the last lookup; reaching the return below means none of the 28 ids was
        // missing.
        id = R.id.showInfo;
        TextView showInfo = ViewBindings.findChildViewById(rootView, id);
        if (showInfo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The FrameLayout cast is the final check. It runs after all 28 lookups, so a root of
        // another class fails with ClassCastException only once every child view was found.
        return new PlayerControlsBinding((FrameLayout) rootView, barTitle, catchBar, catchBtns,
                catchDur, catchHistory, catchLive, catchPos, catchRestart, catchRow, chLogo,
                exoDuration, exoFfwd, exoNext, exoPlayPause, exoPosition, exoPrev, exoProgress,
                exoRew, nextInfo, optAspect, optAudio, optCC, optSettings, optToggle,
                playerOptions, progRow, quality, showInfo);
    }
}

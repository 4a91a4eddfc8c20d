/*
 * Binds the profiles screen layout to typed fields: its root LinearLayout, two buttons and a
 * LinearLayout for the profile list. The inflate overloads build the view tree from
 * activity_profiles and hand it to bind. bind finds each required child by ID and either returns a
 * complete binding or throws naming the first child it could not find.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

/**
 * Holds one set of view references. An instance exists only once every required child has been
 * found, so the public fields are never null.
 */
public final class ActivityProfilesBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final Button addProfile;
    @NonNull public final Button manageProfiles;
    @NonNull public final LinearLayout profileList;

    private ActivityProfilesBinding(@NonNull LinearLayout rootView, @NonNull Button addProfile,
            @NonNull Button manageProfiles, @NonNull LinearLayout profileList) {
        this.rootView = rootView;
        this.addProfile = addProfile;
        this.manageProfiles = manageProfiles;
        this.profileList = profileList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout's root loses any layout_* attributes that only a parent could
        // resolve.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProfilesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the return value as the inflated root rather than the parent.
        // Attaching is done by hand below so bind still receives the layout's own root.
        View root = inflater.inflate(R.layout.activity_profiles, parent, false);
        // If attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProfilesBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup writes its ID before testing the result. After a break, id holds the first
        // missing child. For example, if addProfile is found but manageProfiles is not, the
        // exception names the manageProfiles resource.
        missingId:
        {
            id = R.id.addProfile;
            Button addProfile = ViewBindings.findChildViewById(rootView, id);
            if (addProfile == null) {
                break missingId;
            }

            id = R.id.manageProfiles;
            Button manageProfiles = ViewBindings.findChildViewById(rootView, id);
            if (manageProfiles == null) {
                break missingId;
            }

            id = R.id.profileList;
            LinearLayout profileList = ViewBindings.findChildViewById(rootView, id);
            if (profileList == null) {
                break missingId;
            }

            // The root passed to bind must itself be a LinearLayout, or this cast throws
            // ClassCastException.
            return new ActivityProfilesBinding((LinearLayout) rootView, addProfile, manageProfiles,
                    profileList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

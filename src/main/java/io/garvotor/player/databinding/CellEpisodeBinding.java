/*
 * Binds the cell_episode layout, an ImageView and a TextView under a LinearLayout root, to typed
 * fields. inflate builds the layout and passes it to bind. bind looks up epThumb and then epTitle
 * and throws a NullPointerException naming the first one that is absent.
 */
package io.garvotor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.garvotor.player.R;

public final class CellEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView epThumb;

  @NonNull
  public final TextView epTitle;

  private CellEpisodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView epThumb,
      @NonNull TextView epTitle) {
    this.rootView = rootView;
    this.epThumb = epThumb;
    this.epTitle = epTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the root layout params from that parent
    // without adding it to the parent. This suits a container that adds the view itself later.
    View root = inflater.inflate(R.layout.cell_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellEpisodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.epThumb;
      ImageView epThumb = ViewBindings.findChildViewById(rootView, id);
      if (epThumb == null) {
        break missingId;
      }

      id = R.id.epTitle;
      TextView epTitle = ViewBindings.findChildViewById(rootView, id);
      if (epTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after both ids have been found, so a root of another
      // type fails here with ClassCastException.
      return new CellEpisodeBinding((LinearLayout) rootView, epThumb, epTitle);
    }
    // id still holds the lookup that failed, for example R.id.epTitle when only the title view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds one list row layout, item_roku, to its name and ip labels and its send button. It follows
 * the same inflate-then-bind path: inflate loads the row and optionally attaches it. bind finds
 * each of the three views by id or throws a NullPointerException naming the first missing one.
 */
package app.zalraria.server.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.zalraria.server.R;

import com.google.android.material.button.MaterialButton;

public final class ItemRokuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ip;

  @NonNull
  public final TextView name;

  @NonNull
  public final MaterialButton send;

  private ItemRokuBinding(@NonNull LinearLayout rootView, @NonNull TextView ip,
      @NonNull TextView name, @NonNull MaterialButton send) {
    this.rootView = rootView;
    this.ip = ip;
    this.name = name;
    this.send = send;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRokuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRokuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned root is the row itself rather than the parent;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_roku, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRokuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    missingId: {
      id = R.id.ip;
      // Checks run ip, name, send in that order, and the first null one ends the block.
      TextView ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.send;
      MaterialButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the row's top view is a LinearLayout.
      return new ItemRokuBinding((LinearLayout) rootView, ip, name, send);
    }
    // If ip was found but name was not, id still holds the name id, so the message ends in
    // "id/name".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the main screen layout to typed fields. inflate loads the activity_main layout, optionally
 * adds it to a parent, and hands the root to bind. bind looks up each of the twelve required child
 * views by id and builds the binding from them. If a view is absent, bind stops at the first
 * missing one and throws a NullPointerException naming its resource, so a caller gets either a
 * fully populated binding or an exception. Once built, the root and fields never change.
 */
package app.zalraria.server.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.zalraria.server.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the view it is given to ScrollView, so the layout's
   * top-level view must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final LinearLayout connectCard;

  @NonNull
  public final MaterialButton findRokus;

  @NonNull
  public final LinearLayout nowCard;

  @NonNull
  public final TextView nowStats;

  @NonNull
  public final TextView nowTitle;

  @NonNull
  public final TextView rokuHint;

  @NonNull
  public final EditText rokuIp;

  @NonNull
  public final LinearLayout rokuList;

  @NonNull
  public final MaterialButton sendIp;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialButton toggle;

  /**
   * Private so that instances come only from bind, after every view has been found non-null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView address,
      @NonNull LinearLayout connectCard, @NonNull MaterialButton findRokus,
      @NonNull LinearLayout nowCard, @NonNull TextView nowStats, @NonNull TextView nowTitle,
      @NonNull TextView rokuHint, @NonNull EditText rokuIp, @NonNull LinearLayout rokuList,
      @NonNull MaterialButton sendIp, @NonNull TextView status, @NonNull MaterialButton toggle) {
    this.rootView = rootView;
    this.address = address;
    this.connectCard = connectCard;
    this.findRokus = findRokus;
    this.nowCard = nowCard;
    this.nowStats = nowStats;
    this.nowTitle = nowTitle;
    this.rokuHint = rokuHint;
    this.rokuIp = rokuIp;
    this.rokuList = rokuList;
    this.sendIp = sendIp;
    this.status = status;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent supplies layout params, while false keeps the inflater from attaching, so
    // root is the layout's own top view rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    missingId: {
      id = R.id.address;
      // Lookups search beneath rootView in field order, so this order decides which id is reported
      // when several views are missing.
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.connectCard;
      LinearLayout connectCard = ViewBindings.findChildViewById(rootView, id);
      if (connectCard == null) {
        break missingId;
      }

      id = R.id.findRokus;
      MaterialButton findRokus = ViewBindings.findChildViewById(rootView, id);
      if (findRokus == null) {
        break missingId;
      }

      id = R.id.nowCard;
      LinearLayout nowCard = ViewBindings.findChildViewById(rootView, id);
      if (nowCard == null) {
        break missingId;
      }

      id = R.id.nowStats;
      TextView nowStats = ViewBindings.findChildViewById(rootView, id);
      if (nowStats == null) {
        break missingId;
      }

      id = R.id.nowTitle;
      TextView nowTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowTitle == null) {
        break missingId;
      }

      id = R.id.rokuHint;
      TextView rokuHint = ViewBindings.findChildViewById(rootView, id);
      if (rokuHint == null) {
        break missingId;
      }

      id = R.id.rokuIp;
      EditText rokuIp = ViewBindings.findChildViewById(rootView, id);
      if (rokuIp == null) {
        break missingId;
      }

      id = R.id.rokuList;
      LinearLayout rokuList = ViewBindings.findChildViewById(rootView, id);
      if (rokuList == null) {
        break missingId;
      }

      id = R.id.sendIp;
      MaterialButton sendIp = ViewBindings.findChildViewById(rootView, id);
      if (sendIp == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialButton toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView, even when every child
      // was found.
      return new ActivityMainBinding((ScrollView) rootView, address, connectCard, findRokus,
          nowCard, nowStats, nowTitle, rokuHint, rokuIp, rokuList, sendIp, status, toggle);
    }
    // getResourceName gives the full name, for example "app.zalraria.server:id/rokuList" when
    // rokuList is the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

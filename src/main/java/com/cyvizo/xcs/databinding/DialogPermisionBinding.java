/*
 * Gives typed, non-null access to the views of the dialog_permision layout, whose root must be a
 * LinearLayout. inflate inflates the layout, attaches it by hand if asked, and hands the root to
 * bind. bind looks up three child ids in turn. The first one it cannot find stops the lookups and
 * raises a NullPointerException that names it.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogPermisionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancel;

  /**
   * Refers to the same object as rootView, not to a separate child.
   */
  @NonNull
  public final LinearLayout dialogRoot;

  @NonNull
  public final TextView goToSettings;

  @NonNull
  public final TextView tvTitle;

  private DialogPermisionBinding(@NonNull LinearLayout rootView, @NonNull TextView cancel,
      @NonNull LinearLayout dialogRoot, @NonNull TextView goToSettings,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.dialogRoot = dialogRoot;
    this.goToSettings = goToSettings;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermisionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermisionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is passed false, so parent only supplies layout params. When attachToParent is
    // true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_permision, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermisionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run cancel, go_to_settings, tv_title. If more than one is missing, the message names
    // the first in that order.
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      // dialogRoot is the root itself, found by a cast rather than a lookup, so it can never
      // trigger the missing-view error. A root of another type throws ClassCastException here,
      // before the go_to_settings lookup.
      LinearLayout dialogRoot = (LinearLayout) rootView;

      id = R.id.go_to_settings;
      TextView goToSettings = ViewBindings.findChildViewById(rootView, id);
      if (goToSettings == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogPermisionBinding((LinearLayout) rootView, cancel, dialogRoot, goToSettings,
          tvTitle);
    }
    // id still holds the id whose lookup failed, and that id is turned into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

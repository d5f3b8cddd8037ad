/*
 * Gives typed, non-null access to the views of the dialog_code_error layout. Either inflate
 * overload inflates the layout and passes the root to bind. bind looks up seven child ids in a
 * fixed order and builds the binding only if every lookup succeeds. If a view is missing, bind
 * throws a NullPointerException that names it, so a returned binding never holds a null view.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogCodeErrorBinding implements ViewBinding {
  /**
   * Private, and reached through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCodeCancel;

  @NonNull
  public final Button btnSwitchDevice;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView errorTips;

  @NonNull
  public final RelativeLayout rlContent;

  @NonNull
  public final TextView tvTitle;

  private DialogCodeErrorBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnCodeCancel,
      @NonNull Button btnSwitchDevice, @NonNull View divider1, @NonNull View divider2,
      @NonNull TextView errorTips, @NonNull RelativeLayout rlContent, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCodeCancel = btnCodeCancel;
    this.btnSwitchDevice = btnSwitchDevice;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.errorTips = errorTips;
    this.rlContent = rlContent;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is neither attached nor given layout params from a
   * container.
   */
  @NonNull
  public static DialogCodeErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCodeErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params and the
    // attach is done by hand below. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.dialog_code_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if it throws for a missing view, the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static DialogCodeErrorBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // id always holds the last id tried. If both btn_code_cancel and tv_title were missing, the
    // first failed lookup breaks out, so the error names btn_code_cancel.
    missingId: {
      id = R.id.btn_code_cancel;
      Button btnCodeCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCodeCancel == null) {
        break missingId;
      }

      id = R.id.btn_switch_device;
      Button btnSwitchDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchDevice == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.error_tips;
      TextView errorTips = ViewBindings.findChildViewById(rootView, id);
      if (errorTips == null) {
        break missingId;
      }

      id = R.id.rl_content;
      RelativeLayout rlContent = ViewBindings.findChildViewById(rootView, id);
      if (rlContent == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only after all seven lookups succeed. A root that is not a
      // ConstraintLayout throws ClassCastException instead of the missing-view error.
      return new DialogCodeErrorBinding((ConstraintLayout) rootView, btnCodeCancel,
          btnSwitchDevice, divider1, divider2, errorTips, rlContent, tvTitle);
    }
    // getResourceName turns the numeric id into its package:id/entry name, so the message shows a
    // name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed, non-null access to the views of the dialog_scan_tip layout: a button-like TextView,
 * two step images, a ScrollView and three step texts. The inflate overloads produce a root and
 * defer to bind. bind checks seven child ids one after another and builds the binding only when
 * all are present. Any absent view ends the checks with a NullPointerException that carries its
 * resource name.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class DialogScanTipBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a TextView, so the layout's bt_got_it element must be a TextView or a subclass of
   * it.
   */
  @NonNull
  public final TextView btGotIt;

  @NonNull
  public final ImageView ivStep1;

  @NonNull
  public final ImageView ivStep2;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvStep1;

  @NonNull
  public final TextView tvStep2;

  @NonNull
  public final TextView tvStep3;

  private DialogScanTipBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btGotIt,
      @NonNull ImageView ivStep1, @NonNull ImageView ivStep2, @NonNull ScrollView scrollView,
      @NonNull TextView tvStep1, @NonNull TextView tvStep2, @NonNull TextView tvStep3) {
    this.rootView = rootView;
    this.btGotIt = btGotIt;
    this.ivStep1 = ivStep1;
    this.ivStep2 = ivStep2;
    this.scrollView = scrollView;
    this.tvStep1 = tvStep1;
    this.tvStep2 = tvStep2;
    this.tvStep3 = tvStep3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and with no parent layout params; the caller decides where the root goes.
   */
  @NonNull
  public static DialogScanTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScanTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. An attachToParent of true requires a non-null
    // parent, since the code calls addView on it.
    View root = inflater.inflate(R.layout.dialog_scan_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScanTipBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups follow the order below. If iv_step2 and tv_step3 were both absent, the error would
    // report iv_step2, because the first miss breaks out.
    missingId: {
      id = R.id.bt_got_it;
      TextView btGotIt = ViewBindings.findChildViewById(rootView, id);
      if (btGotIt == null) {
        break missingId;
      }

      id = R.id.iv_step1;
      ImageView ivStep1 = ViewBindings.findChildViewById(rootView, id);
      if (ivStep1 == null) {
        break missingId;
      }

      id = R.id.iv_step2;
      ImageView ivStep2 = ViewBindings.findChildViewById(rootView, id);
      if (ivStep2 == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_step1;
      TextView tvStep1 = ViewBindings.findChildViewById(rootView, id);
      if (tvStep1 == null) {
        break missingId;
      }

      id = R.id.tv_step2;
      TextView tvStep2 = ViewBindings.findChildViewById(rootView, id);
      if (tvStep2 == null) {
        break missingId;
      }

      id = R.id.tv_step3;
      TextView tvStep3 = ViewBindings.findChildViewById(rootView, id);
      if (tvStep3 == null) {
        break missingId;
      }

      // The root is cast only once all seven views are found. A non-ConstraintLayout root fails
      // with ClassCastException, not the missing-view message.
      return new DialogScanTipBinding((ConstraintLayout) rootView, btGotIt, ivStep1, ivStep2,
          scrollView, tvStep1, tvStep2, tvStep3);
    }
    // Only reached through a break, so id is the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

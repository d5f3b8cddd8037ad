/*
 * Gives typed access to a layout with three LinearLayout rows (llBrowser, llCopylink, llRefresh),
 * their text views, a cancel text view and a plain View named line. inflate builds the tree and
 * hands it to bind. bind resolves each child in a fixed order and throws NullPointerException
 * naming the first absent id. The root is exposed twice, through getRoot and as containerRoot, so
 * both refer to one ConstraintLayout.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class LayoutWebviewBottomMoreInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView browserText;

  /**
   * Same object as rootView: bind fills it by casting the root, not by a child lookup.
   */
  @NonNull
  public final ConstraintLayout containerRoot;

  @NonNull
  public final TextView copyLinkText;

  @NonNull
  public final View line;

  @NonNull
  public final LinearLayout llBrowser;

  @NonNull
  public final LinearLayout llCopylink;

  @NonNull
  public final LinearLayout llRefresh;

  @NonNull
  public final TextView refreshText;

  @NonNull
  public final TextView tvCancel;

  private LayoutWebviewBottomMoreInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView browserText, @NonNull ConstraintLayout containerRoot,
      @NonNull TextView copyLinkText, @NonNull View line, @NonNull LinearLayout llBrowser,
      @NonNull LinearLayout llCopylink, @NonNull LinearLayout llRefresh,
      @NonNull TextView refreshText, @NonNull TextView tvCancel) {
    this.rootView = rootView;
    this.browserText = browserText;
    this.containerRoot = containerRoot;
    this.copyLinkText = copyLinkText;
    this.line = line;
    this.llBrowser = llBrowser;
    this.llCopylink = llCopylink;
    this.llRefresh = llRefresh;
    this.refreshText = refreshText;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutWebviewBottomMoreInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutWebviewBottomMoreInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root, so a non-null parent only supplies layout parameters.
    // Attaching below requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_webview_bottom_more_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutWebviewBottomMoreInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.browser_text;
      TextView browserText = ViewBindings.findChildViewById(rootView, id);
      if (browserText == null) {
        break missingId;
      }

      // The root view is itself this container, so it is cast instead of looked up. A root of
      // another type throws ClassCastException here, before the remaining children are checked.
      ConstraintLayout containerRoot = (ConstraintLayout) rootView;

      id = R.id.copy_link_text;
      TextView copyLinkText = ViewBindings.findChildViewById(rootView, id);
      if (copyLinkText == null) {
        break missingId;
      }

      // Typed as a plain View, so a view of any class with this id satisfies the lookup.
      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.ll_browser;
      LinearLayout llBrowser = ViewBindings.findChildViewById(rootView, id);
      if (llBrowser == null) {
        break missingId;
      }

      id = R.id.ll_copylink;
      LinearLayout llCopylink = ViewBindings.findChildViewById(rootView, id);
      if (llCopylink == null) {
        break missingId;
      }

      id = R.id.ll_refresh;
      LinearLayout llRefresh = ViewBindings.findChildViewById(rootView, id);
      if (llRefresh == null) {
        break missingId;
      }

      id = R.id.refresh_text;
      TextView refreshText = ViewBindings.findChildViewById(rootView, id);
      if (refreshText == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      // rootView is passed both as the root and as containerRoot, so getRoot() and containerRoot
      // are the same object.
      return new LayoutWebviewBottomMoreInfoBinding((ConstraintLayout) rootView, browserText,
          containerRoot, copyLinkText, line, llBrowser, llCopylink, llRefresh, refreshText,
          tvCancel);
    }
    // Only reachable through a break, with id still holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

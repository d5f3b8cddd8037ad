/*
 * Gives typed, non-null access to the fifteen child views of the fragment_correct_photo layout.
 * These include buttons, text views, nested ConstraintLayouts and LinearLayouts, a RecyclerView,
 * an appcompat Toolbar and a ConstraintLayout Group. Both inflate overloads end in bind. bind
 * looks up each id in a fixed order and constructs the binding only when none is missing. If a
 * lookup comes back empty, the checks stop and a NullPointerException naming that resource is
 * thrown, so a returned binding holds no null fields.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class FragmentCorrectPhotoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up as a child by its own id, bg_pop; it is a different view from the root, even though
   * both are ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout bgPop;

  @NonNull
  public final Button btnInsertCanvas;

  @NonNull
  public final Button btnScanQr;

  @NonNull
  public final TextView changeToComputer;

  @NonNull
  public final ConstraintLayout cutoutSafeArea;

  /**
   * A ConstraintLayout Group. Setting its visibility applies to the views that the layout lists as
   * its references.
   */
  @NonNull
  public final Group idExceptPhoto;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout llCorrectType2;

  @NonNull
  public final LinearLayout llPop;

  @NonNull
  public final ImageView photoView;

  /**
   * Only the RecyclerView widget is bound. Its adapter and layout manager are not set here.
   */
  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView tvMeasureBottomTips;

  @NonNull
  public final TextView tvTipsInfo;

  /**
   * Only called from bind, after all fifteen lookups have returned non-null views.
   */
  private FragmentCorrectPhotoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bgPop, @NonNull Button btnInsertCanvas,
      @NonNull Button btnScanQr, @NonNull TextView changeToComputer,
      @NonNull ConstraintLayout cutoutSafeArea, @NonNull Group idExceptPhoto,
      @NonNull ImageView ivMore, @NonNull LinearLayout llCorrectType2, @NonNull LinearLayout llPop,
      @NonNull ImageView photoView, @NonNull RecyclerView rv, @NonNull Toolbar toolbar,
      @NonNull TextView toolbarTitle, @NonNull TextView tvMeasureBottomTips,
      @NonNull TextView tvTipsInfo) {
    this.rootView = rootView;
    this.bgPop = bgPop;
    this.btnInsertCanvas = btnInsertCanvas;
    this.btnScanQr = btnScanQr;
    this.changeToComputer = changeToComputer;
    this.cutoutSafeArea = cutoutSafeArea;
    this.idExceptPhoto = idExceptPhoto;
    this.ivMore = ivMore;
    this.llCorrectType2 = llCorrectType2;
    this.llPop = llPop;
    this.photoView = photoView;
    this.rv = rv;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
    this.tvMeasureBottomTips = tvMeasureBottomTips;
    this.tvTipsInfo = tvTipsInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach; layout params from a container are not applied.
   */
  @NonNull
  public static FragmentCorrectPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCorrectPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always passed false, so parent only shapes layout params and the optional
    // attach happens by hand. attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.fragment_correct_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCorrectPhotoBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run in the order below, and id keeps the last one tried. If both cutout_safe_area
    // and tv_tips_info were missing, cutout_safe_area is hit first and is the one reported.
    missingId: {
      id = R.id.bg_pop;
      ConstraintLayout bgPop = ViewBindings.findChildViewById(rootView, id);
      if (bgPop == null) {
        break missingId;
      }

      id = R.id.btn_insert_canvas;
      Button btnInsertCanvas = ViewBindings.findChildViewById(rootView, id);
      if (btnInsertCanvas == null) {
        break missingId;
      }

      id = R.id.btn_scan_qr;
      Button btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.change_to_computer;
      TextView changeToComputer = ViewBindings.findChildViewById(rootView, id);
      if (changeToComputer == null) {
        break missingId;
      }

      id = R.id.cutout_safe_area;
      ConstraintLayout cutoutSafeArea = ViewBindings.findChildViewById(rootView, id);
      if (cutoutSafeArea == null) {
        break missingId;
      }

      id = R.id.id_except_photo;
      // Group is a View subclass, so it is found by id like any other child, even though it is not
      // drawn.
      Group idExceptPhoto = ViewBindings.findChildViewById(rootView, id);
      if (idExceptPhoto == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ll_correct_type2;
      LinearLayout llCorrectType2 = ViewBindings.findChildViewById(rootView, id);
      if (llCorrectType2 == null) {
        break missingId;
      }

      id = R.id.ll_pop;
      LinearLayout llPop = ViewBindings.findChildViewById(rootView, id);
      if (llPop == null) {
        break missingId;
      }

      id = R.id.photo_view;
      ImageView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      // toolbar and toolbar_title are separate lookups. A missing title fails on its own id even
      // when the Toolbar is present.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.tv_measure_bottom_tips;
      TextView tvMeasureBottomTips = ViewBindings.findChildViewById(rootView, id);
      if (tvMeasureBottomTips == null) {
        break missingId;
      }

      id = R.id.tv_tips_info;
      TextView tvTipsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTipsInfo == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every view has been found. Another root
      // type throws ClassCastException rather than the missing-view error.
      return new FragmentCorrectPhotoBinding((ConstraintLayout) rootView, bgPop, btnInsertCanvas,
          btnScanQr, changeToComputer, cutoutSafeArea, idExceptPhoto, ivMore, llCorrectType2, llPop,
          photoView, rv, toolbar, toolbarTitle, tvMeasureBottomTips, tvTipsInfo);
    }
    // id still holds the id of the failed lookup, and getResourceName gives its package:id/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

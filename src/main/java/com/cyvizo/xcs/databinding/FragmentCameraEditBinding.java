/*
 * Gives typed, non-null access to the views of the fragment_camera_edit layout, including a
 * CameraX PreviewView and an appcompat Toolbar. inflate produces the root and calls bind. bind
 * looks up six child ids in order and returns a binding only if each is found. A missing view
 * raises a NullPointerException that names its resource.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class FragmentCameraEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View cameraBg;

  @NonNull
  public final ImageView cameraFrame;

  /**
   * A CameraX PreviewView; binding it here does not start a camera, that is left to the caller.
   */
  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final ImageView takePhoto;

  @NonNull
  public final TextView takePhotoTips;

  /**
   * The appcompat Toolbar class, so the layout's toolbar element must be that type or a subclass.
   */
  @NonNull
  public final Toolbar toolbar;

  private FragmentCameraEditBinding(@NonNull ConstraintLayout rootView, @NonNull View cameraBg,
      @NonNull ImageView cameraFrame, @NonNull PreviewView cameraPreview,
      @NonNull ImageView takePhoto, @NonNull TextView takePhotoTips, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cameraBg = cameraBg;
    this.cameraFrame = cameraFrame;
    this.cameraPreview = cameraPreview;
    this.takePhoto = takePhoto;
    this.takePhotoTips = takePhotoTips;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraEditBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so parent only contributes layout params. With
    // attachToParent true, parent must be non-null, since the code calls addView on it.
    View root = inflater.inflate(R.layout.fragment_camera_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraEditBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Ids are checked in order, and id always keeps the last one tried. If camera_frame and
    // toolbar were both missing, the message would name camera_frame.
    missingId: {
      id = R.id.camera_bg;
      View cameraBg = ViewBindings.findChildViewById(rootView, id);
      if (cameraBg == null) {
        break missingId;
      }

      id = R.id.camera_frame;
      ImageView cameraFrame = ViewBindings.findChildViewById(rootView, id);
      if (cameraFrame == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.take_photo;
      ImageView takePhoto = ViewBindings.findChildViewById(rootView, id);
      if (takePhoto == null) {
        break missingId;
      }

      id = R.id.take_photo_tips;
      TextView takePhotoTips = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoTips == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast happens after every lookup succeeds. A root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new FragmentCameraEditBinding((ConstraintLayout) rootView, cameraBg, cameraFrame,
          cameraPreview, takePhoto, takePhotoTips, toolbar);
    }
    // Converts the failed id to its package:id/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

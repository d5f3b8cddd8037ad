/*
 * Builds navigation actions from the take-picture screen. One goes to the permissions screen with
 * no arguments, and one goes to the photo viewer with a required photo path. The latter's Bundle
 * uses the key "photo_path", which PhotoViewerFragmentArgs.fromBundle reads back, so both sides
 * must keep that key unchanged.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class TakePictureFragmentDirections {
  private TakePictureFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionCameraToPermissions() {
    return new ActionOnlyNavDirections(R.id.action_camera_to_permissions);
  }

  @NonNull
  public static ActionTakePictureToPhotoViewer actionTakePictureToPhotoViewer(
      @NonNull String photoPath) {
    // The constructor validates the path, so a null argument throws IllegalArgumentException
    // before any action object exists.
    return new ActionTakePictureToPhotoViewer(photoPath);
  }

  public static class ActionTakePictureToPhotoViewer implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionTakePictureToPhotoViewer(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    /**
     * Rejects null the same way the constructor does, and returns this so calls can be chained.
     */
    @NonNull
    public ActionTakePictureToPhotoViewer setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Bundle getArguments() {
      // A new Bundle is built on every call, so a caller that changes it does not alter the stored
      // arguments.
      Bundle __result = new Bundle();
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        __result.putString("photo_path", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_take_picture_to_photo_viewer;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionTakePictureToPhotoViewer that = (ActionTakePictureToPhotoViewer) object;
      // Equality needs matching key presence, equal paths (null matching null) and equal action
      // ids.
      if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
        return false;
      }
      if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      // For example, with a null path the hash is 31 * 31 plus the action id, that is, 961 plus
      // the action id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTakePictureToPhotoViewer(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}

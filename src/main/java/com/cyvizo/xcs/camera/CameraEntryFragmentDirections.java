/*
 * Builds navigation actions leaving the camera entry screen. One carries no arguments; the other
 * carries a photo path under the key photoPath. Argument values live in a HashMap until
 * getArguments copies them into a new Bundle on each call.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class CameraEntryFragmentDirections {
  private CameraEntryFragmentDirections() {
  }

  /**
   * No arguments are needed, so an ActionOnlyNavDirections holding only the action id is returned.
   */
  public static NavDirections actionCameraEntryFragmentToCameraPermissionFragment() {
    return new ActionOnlyNavDirections(R.id.action_cameraEntryFragment_to_cameraPermissionFragment);
  }

  public static ActionCameraEntryFragmentToPhotoEditFragment actionCameraEntryFragmentToPhotoEditFragment(
      String photoPath) {
    return new ActionCameraEntryFragmentToPhotoEditFragment(photoPath);
  }

  public static class ActionCameraEntryFragmentToPhotoEditFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * There is no null check here, so a null photoPath is stored and later put into the Bundle as
     * null.
     */
    private ActionCameraEntryFragmentToPhotoEditFragment(String photoPath) {
      arguments.put("photoPath", photoPath);
    }

    @NonNull
    public ActionCameraEntryFragmentToPhotoEditFragment setPhotoPath(String photoPath) {
      arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The key is always present after construction, so the Bundle always gets a photoPath entry.
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        __result.putString("photoPath", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_cameraEntryFragment_to_photoEditFragment;
    }

    @SuppressWarnings("unchecked")
    public String getPhotoPath() {
      return (String) arguments.get("photoPath");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCameraEntryFragmentToPhotoEditFragment that = (ActionCameraEntryFragmentToPhotoEditFragment) object;
      // Two actions are equal only when key presence, photo path text and action id all match.
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
        return false;
      }
      // Two null paths count as equal; otherwise String.equals compares the text.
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
      // Example: a null path gives 31*1+0 = 31, then 31*31 + actionId = 961 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraEntryFragmentToPhotoEditFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}

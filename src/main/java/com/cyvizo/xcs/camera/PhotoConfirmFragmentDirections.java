/*
 * Builds the single action that leaves the photo confirmation screen for the photo edit screen,
 * carrying the photo path under the key "photoPath". The factory wraps the path in an action
 * object, whose setter can replace the path afterwards. getArguments builds a new Bundle on every
 * call. equals and hashCode combine the path with the action ID, so two actions for the same path
 * compare equal.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class PhotoConfirmFragmentDirections {
  private PhotoConfirmFragmentDirections() {
  }

  @NonNull
  public static ActionPhotoConfirmFragmentToPhotoEditFragment actionPhotoConfirmFragmentToPhotoEditFragment(
      @NonNull String photoPath) {
    // Passes the path straight to the private constructor, the only way to obtain this action.
    return new ActionPhotoConfirmFragmentToPhotoEditFragment(photoPath);
  }

  public static class ActionPhotoConfirmFragmentToPhotoEditFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionPhotoConfirmFragmentToPhotoEditFragment(@NonNull String photoPath) {
      // The key must match the photo edit destination's argument name, since getArguments writes
      // under this same string.
      this.arguments.put("photoPath", photoPath);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPhotoConfirmFragmentToPhotoEditFragment setPhotoPath(@NonNull String photoPath) {
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always stores the key, so this branch always runs.
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        __result.putString("photoPath", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Fixed ID of the confirm-to-edit action in the navigation graph resources.
      return R.id.action_photoConfirmFragment_to_photoEditFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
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

      ActionPhotoConfirmFragmentToPhotoEditFragment that = (ActionPhotoConfirmFragmentToPhotoEditFragment) object;
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
        return false;
      }
      // Paths are compared by String.equals, with two nulls counting as equal.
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
      // The path "a" (hash 97) gives 128, then 31 * 128 + actionId = 3968 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionPhotoConfirmFragmentToPhotoEditFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}

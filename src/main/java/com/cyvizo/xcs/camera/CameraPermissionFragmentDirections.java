/*
 * Builds the navigation actions that leave the camera permission screen. The static factories
 * return NavDirections objects that pair a fixed action ID from R.id with an argument Bundle. The
 * two routes to the photo confirm and photo edit screens carry a photo path string kept under the
 * key "photoPath" in a private HashMap, and getArguments copies that map into a new Bundle on
 * every call. The route to the camera entry screen takes no arguments, so it returns a plain
 * ActionOnlyNavDirections. Setters on the action objects change the stored path and return the
 * same instance for chaining.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class CameraPermissionFragmentDirections {
  /**
   * Private so the class is used only through its static factory methods; no instance of the outer
   * class is ever created.
   */
  private CameraPermissionFragmentDirections() {
  }

  @NonNull
  public static ActionCameraPermissionFragmentToPhotoConfirmFragment actionCameraPermissionFragmentToPhotoConfirmFragment(
      @NonNull String photoPath) {
    // A null photoPath makes the constructor below throw IllegalArgumentException before any
    // action object escapes.
    return new ActionCameraPermissionFragmentToPhotoConfirmFragment(photoPath);
  }

  @NonNull
  public static NavDirections actionCameraPermissionFragmentToCameraEntryFragment() {
    // Carries only the action ID, since the camera entry destination takes no arguments.
    return new ActionOnlyNavDirections(R.id.action_cameraPermissionFragment_to_cameraEntryFragment);
  }

  @NonNull
  public static ActionCameraPermissionFragmentToPhotoEditFragment actionCameraPermissionFragmentToPhotoEditFragment(
      @NonNull String photoPath) {
    return new ActionCameraPermissionFragmentToPhotoEditFragment(photoPath);
  }

  /**
   * Action to the photo confirm screen; its "photoPath" key is the one
   * PhotoConfirmFragmentArgs.fromBundle reads, so renaming it on one side alone breaks that
   * lookup.
   */
  public static class ActionCameraPermissionFragmentToPhotoConfirmFragment implements NavDirections {
    /**
     * Untyped map of argument name to value; the unchecked-warning suppressions on the methods
     * come from casting its values back out of it.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionCameraPermissionFragmentToPhotoConfirmFragment(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      // The key set here must match the argument name on the destination, because getArguments
      // writes the Bundle under the same string.
      this.arguments.put("photoPath", photoPath);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionCameraPermissionFragmentToPhotoConfirmFragment setPhotoPath(
        @NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      // Overwrites the path given to the factory, so the last call wins when the action is
      // navigated.
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always stores the key and nothing removes it, so in practice the Bundle
      // always contains "photoPath".
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        __result.putString("photoPath", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_cameraPermissionFragment_to_photoConfirmFragment;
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

      ActionCameraPermissionFragmentToPhotoConfirmFragment that = (ActionCameraPermissionFragmentToPhotoConfirmFragment) object;
      // Equality needs the same key presence, the same path by String.equals (two nulls count as
      // equal) and the same action ID.
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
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
      // Hash of path then action ID, seeded with 1; for the path "a" (hash 97) this gives 31 + 97
      // = 128, then 31 * 128 + actionId = 3968 + actionId, with int overflow wrapping silently.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Debug text such as
      // "ActionCameraPermissionFragmentToPhotoConfirmFragment(actionId=<id>){photoPath=<path>}".
      return "ActionCameraPermissionFragmentToPhotoConfirmFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }

  /**
   * Action to the photo edit screen; it has the same argument layout as the confirm action but its
   * own action ID.
   */
  public static class ActionCameraPermissionFragmentToPhotoEditFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionCameraPermissionFragmentToPhotoEditFragment(@NonNull String photoPath) {
      // Stores the path under "photoPath", the key getArguments later copies into the Bundle.
      this.arguments.put("photoPath", photoPath);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionCameraPermissionFragmentToPhotoEditFragment setPhotoPath(@NonNull String photoPath) {
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always puts the key, so this branch runs for every instance.
      if (arguments.containsKey("photoPath")) {
        String photoPath = (String) arguments.get("photoPath");
        __result.putString("photoPath", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Distinct from the confirm action's ID, which also keeps two actions with the same path
      // unequal in equals.
      return R.id.action_cameraPermissionFragment_to_photoEditFragment;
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

      ActionCameraPermissionFragmentToPhotoEditFragment that = (ActionCameraPermissionFragmentToPhotoEditFragment) object;
      if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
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
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraPermissionFragmentToPhotoEditFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}

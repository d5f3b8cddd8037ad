/*
 * Builds the navigation action that leads from the picture transmit screen to the photo correction
 * screen, carrying a non-null photo path. The action's constructor is private, so the static
 * factory is the only way to create it, and the path is checked for null and stored under the key
 * "photo_path". Navigation then reads getActionId to choose the route and getArguments to get the
 * Bundle it hands over. equals and hashCode use both the path and the action id.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

import java.util.HashMap;

public class PicTransmitFragmentDirections {
  /**
   * Private constructor: the class only holds the static factory method and is never instantiated.
   */
  private PicTransmitFragmentDirections() {
  }

  @NonNull
  @SuppressWarnings("CheckReturnValue")
  public static ActionPicTransmitFragmentToCorrectPhotoFragment actionPicTransmitFragmentToCorrectPhotoFragment(
      @NonNull String photoPath) {
    // Passing null here reaches the constructor's check and throws IllegalArgumentException.
    return new ActionPicTransmitFragmentToCorrectPhotoFragment(photoPath);
  }

  public static class ActionPicTransmitFragmentToCorrectPhotoFragment implements NavDirections {
    @SuppressWarnings("CheckReturnValue")
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("CheckReturnValue")
    private ActionPicTransmitFragmentToCorrectPhotoFragment(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      // Stored under "photo_path", the same key that getArguments writes into the Bundle.
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public ActionPicTransmitFragmentToCorrectPhotoFragment setPhotoPath(@NonNull String photoPath) {
      // Repeats the constructor's null check, then replaces the path on this same action object
      // and returns it for chaining.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
      return this;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        __result.putString("photo_path", photoPath);
      }
      return __result;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public int getActionId() {
      // Fixed for this class; navigation uses this id to find which action to follow.
      return R.id.action_pic_transmit_fragment_to_correct_photo_fragment;
    }

    @SuppressWarnings("CheckReturnValue")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionPicTransmitFragmentToCorrectPhotoFragment that = (ActionPicTransmitFragmentToCorrectPhotoFragment) object;
      if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
        return false;
      }
      if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
        return false;
      }
      // Both sides are of the same class and therefore have the same id, so the path alone decides
      // equality in practice.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      // Mixes the action id in after the path; for the path "a" (hash 97), the first step gives
      // 31*1+97 = 128 and the second gives 31*128 + actionId = 3968 + actionId.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public String toString() {
      return "ActionPicTransmitFragmentToCorrectPhotoFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}

/*
 * Builds navigation actions from the camera screens: one without arguments to permissions, one
 * carrying a photo path to photo correction, and one carrying an UploadPicData to picture
 * transmission. Each action that carries an argument keeps it in a HashMap and rejects null with
 * IllegalArgumentException in both constructor and setter. It copies the value into a new Bundle
 * whenever getArguments is called. equals and hashCode combine the argument with the action id.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.data.UploadPicData;

import java.io.Serializable;
import java.util.HashMap;

public class CameraFragmentDirections {
  private CameraFragmentDirections() {
  }

  @NonNull
  public static ActionCameraToCorrectPhoto actionCameraToCorrectPhoto(@NonNull String photoPath) {
    return new ActionCameraToCorrectPhoto(photoPath);
  }

  @NonNull
  public static NavDirections actionCameraToPermissions() {
    // With no arguments, an ActionOnlyNavDirections holding just the action id is enough.
    return new ActionOnlyNavDirections(R.id.action_camera_to_permissions);
  }

  @NonNull
  public static ActionCorrectPhotoFragmentToPicTransmitFragment actionCorrectPhotoFragmentToPicTransmitFragment(
      @NonNull UploadPicData uploadPicData) {
    return new ActionCorrectPhotoFragmentToPicTransmitFragment(uploadPicData);
  }

  public static class ActionCorrectPhotoFragmentToPicTransmitFragment implements NavDirections {
    /**
     * Holds the single uploadPicData argument; constructor and setter both keep its value
     * non-null.
     */
    private final HashMap arguments = new HashMap();

    private ActionCorrectPhotoFragmentToPicTransmitFragment(@NonNull UploadPicData uploadPicData) {
      // The @NonNull annotation alone does not stop a null at runtime, so this check throws
      // instead of storing it.
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      arguments.put("uploadPicData", uploadPicData);
    }

    @NonNull
    public ActionCorrectPhotoFragmentToPicTransmitFragment setUploadPicData(
        @NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      // The setter replaces the stored value and returns this so calls can be chained.
      arguments.put("uploadPicData", uploadPicData);
      return this;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("uploadPicData")) {
        UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
        // The branch is chosen from UploadPicData's declared type. If the class implements
        // Parcelable, the value goes in as a Parcelable; else if it implements Serializable, it
        // goes in as a Serializable; else UnsupportedOperationException is thrown.
        if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
          __result.putParcelable("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
        } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
          __result.putSerializable("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
        } else {
          throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_correct_photo_fragment_to_pic_transmit_fragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public UploadPicData getUploadPicData() {
      // Only the checked constructor and setter write this key, so the value read here is not
      // null.
      return (UploadPicData) arguments.get("uploadPicData");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionCorrectPhotoFragmentToPicTransmitFragment that = (ActionCorrectPhotoFragmentToPicTransmitFragment) object;
      if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
        return false;
      }
      // After checking that both actions hold the key, the payloads are compared with
      // UploadPicData's own equals.
      if (getUploadPicData() != null ? !getUploadPicData().equals(that.getUploadPicData()) : that.getUploadPicData() != null) {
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
      // Example: with a payload whose hashCode is h, result is 31*(31+h) + actionId.
      result = 31 * result + (getUploadPicData() != null ? getUploadPicData().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCorrectPhotoFragmentToPicTransmitFragment(actionId=" + getActionId() + "){"
          + "uploadPicData=" + getUploadPicData()
          + "}";
    }
  }

  public static class ActionCameraToCorrectPhoto implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * The Bundle key is photo_path, unlike the photoPath key used by the entry fragment's action,
     * so receivers must read photo_path.
     */
    private ActionCameraToCorrectPhoto(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      arguments.put("photo_path", photoPath);
    }

    @NonNull
    public ActionCameraToCorrectPhoto setPhotoPath(@NonNull String photoPath) {
      // Same null rejection as the constructor, so the stored path is never null.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      arguments.put("photo_path", photoPath);
      return this;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("photo_path")) {
        String photoPath = (String) arguments.get("photo_path");
        // The path is copied as a String each time getArguments builds a new Bundle.
        __result.putString("photo_path", photoPath);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_camera_to_correct_photo;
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
      ActionCameraToCorrectPhoto that = (ActionCameraToCorrectPhoto) object;
      // Presence of photo_path is compared first, then the text, then the action id.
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
      // Example: for path "a" (hash 97), result = 31*(31+97) + actionId = 3968 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCameraToCorrectPhoto(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }
}

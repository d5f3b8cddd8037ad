/*
 * Builds the two navigation actions that leave the QR code scanning screen. One goes to the photo
 * correction screen and carries a non-null photo path; the other goes to the picture transmit
 * screen and carries a non-null UploadPicData. Each action class has a private constructor reached
 * only through its static factory, keeps its argument in a private map, and rejects null both at
 * construction and in its setter. Navigation reads getActionId to choose the route and
 * getArguments to get the Bundle. The UploadPicData action stores its value under "uploadPicData",
 * the same key that PicTransmitFragmentArgs.fromBundle reads.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.data.UploadPicData;

import java.io.Serializable;
import java.util.HashMap;

public class QrCodeScanFragmentDirections {
  /**
   * Private constructor: the class only holds static factory methods and is never instantiated.
   */
  private QrCodeScanFragmentDirections() {
  }

  @NonNull
  @SuppressWarnings("CheckReturnValue")
  public static ActionQrCodeScanFragmentToCorrectPhotoFragment actionQrCodeScanFragmentToCorrectPhotoFragment(
      @NonNull String photoPath) {
    // A null path reaches the constructor's check and throws IllegalArgumentException before any
    // action exists.
    return new ActionQrCodeScanFragmentToCorrectPhotoFragment(photoPath);
  }

  @NonNull
  @SuppressWarnings("CheckReturnValue")
  public static ActionQrCodeScanFragmentToPicTransmitFragment actionQrCodeScanFragmentToPicTransmitFragment(
      @NonNull UploadPicData uploadPicData) {
    // A null UploadPicData likewise fails in the constructor with IllegalArgumentException.
    return new ActionQrCodeScanFragmentToPicTransmitFragment(uploadPicData);
  }

  public static class ActionQrCodeScanFragmentToCorrectPhotoFragment implements NavDirections {
    @SuppressWarnings("CheckReturnValue")
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("CheckReturnValue")
    private ActionQrCodeScanFragmentToCorrectPhotoFragment(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      // Stored under "photo_path", the key that getArguments writes into the Bundle.
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public ActionQrCodeScanFragmentToCorrectPhotoFragment setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      // Replaces the path on this same action object and returns it, so calls can be chained
      // before navigating.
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
      // Fixed for this class, and separate from the UploadPicData action's id, so the two actions
      // lead to different destinations.
      return R.id.action_qrCodeScanFragment_to_correct_photo_fragment;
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
      ActionQrCodeScanFragmentToCorrectPhotoFragment that = (ActionQrCodeScanFragmentToCorrectPhotoFragment) object;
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
    @SuppressWarnings("CheckReturnValue")
    public int hashCode() {
      int result = 1;
      // For the path "a" (hash 97), the first step gives 31*1+97 = 128 and the next gives 31*128 +
      // actionId = 3968 + actionId.
      result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public String toString() {
      return "ActionQrCodeScanFragmentToCorrectPhotoFragment(actionId=" + getActionId() + "){"
          + "photoPath=" + getPhotoPath()
          + "}";
    }
  }

  public static class ActionQrCodeScanFragmentToPicTransmitFragment implements NavDirections {
    @SuppressWarnings("CheckReturnValue")
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("CheckReturnValue")
    private ActionQrCodeScanFragmentToPicTransmitFragment(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      // Keeps a reference to the caller's object, so changes made to it before navigating are
      // included in the Bundle built later.
      this.arguments.put("uploadPicData", uploadPicData);
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public ActionQrCodeScanFragmentToPicTransmitFragment setUploadPicData(
        @NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      // Replaces the stored object after the same null check as the constructor, and returns this
      // for chaining.
      this.arguments.put("uploadPicData", uploadPicData);
      return this;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("uploadPicData")) {
        UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
        // Parcelable is tried before Serializable, so a class that implements both is written with
        // putParcelable, matching the order in PicTransmitFragmentArgs.toBundle.
        if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
          __result.putParcelable("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
        } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
          __result.putSerializable("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
        } else {
          // Reached only when UploadPicData implements neither interface, which would mean no
          // Bundle could carry it.
          throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public int getActionId() {
      return R.id.action_qrCodeScanFragment_to_pic_transmit_fragment;
    }

    @SuppressWarnings("CheckReturnValue")
    @NonNull
    public UploadPicData getUploadPicData() {
      // Returns the stored reference itself, so changes made through it show up in getArguments
      // and equals.
      return (UploadPicData) arguments.get("uploadPicData");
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
      ActionQrCodeScanFragmentToPicTransmitFragment that = (ActionQrCodeScanFragmentToPicTransmitFragment) object;
      // A missing key on one side and a present key on the other makes the two unequal before the
      // objects are compared.
      if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
        return false;
      }
      // Defers to UploadPicData.equals, so how two actions compare depends on how that class
      // defines equality.
      if (getUploadPicData() != null ? !getUploadPicData().equals(that.getUploadPicData()) : that.getUploadPicData() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public int hashCode() {
      int result = 1;
      // Depends on UploadPicData.hashCode, then mixes in the action id with another multiply by
      // 31, the same way as the photo path action.
      result = 31 * result + (getUploadPicData() != null ? getUploadPicData().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("CheckReturnValue")
    public String toString() {
      return "ActionQrCodeScanFragmentToPicTransmitFragment(actionId=" + getActionId() + "){"
          + "uploadPicData=" + getUploadPicData()
          + "}";
    }
  }
}

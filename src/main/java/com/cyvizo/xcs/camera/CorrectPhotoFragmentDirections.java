/*
 * Builds the three navigation actions that leave the photo correction screen. One goes to the QR
 * code scan page with an optional boolean "show_info", one goes to the picture transmission screen
 * with a required UploadPicData object, and one goes back to the camera with no arguments. Each
 * action object keeps its arguments in a HashMap and turns them into a Bundle in getArguments.
 * There, "show_info" falls back to false when unset, and UploadPicData is stored as Parcelable or
 * Serializable depending on which interface its class implements.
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

public class CorrectPhotoFragmentDirections {
  private CorrectPhotoFragmentDirections() {
  }

  @NonNull
  public static ActionCorrectPhotoFragmentToQrCodeScanFragmentPage actionCorrectPhotoFragmentToQrCodeScanFragmentPage(
      ) {
    // Takes no parameters because "show_info" is optional; it stays unset until setShowInfo is
    // called.
    return new ActionCorrectPhotoFragmentToQrCodeScanFragmentPage();
  }

  @NonNull
  public static ActionCorrectPhotoFragmentToPicTransmitFragment actionCorrectPhotoFragmentToPicTransmitFragment(
      @NonNull UploadPicData uploadPicData) {
    // A null uploadPicData makes the constructor throw IllegalArgumentException.
    return new ActionCorrectPhotoFragmentToPicTransmitFragment(uploadPicData);
  }

  @NonNull
  public static NavDirections actionPhotoToCamera() {
    // Carries only the action ID back to the camera screen.
    return new ActionOnlyNavDirections(R.id.action_photo_to_camera);
  }

  public static class ActionCorrectPhotoFragmentToQrCodeScanFragmentPage implements NavDirections {
    /**
     * Empty until setShowInfo runs, which matters to equals below.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionCorrectPhotoFragmentToQrCodeScanFragmentPage() {
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionCorrectPhotoFragmentToQrCodeScanFragmentPage setShowInfo(boolean showInfo) {
      // Stored as a boxed Boolean; the casts in getArguments and getShowInfo unbox it.
      this.arguments.put("show_info", showInfo);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // An unset value is still written, as false, so the destination always finds "show_info"; a
      // fresh action yields false, and after setShowInfo(true) it yields true.
      if (arguments.containsKey("show_info")) {
        boolean showInfo = (boolean) arguments.get("show_info");
        __result.putBoolean("show_info", showInfo);
      } else {
        __result.putBoolean("show_info", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_correct_photo_fragment_to_qr_codeScanFragment_page;
    }

    @SuppressWarnings("unchecked")
    public boolean getShowInfo() {
      // Applies the same false default as getArguments, so both report the value the same way.
      return arguments.containsKey("show_info") ? (boolean) arguments.get("show_info") : false;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }

      ActionCorrectPhotoFragmentToQrCodeScanFragmentPage that = (ActionCorrectPhotoFragmentToQrCodeScanFragmentPage) object;
      // An action never given show_info and one given setShowInfo(false) are unequal here, since
      // key presence differs, yet both report false and share a hash code.
      if (arguments.containsKey("show_info") != that.arguments.containsKey("show_info")) {
        return false;
      }
      if (getShowInfo() != that.getShowInfo()) {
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
      // true adds 1 and false adds 0, so true gives 31 + 1 = 32, then 31 * 32 + actionId = 992 +
      // actionId.
      result = 31 * result + (getShowInfo() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCorrectPhotoFragmentToQrCodeScanFragmentPage(actionId=" + getActionId() + "){"
          + "showInfo=" + getShowInfo()
          + "}";
    }
  }

  /**
   * Action to the picture transmission screen, carrying one required UploadPicData under the key
   * "uploadPicData".
   */
  public static class ActionCorrectPhotoFragmentToPicTransmitFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionCorrectPhotoFragmentToPicTransmitFragment(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      // Stores the object reference itself; the Bundle form is produced only when getArguments is
      // called.
      this.arguments.put("uploadPicData", uploadPicData);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionCorrectPhotoFragmentToPicTransmitFragment setUploadPicData(
        @NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      // Null is rejected here as in the constructor, so the stored value stays non-null.
      this.arguments.put("uploadPicData", uploadPicData);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("uploadPicData")) {
        UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
        // The branch depends on UploadPicData's class, checked by reflection: Parcelable (or a
        // null value) goes through putParcelable, otherwise Serializable goes through
        // putSerializable, and any other class throws UnsupportedOperationException at the point
        // the arguments are requested.
        if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
          __result.putParcelable("uploadPicData", Parcelable.class.cast(uploadPicData));
        } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
          __result.putSerializable("uploadPicData", Serializable.class.cast(uploadPicData));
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
      // Returns the stored reference, not a copy.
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
      // Relies on UploadPicData.equals; if that class does not override it, only the same instance
      // compares equal.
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
      // Combines the data object's hashCode with the action ID, which stays consistent with equals
      // only as long as UploadPicData keeps its equals and hashCode in agreement.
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
}

/*
 * Carries one required UploadPicData object between screens and converts it to and from Bundle and
 * SavedStateHandle. The value sits in a private map under the key "uploadPicData". The two static
 * readers fill that map and reject a missing key or a null value. The two writers put the value
 * back out, and Builder fills the map on the sending side with the same null check. Bundle and
 * SavedStateHandle can hold only certain types, so fromBundle and both writers check at run time
 * whether UploadPicData is Parcelable or Serializable, and throw UnsupportedOperationException if
 * it is neither. equals, hashCode and toString all go through getUploadPicData.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.cyvizo.xcs.data.UploadPicData;

import java.io.Serializable;
import java.util.HashMap;

public class PicTransmitFragmentArgs implements NavArgs {
  @SuppressWarnings("CheckReturnValue")
  private final HashMap arguments = new HashMap();

  private PicTransmitFragmentArgs() {
  }

  @SuppressWarnings("CheckReturnValue")
  private PicTransmitFragmentArgs(HashMap argumentsMap) {
    // Copies the map entries but not the UploadPicData object, which stays shared with the Builder
    // that passed it in.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public static PicTransmitFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PicTransmitFragmentArgs __result = new PicTransmitFragmentArgs();
    // Set before bundle.get, so that a Parcelable or Serializable value of an app class can be
    // rebuilt with this class's loader.
    bundle.setClassLoader(PicTransmitFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("uploadPicData")) {
      // Tests the class rather than the value: if UploadPicData implements neither interface, a
      // bundle could not have stored it, so reading fails even when the key is present.
      if (Parcelable.class.isAssignableFrom(UploadPicData.class) || Serializable.class.isAssignableFrom(UploadPicData.class)) {
        // Bundle.get returns Object, and the cast to UploadPicData is checked at run time.
        UploadPicData uploadPicData = (UploadPicData) bundle.get("uploadPicData");
        // A present key that holds null is rejected, so every instance made by the readers returns
        // a non-null object from getUploadPicData.
        if (uploadPicData == null) {
          throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("uploadPicData", uploadPicData);
      } else {
        throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"uploadPicData\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public static PicTransmitFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PicTransmitFragmentArgs __result = new PicTransmitFragmentArgs();
    if (savedStateHandle.contains("uploadPicData")) {
      // Unlike fromBundle, this path skips the Parcelable or Serializable test on the class; it
      // only checks that the key is present and the value is non-null before casting.
      UploadPicData uploadPicData = (UploadPicData) savedStateHandle.get("uploadPicData");
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("uploadPicData", uploadPicData);
    } else {
      throw new IllegalArgumentException("Required argument \"uploadPicData\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public UploadPicData getUploadPicData() {
    // Returns the reference stored in the map, so changes made to the returned object show up in
    // this instance, in equals and in hashCode.
    return (UploadPicData) arguments.get("uploadPicData");
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("uploadPicData")) {
      UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
      // Parcelable is tried first, so a class that implements both interfaces is stored with
      // putParcelable; a null value also takes this branch, because casting null succeeds for any
      // type.
      if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
        __result.putParcelable("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
      } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
        __result.putSerializable("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
      } else {
        // Reached only when UploadPicData implements neither interface.
        throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("uploadPicData")) {
      UploadPicData uploadPicData = (UploadPicData) arguments.get("uploadPicData");
      if (Parcelable.class.isAssignableFrom(UploadPicData.class) || uploadPicData == null) {
        // Follows the same order as toBundle: Parcelable (or null) first, then Serializable,
        // otherwise it throws.
        __result.set("uploadPicData", (Parcelable) Parcelable.class.cast(uploadPicData));
      } else if (Serializable.class.isAssignableFrom(UploadPicData.class)) {
        __result.set("uploadPicData", (Serializable) Serializable.class.cast(uploadPicData));
      } else {
        throw new UnsupportedOperationException(UploadPicData.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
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
    PicTransmitFragmentArgs that = (PicTransmitFragmentArgs) object;
    // A missing key on one side and a present key on the other makes the two unequal before any
    // values are compared.
    if (arguments.containsKey("uploadPicData") != that.arguments.containsKey("uploadPicData")) {
      return false;
    }
    if (getUploadPicData() != null ? !getUploadPicData().equals(that.getUploadPicData()) : that.getUploadPicData() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("CheckReturnValue")
  public int hashCode() {
    int result = 1;
    // Depends on UploadPicData.hashCode, so two args objects hash alike and compare equal only as
    // far as UploadPicData's own equals and hashCode allow.
    result = 31 * result + (getUploadPicData() != null ? getUploadPicData().hashCode() : 0);
    return result;
  }

  @Override
  @SuppressWarnings("CheckReturnValue")
  public String toString() {
    return "PicTransmitFragmentArgs{"
        + "uploadPicData=" + getUploadPicData()
        + "}";
  }

  public static final class Builder {
    @SuppressWarnings("CheckReturnValue")
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("CheckReturnValue")
    public Builder(@NonNull PicTransmitFragmentArgs original) {
      // Copies only the original's entries, so the UploadPicData object is shared: changing its
      // fields through the builder is also visible from the original.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("CheckReturnValue")
    public Builder(@NonNull UploadPicData uploadPicData) {
      // Checked at run time, because @NonNull is only an annotation and does not stop a Java
      // caller from passing null.
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public PicTransmitFragmentArgs build() {
      PicTransmitFragmentArgs result = new PicTransmitFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public Builder setUploadPicData(@NonNull UploadPicData uploadPicData) {
      if (uploadPicData == null) {
        throw new IllegalArgumentException("Argument \"uploadPicData\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("uploadPicData", uploadPicData);
      return this;
    }

    @SuppressWarnings("CheckReturnValue")
    @NonNull
    public UploadPicData getUploadPicData() {
      return (UploadPicData) arguments.get("uploadPicData");
    }
  }
}

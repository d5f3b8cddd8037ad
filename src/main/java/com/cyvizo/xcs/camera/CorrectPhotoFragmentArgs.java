/*
 * Holds the arguments the photo correction screen receives: one required photo path stored under
 * the key "photo_path". Instances come from fromBundle or fromSavedStateHandle, which throw
 * IllegalArgumentException when the key is missing or its value is null, or from the nested
 * Builder. toBundle and toSavedStateHandle write the value back under the same key, so a round
 * trip yields an equal object. equals and hashCode look only at the path.
 */
package com.cyvizo.xcs.camera;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class CorrectPhotoFragmentArgs implements NavArgs {
  /**
   * Argument name to value; the readers and the Builder ensure "photo_path" is present and
   * non-null.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the two static readers, which fill the map themselves after their checks.
   */
  private CorrectPhotoFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private CorrectPhotoFragmentArgs(HashMap args) {
    // Copies the entries, so later changes to the Builder's map do not reach an already built
    // object.
    this.arguments.putAll(args);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CorrectPhotoFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CorrectPhotoFragmentArgs __result = new CorrectPhotoFragmentArgs();
    // Sets the class loader the Bundle uses when it unparcels values, before any key is read.
    bundle.setClassLoader(CorrectPhotoFragmentArgs.class.getClassLoader());
    // A missing key and a key holding null both throw, with different messages, because the
    // argument has no default value.
    if (bundle.containsKey("photo_path")) {
      String photoPath;
      photoPath = bundle.getString("photo_path");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photo_path", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photo_path\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressLint("RestrictedApi")
  @SuppressWarnings("unchecked")
  public static CorrectPhotoFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    CorrectPhotoFragmentArgs __result = new CorrectPhotoFragmentArgs();
    if (savedStateHandle.contains("photo_path")) {
      String photoPath;
      // The generic get is inferred as String here, so a value of another type raises
      // ClassCastException at this assignment.
      photoPath = savedStateHandle.get("photo_path");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photo_path", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photo_path\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPhotoPath() {
    // Non-null for objects produced by the readers or Builder(String), since those reject a null
    // path.
    return (String) arguments.get("photo_path");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Writes nothing when the key is absent, which the checked constructors prevent in practice.
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.putString("photo_path", photoPath);
    }
    return __result;
  }

  @SuppressLint("RestrictedApi")
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Builds a new handle each call, so callers never share state with this object.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.set("photo_path", photoPath);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }

    CorrectPhotoFragmentArgs that = (CorrectPhotoFragmentArgs) object;
    // Two objects are equal when both hold the key and their paths are equal by String.equals.
    if (arguments.containsKey("photo_path") != that.arguments.containsKey("photo_path")) {
      return false;
    }
    if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For the path "a" (hash 97) this is 31 * 1 + 97 = 128; a null path contributes 0, giving 31.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "CorrectPhotoFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  /**
   * Mutable staging area for the argument: start from an existing object or a required path,
   * change the path, then call build.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(CorrectPhotoFragmentArgs original) {
      // Copies the entries, so changing this builder leaves the original args object unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public CorrectPhotoFragmentArgs build() {
      // Each call creates a new object from a copy of the current map, so one builder can produce
      // several independent results.
      CorrectPhotoFragmentArgs result = new CorrectPhotoFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photo_path");
    }
  }
}

/*
 * Holds the arguments the photo confirmation screen receives: one required photo path under the
 * key "photoPath", the key that CameraPermissionFragmentDirections writes. fromBundle and
 * fromSavedStateHandle check the key and throw IllegalArgumentException when it is missing or
 * null. The nested Builder creates or edits instances. toBundle and toSavedStateHandle write the
 * path back under the same key, so a round trip gives an equal object.
 */
package com.cyvizo.xcs.camera;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PhotoConfirmFragmentArgs implements NavArgs {
  /**
   * Argument name to value; every way of creating an instance ensures "photoPath" is present and
   * non-null.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the static readers, which fill the map after their checks.
   */
  private PhotoConfirmFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private PhotoConfirmFragmentArgs(HashMap args) {
    // Copies the builder's entries, so the built object is not affected by later builder changes.
    this.arguments.putAll(args);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static PhotoConfirmFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PhotoConfirmFragmentArgs __result = new PhotoConfirmFragmentArgs();
    // Sets the class loader the Bundle uses for unparcelling before any key is read from it.
    bundle.setClassLoader(PhotoConfirmFragmentArgs.class.getClassLoader());
    // There is no default value, so an absent key is an error rather than a fallback.
    if (bundle.containsKey("photoPath")) {
      String photoPath;
      photoPath = bundle.getString("photoPath");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressLint("RestrictedApi")
  @SuppressWarnings("unchecked")
  public static PhotoConfirmFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PhotoConfirmFragmentArgs __result = new PhotoConfirmFragmentArgs();
    if (savedStateHandle.contains("photoPath")) {
      String photoPath;
      // Inferred as String; a stored value of another type fails with ClassCastException here.
      photoPath = savedStateHandle.get("photoPath");
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPhotoPath() {
    // Never null for objects made through the checked paths, since each rejects null.
    return (String) arguments.get("photoPath");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is always present after the checked paths, so the Bundle always gets "photoPath".
    if (arguments.containsKey("photoPath")) {
      String photoPath = (String) arguments.get("photoPath");
      __result.putString("photoPath", photoPath);
    }
    return __result;
  }

  @SuppressLint("RestrictedApi")
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("photoPath")) {
      String photoPath = (String) arguments.get("photoPath");
      __result.set("photoPath", photoPath);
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

    PhotoConfirmFragmentArgs that = (PhotoConfirmFragmentArgs) object;
    // Equal when both hold the key and their paths match by String.equals.
    if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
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
    // The path "a" (hash 97) gives 31 * 1 + 97 = 128, and a null path would give 31.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PhotoConfirmFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  /**
   * Mutable holder for building or editing the argument before calling build.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(PhotoConfirmFragmentArgs original) {
      // Copies entries, so edits here do not change the original object.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    public PhotoConfirmFragmentArgs build() {
      // Each call produces a new object from a copy of the current map, so repeated builds are
      // independent.
      PhotoConfirmFragmentArgs result = new PhotoConfirmFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setPhotoPath(@NonNull String photoPath) {
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoPath() {
      return (String) arguments.get("photoPath");
    }
  }
}

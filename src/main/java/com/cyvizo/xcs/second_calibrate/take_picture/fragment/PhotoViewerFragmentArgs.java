/*
 * Holds the photo viewer's one required navigation argument, a non-null photo path stored under
 * the key "photo_path". Instances come from a Bundle, from a SavedStateHandle or from the Builder.
 * Each path either stores a non-null path or throws IllegalArgumentException, so every instance
 * carries the key. toBundle and toSavedStateHandle write it back under the same key that
 * TakePictureFragmentDirections puts in its action arguments.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PhotoViewerFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name. The value under "photo_path" is always a String, which the
   * getter casts rely on.
   */
  private final HashMap arguments = new HashMap();

  private PhotoViewerFragmentArgs() {
  }

  /**
   * Copies the map, so later changes to a Builder do not reach an instance already built.
   */
  private PhotoViewerFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoViewerFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PhotoViewerFragmentArgs __result = new PhotoViewerFragmentArgs();
    // Lets the bundle unparcel its contents with this app's class loader before any value is read.
    bundle.setClassLoader(PhotoViewerFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("photo_path")) {
      String photoPath;
      // getString also returns null when the key holds a non-String value, so the null check below
      // rejects that case too.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public static PhotoViewerFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PhotoViewerFragmentArgs __result = new PhotoViewerFragmentArgs();
    if (savedStateHandle.contains("photo_path")) {
      String photoPath;
      // The value is cast to String on assignment. A stored value of another type throws
      // ClassCastException here, not the IllegalArgumentException below.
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
    return (String) arguments.get("photo_path");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Every instance built through the factories or the Builder has this key, so the path is
    // always written.
    if (arguments.containsKey("photo_path")) {
      String photoPath = (String) arguments.get("photo_path");
      __result.putString("photo_path", photoPath);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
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
    PhotoViewerFragmentArgs that = (PhotoViewerFragmentArgs) object;
    // Two instances are equal only when both agree on whether the key is present and hold equal
    // paths, with null matching null.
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
    // With one argument the hash is 31 plus the path's hash, for example 31 for a null path, which
    // keeps hashCode consistent with equals.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PhotoViewerFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's map, so editing this Builder leaves the original unchanged.
     */
    public Builder(@NonNull PhotoViewerFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String photoPath) {
      // A runtime check, because the NonNull annotation does not stop Java callers from passing
      // null.
      if (photoPath == null) {
        throw new IllegalArgumentException("Argument \"photo_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photo_path", photoPath);
    }

    @NonNull
    public PhotoViewerFragmentArgs build() {
      PhotoViewerFragmentArgs result = new PhotoViewerFragmentArgs(arguments);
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

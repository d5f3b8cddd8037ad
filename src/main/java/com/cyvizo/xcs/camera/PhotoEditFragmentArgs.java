/*
 * Carries a single photoPath string between screens and converts it to and from Bundle and
 * SavedStateHandle, the two Android containers that hold navigation arguments. The value lives in
 * one private map under the key "photoPath". On the receiving side, fromBundle or
 * fromSavedStateHandle fills that map. On the sending side, Builder fills it, and toBundle and
 * toSavedStateHandle write it back out. Reading needs the key to be present and throws if it is
 * missing, but a present key may hold null, which getPhotoPath then returns. equals, hashCode and
 * toString all read the value through getPhotoPath.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PhotoEditFragmentArgs implements NavArgs {
  @SuppressWarnings("CheckReturnValue")
  private final HashMap arguments = new HashMap();

  private PhotoEditFragmentArgs() {
  }

  @SuppressWarnings("CheckReturnValue")
  private PhotoEditFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries into this object's own new map, so a later setPhotoPath call on
    // the same Builder does not change an instance that was already built.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public static PhotoEditFragmentArgs fromBundle(@NonNull Bundle bundle) {
    PhotoEditFragmentArgs __result = new PhotoEditFragmentArgs();
    // Set before any value is read, so that the bundle unpacks any objects of app classes with
    // this class's loader.
    bundle.setClassLoader(PhotoEditFragmentArgs.class.getClassLoader());
    // Only the key's presence is required; if it holds null, getString returns null and that null
    // is stored as the path.
    if (bundle.containsKey("photoPath")) {
      String photoPath = bundle.getString("photoPath");
      __result.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public static PhotoEditFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    PhotoEditFragmentArgs __result = new PhotoEditFragmentArgs();
    if (savedStateHandle.contains("photoPath")) {
      String photoPath = savedStateHandle.get("photoPath");
      __result.arguments.put("photoPath", photoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"photoPath\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @Nullable
  public String getPhotoPath() {
    return (String) arguments.get("photoPath");
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // An absent key writes nothing and leaves the bundle empty, while a present null is written as
    // a null string under the same key.
    if (arguments.containsKey("photoPath")) {
      String photoPath = (String) arguments.get("photoPath");
      __result.putString("photoPath", photoPath);
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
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
  @SuppressWarnings("CheckReturnValue")
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    PhotoEditFragmentArgs that = (PhotoEditFragmentArgs) object;
    if (arguments.containsKey("photoPath") != that.arguments.containsKey("photoPath")) {
      return false;
    }
    // Null-safe comparison: two null paths count as equal, and a null path never equals a non-null
    // one.
    if (getPhotoPath() != null ? !getPhotoPath().equals(that.getPhotoPath()) : that.getPhotoPath() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("CheckReturnValue")
  public int hashCode() {
    int result = 1;
    // Starts from 1 and mixes in the path's hash, using 0 for null; for the path "a" (hash 97) the
    // result is 31*1+97 = 128.
    result = 31 * result + (getPhotoPath() != null ? getPhotoPath().hashCode() : 0);
    return result;
  }

  @Override
  @SuppressWarnings("CheckReturnValue")
  public String toString() {
    return "PhotoEditFragmentArgs{"
        + "photoPath=" + getPhotoPath()
        + "}";
  }

  public static final class Builder {
    @SuppressWarnings("CheckReturnValue")
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("CheckReturnValue")
    public Builder(@NonNull PhotoEditFragmentArgs original) {
      // Copies the original's entries, so that changing the path on this builder leaves the
      // original instance as it was.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("CheckReturnValue")
    public Builder(@Nullable String photoPath) {
      this.arguments.put("photoPath", photoPath);
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public PhotoEditFragmentArgs build() {
      PhotoEditFragmentArgs result = new PhotoEditFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public Builder setPhotoPath(@Nullable String photoPath) {
      this.arguments.put("photoPath", photoPath);
      return this;
    }

    @SuppressWarnings("CheckReturnValue")
    @Nullable
    public String getPhotoPath() {
      // Reads the builder's own map, so it shows the latest setPhotoPath value before build is
      // called.
      return (String) arguments.get("photoPath");
    }
  }
}

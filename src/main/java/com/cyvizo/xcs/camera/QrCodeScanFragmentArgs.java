/*
 * Carries an optional show_info flag for the QR code scanning screen and converts it to and from
 * Bundle and SavedStateHandle. A missing key is not an error. Both readers store false in its
 * place, and both writers emit false when the map lacks the key, so false acts as the flag's
 * default through every conversion. The flag lives in a private map under "show_info", is filled
 * by the readers or by Builder, and is read back through getShowInfo by equals, hashCode and
 * toString.
 */
package com.cyvizo.xcs.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class QrCodeScanFragmentArgs implements NavArgs {
  @SuppressWarnings("CheckReturnValue")
  private final HashMap arguments = new HashMap();

  private QrCodeScanFragmentArgs() {
  }

  @SuppressWarnings("CheckReturnValue")
  private QrCodeScanFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries, so that a later setShowInfo call on the Builder leaves this
    // instance unchanged.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public static QrCodeScanFragmentArgs fromBundle(@NonNull Bundle bundle) {
    QrCodeScanFragmentArgs __result = new QrCodeScanFragmentArgs();
    // Set before reading, as in the other argument classes, although this class reads only a
    // boolean.
    bundle.setClassLoader(QrCodeScanFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("show_info")) {
      boolean showInfo = bundle.getBoolean("show_info");
      __result.arguments.put("show_info", showInfo);
    } else {
      // Stores false explicitly, so the key is present after reading; equals depends on this, as
      // noted in equals.
      __result.arguments.put("show_info", false);
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public static QrCodeScanFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    QrCodeScanFragmentArgs __result = new QrCodeScanFragmentArgs();
    if (savedStateHandle.contains("show_info")) {
      // Unboxes the stored Boolean into a primitive when the handle holds the key.
      boolean showInfo = savedStateHandle.get("show_info");
      __result.arguments.put("show_info", showInfo);
    } else {
      __result.arguments.put("show_info", false);
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  public boolean getShowInfo() {
    // An absent key, as in an instance from Builder() without setShowInfo, reads as false, as
    // toBundle and toSavedStateHandle write it.
    return arguments.containsKey("show_info") ? (boolean) arguments.get("show_info") : false;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("show_info")) {
      boolean showInfo = (boolean) arguments.get("show_info");
      __result.putBoolean("show_info", showInfo);
    } else {
      // Writes false when the key is absent, so the bundle always carries the flag and fromBundle
      // reads the same value back.
      __result.putBoolean("show_info", false);
    }
    return __result;
  }

  @SuppressWarnings("CheckReturnValue")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("show_info")) {
      boolean showInfo = (boolean) arguments.get("show_info");
      __result.set("show_info", showInfo);
    } else {
      __result.set("show_info", false);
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
    QrCodeScanFragmentArgs that = (QrCodeScanFragmentArgs) object;
    // Key presence counts here: an instance built with Builder() and no setShowInfo call has no
    // key, so it is not equal to one read from a bundle holding false, even though both report
    // false and hash alike.
    if (arguments.containsKey("show_info") != that.arguments.containsKey("show_info")) {
      return false;
    }
    if (getShowInfo() != that.getShowInfo()) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("CheckReturnValue")
  public int hashCode() {
    int result = 1;
    // true gives 31*1+1 = 32 and false gives 31*1+0 = 31, and an absent key also gives 31.
    result = 31 * result + (getShowInfo() ? 1 : 0);
    return result;
  }

  @Override
  @SuppressWarnings("CheckReturnValue")
  public String toString() {
    return "QrCodeScanFragmentArgs{"
        + "showInfo=" + getShowInfo()
        + "}";
  }

  public static final class Builder {
    @SuppressWarnings("CheckReturnValue")
    private final HashMap arguments = new HashMap();

    /**
     * Starts with no key; getShowInfo reads false until setShowInfo is called.
     */
    public Builder() {
    }

    @SuppressWarnings("CheckReturnValue")
    public Builder(@NonNull QrCodeScanFragmentArgs original) {
      // Copies the original's entries, including whether the key is present at all.
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public QrCodeScanFragmentArgs build() {
      QrCodeScanFragmentArgs result = new QrCodeScanFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("CheckReturnValue")
    public Builder setShowInfo(boolean showInfo) {
      this.arguments.put("show_info", showInfo);
      return this;
    }

    @SuppressWarnings("CheckReturnValue")
    public boolean getShowInfo() {
      // Uses the same default as the outer getter, so the value can be checked before build.
      return arguments.containsKey("show_info") ? (boolean) arguments.get("show_info") : false;
    }
  }
}

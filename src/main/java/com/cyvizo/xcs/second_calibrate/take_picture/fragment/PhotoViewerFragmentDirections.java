/*
 * Supplies the navigation action from the photo viewer back to the take-picture screen, which
 * carries an action id and no arguments.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

public class PhotoViewerFragmentDirections {
  private PhotoViewerFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionBackToTakePicture() {
    return new ActionOnlyNavDirections(R.id.action_back_to_take_picture);
  }
}

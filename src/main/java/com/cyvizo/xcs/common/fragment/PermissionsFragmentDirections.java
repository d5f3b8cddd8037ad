/*
 * Supplies the navigation action from the permissions screen to the camera screen, which carries
 * no arguments; the private constructor leaves only the static factory.
 */
package com.cyvizo.xcs.common.fragment;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

/**
 * Directions for navigation
 */
public class PermissionsFragmentDirections {
  private PermissionsFragmentDirections() {
  }

  public static NavDirections actionPermissionsToCamera() {
    return new ActionOnlyNavDirections(R.id.action_permissions_to_camera);
  }
}

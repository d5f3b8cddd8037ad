package com.cyvizo.xcs.second_calibrate.video_record.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.cyvizo.xcs.R;

/**
 * Holds the static factories for actions leaving the video viewer. It cannot be instantiated.
 */
public class VideoViewerFragmentDirections {
  private VideoViewerFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionBackToRecord() {
    return new ActionOnlyNavDirections(R.id.action_back_to_record);
  }
}

/*
 * Binds the video-viewer layout, with its blur view, cover images, play icon, status texts and
 * VideoView, to typed fields. inflate creates R.layout.fragment_video_viewer under an optional
 * parent and passes it to bind. bind checks nine children in a fixed order and stops at the first
 * missing one with a NullPointerException that names it. The root ConstraintLayout is exposed both
 * through getRoot and as viewViewerContainer, so both refer to the same view.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

import net.center.blurview.ShapeBlurView;

public final class FragmentVideoViewerBinding implements ViewBinding {
    /**
     * Private root returned by getRoot; bind casts the inflated root to ConstraintLayout before
     * storing it here.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ShapeBlurView blurview;

    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final ImageView ivPlay;

    @NonNull
    public final LinearLayout llCover;

    @NonNull
    public final TextView tvComplete;

    @NonNull
    public final TextView tvLoading;

    @NonNull
    public final TextView tvRetry;

    @NonNull
    public final VideoView videoView;

    /**
     * Typed as plain View, so callers get only View methods on it, and bind accepts any view class
     * under the view_bottom_bg id.
     */
    @NonNull
    public final View viewBottomBg;

    /**
     * Not a child lookup: bind stores the root itself here, so this equals getRoot().
     */
    @NonNull
    public final ConstraintLayout viewViewerContainer;

    private FragmentVideoViewerBinding(@NonNull ConstraintLayout rootView,
            @NonNull ShapeBlurView blurview, @NonNull ImageView ivCover, @NonNull ImageView ivPlay,
            @NonNull LinearLayout llCover, @NonNull TextView tvComplete,
            @NonNull TextView tvLoading, @NonNull TextView tvRetry, @NonNull VideoView videoView,
            @NonNull View viewBottomBg, @NonNull ConstraintLayout viewViewerContainer) {
        this.rootView = rootView;
        this.blurview = blurview;
        this.ivCover = ivCover;
        this.ivPlay = ivPlay;
        this.llCover = llCover;
        this.tvComplete = tvComplete;
        this.tvLoading = tvLoading;
        this.tvRetry = tvRetry;
        this.videoView = videoView;
        this.viewBottomBg = viewBottomBg;
        this.viewViewerContainer = viewViewerContainer;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentVideoViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so the parent only shapes layout params. The manual addView runs
     * only when attachToParent is true, and then parent must not be null.
     */
    @NonNull
    public static FragmentVideoViewerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVideoViewerBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below.
        int id;
        // Lookups run in the order written, so if both iv_play and tv_retry are missing, the
        // message names iv_play and tv_retry is never searched.
        missingId: {
            id = R.id.blurview;
            ShapeBlurView blurview = ViewBindings.findChildViewById(rootView, id);
            if (blurview == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.iv_play;
            ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
            if (ivPlay == null) {
                break missingId;
            }

            id = R.id.ll_cover;
            LinearLayout llCover = ViewBindings.findChildViewById(rootView, id);
            if (llCover == null) {
                break missingId;
            }

            id = R.id.tv_complete;
            TextView tvComplete = ViewBindings.findChildViewById(rootView, id);
            if (tvComplete == null) {
                break missingId;
            }

            id = R.id.tv_loading;
            TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
            if (tvLoading == null) {
                break missingId;
            }

            id = R.id.tv_retry;
            TextView tvRetry = ViewBindings.findChildViewById(rootView, id);
            if (tvRetry == null) {
                break missingId;
            }

            id = R.id.videoView;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            id = R.id.view_bottom_bg;
            View viewBottomBg = ViewBindings.findChildViewById(rootView, id);
            if (viewBottomBg == null) {
                break missingId;
            }

            // The cast comes after all nine lookups. A missing child is therefore reported first,
            // and a root of another type with every child present throws ClassCastException here.
            ConstraintLayout viewViewerContainer = (ConstraintLayout) rootView;

            return new FragmentVideoViewerBinding((ConstraintLayout) rootView, blurview, ivCover,
                    ivPlay, llCover, tvComplete, tvLoading, tvRetry, videoView, viewBottomBg,
                    viewViewerContainer);
        }
        // getResourceName yields the "package:id/name" form, which tells which layout id is
        // absent, e.g. "com.cyvizo.xcs:id/tv_retry".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

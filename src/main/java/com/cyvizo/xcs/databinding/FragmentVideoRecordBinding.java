/*
 * Binds the video-record screen layout to typed view references. inflate builds the tree from
 * R.layout.fragment_video_record and hands it to bind, which looks up each required child by id.
 * bind fails with a NullPointerException naming the first child it cannot find. The root
 * ConstraintLayout serves twice, as the private root returned by getRoot and as the public
 * container field. Every field is set once in the private constructor, so a binding holds the
 * views that existed when bind ran.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;
import com.cyvizo.xcs.camera.ScanBoxView;
import com.cyvizo.xcs.view.CircleProgressButtonView;

public final class FragmentVideoRecordBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot, which the ViewBinding interface requires;
     * typed as ConstraintLayout because bind casts the root to that type.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton backButton;

    @NonNull
    public final CircleProgressButtonView btnRecord;

    /**
     * Same object as rootView, because bind stores the cast root here instead of looking up a
     * child by id.
     */
    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final ScanBoxView scanBoxView;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvTips;

    private FragmentVideoRecordBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton backButton, @NonNull CircleProgressButtonView btnRecord,
            @NonNull ConstraintLayout container, @NonNull PreviewView previewView,
            @NonNull ScanBoxView scanBoxView, @NonNull TextView tvTime, @NonNull TextView tvTips) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.btnRecord = btnRecord;
        this.container = container;
        this.previewView = previewView;
        this.scanBoxView = scanBoxView;
        this.tvTime = tvTime;
        this.tvTips = tvTips;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater has nothing to build the root's XML layout params against, so
     * those params are not applied; use the three-argument form when the container is known.
     */
    @NonNull
    public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is passed to the inflater only so layout params can be built for it. Attaching is
     * then done by hand, so attachToParent true needs a non-null parent or the addView call fails.
     */
    @NonNull
    public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_record, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVideoRecordBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below.
        int id;
        missingId: {
            id = R.id.back_button;
            ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.btn_record;
            CircleProgressButtonView btnRecord = ViewBindings.findChildViewById(rootView, id);
            if (btnRecord == null) {
                break missingId;
            }

            // The root is cast here, after the first two lookups. A root that is not a
            // ConstraintLayout but does have back_button and btn_record throws ClassCastException
            // at this line, not the missing-view error.
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.scan_box_view;
            ScanBoxView scanBoxView = ViewBindings.findChildViewById(rootView, id);
            if (scanBoxView == null) {
                break missingId;
            }

            id = R.id.tv_time;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            id = R.id.tv_tips;
            TextView tvTips = ViewBindings.findChildViewById(rootView, id);
            if (tvTips == null) {
                break missingId;
            }

            // Cast again for the rootView parameter, so rootView and container refer to one view.
            return new FragmentVideoRecordBinding((ConstraintLayout) rootView, backButton,
                    btnRecord, container, previewView, scanBoxView, tvTime, tvTips);
        }
        // id still holds the last id tried, which is the missing one. For example, a missing
        // back_button gives "Missing required view with ID: com.cyvizo.xcs:id/back_button".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

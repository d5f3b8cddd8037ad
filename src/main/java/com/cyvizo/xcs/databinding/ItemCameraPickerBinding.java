/*
 * Binds a picker list item, a CardView holding an image and a caption, to typed fields. inflate
 * builds R.layout.item_camera_picker, and bind looks up iv_camera and then tv_camera. bind throws
 * a NullPointerException naming the first missing one, then casts the root to CardView for
 * getRoot.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class ItemCameraPickerBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageView ivCamera;

    @NonNull
    public final TextView tvCamera;

    private ItemCameraPickerBinding(@NonNull CardView rootView, @NonNull ImageView ivCamera,
            @NonNull TextView tvCamera) {
        this.rootView = rootView;
        this.ivCamera = ivCamera;
        this.tvCamera = tvCamera;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCameraPickerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against the optional parent without attaching, then adds the card by hand only if
     * attachToParent is true; a null parent is fine only when that flag is false.
     */
    @NonNull
    public static ItemCameraPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_camera_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCameraPickerBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below.
        int id;
        // iv_camera is tried first, so a card missing both children reports iv_camera.
        missingId: {
            id = R.id.iv_camera;
            ImageView ivCamera = ViewBindings.findChildViewById(rootView, id);
            if (ivCamera == null) {
                break missingId;
            }

            id = R.id.tv_camera;
            TextView tvCamera = ViewBindings.findChildViewById(rootView, id);
            if (tvCamera == null) {
                break missingId;
            }

            // A root that is not a CardView fails this cast with ClassCastException even when both
            // children are found.
            return new ItemCameraPickerBinding((CardView) rootView, ivCamera, tvCamera);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the image picker item card to its single ImageView. inflate builds
 * R.layout.item_image_picker and may add it to a parent; bind finds iv_image below the root and
 * casts the root to CardView.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class ItemImagePickerBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageView ivImage;

    private ItemImagePickerBinding(@NonNull CardView rootView, @NonNull ImageView ivImage) {
        this.rootView = rootView;
        this.ivImage = ivImage;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Layout params come from the given parent, but the card joins it only through the explicit
     * addView, and only when attachToParent is true.
     */
    @NonNull
    public static ItemImagePickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_image_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemImagePickerBinding bind(@NonNull View rootView) {
        // With a single lookup, a failure throws right away and no labelled block is needed to
        // carry id to a shared error path.
        int id = R.id.iv_image;
        ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
        if (ivImage == null) {
            // The message carries the full resource name, e.g. "com.cyvizo.xcs:id/iv_image".
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Cast runs only after iv_image is found, so a wrong root type surfaces as
        // ClassCastException here.
        return new ItemImagePickerBinding((CardView) rootView, ivImage);
    }
}

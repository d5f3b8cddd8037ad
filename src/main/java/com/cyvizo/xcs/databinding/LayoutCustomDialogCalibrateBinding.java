/*
 * Binds the calibration dialog layout, a LinearLayout holding one content TextView, to a typed
 * field. inflate builds R.layout.layout_custom_dialog_calibrate, and bind requires tv_content
 * below the root. If tv_content is absent, bind throws a NullPointerException carrying its
 * resource name, e.g. com.cyvizo.xcs:id/tv_content.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class LayoutCustomDialogCalibrateBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvContent;

    private LayoutCustomDialogCalibrateBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvContent) {
        this.rootView = rootView;
        this.tvContent = tvContent;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutCustomDialogCalibrateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Same contract as the other bindings: inflate against parent without attaching, then addView
     * only when attachToParent is true, which needs a non-null parent.
     */
    @NonNull
    public static LayoutCustomDialogCalibrateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_custom_dialog_calibrate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutCustomDialogCalibrateBinding bind(@NonNull View rootView) {
        int id = R.id.tv_content;
        TextView tvContent = ViewBindings.findChildViewById(rootView, id);
        if (tvContent == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root must be a LinearLayout; any other root type fails this cast after tv_content
        // has been found.
        return new LayoutCustomDialogCalibrateBinding((LinearLayout) rootView, tvContent);
    }
}

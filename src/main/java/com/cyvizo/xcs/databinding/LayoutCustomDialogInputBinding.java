/*
 * Binds the input dialog layout to typed fields: an EditText plus title, cancel and confirm texts
 * inside a LinearLayout. inflate builds R.layout.layout_custom_dialog_input, and bind checks four
 * ids one after another. Each check throws at once with the missing id's resource name. Only when
 * all four are found is the root cast and the binding built.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class LayoutCustomDialogInputBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText edContent;

    @NonNull
    public final TextView tvCancel;

    @NonNull
    public final TextView tvConfirm;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private because bind is the only path that guarantees every argument was found below the
     * root.
     */
    private LayoutCustomDialogInputBinding(@NonNull LinearLayout rootView,
            @NonNull EditText edContent, @NonNull TextView tvCancel, @NonNull TextView tvConfirm,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.edContent = edContent;
        this.tvCancel = tvCancel;
        this.tvConfirm = tvConfirm;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutCustomDialogInputBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with the parent only for layout params and adds the root manually when
     * attachToParent is true; a null parent must come with false.
     */
    @NonNull
    public static LayoutCustomDialogInputBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_custom_dialog_input, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutCustomDialogInputBinding bind(@NonNull View rootView) {
        // Order decides the message. ed_content is tried first and tv_title last, so if ed_content
        // and tv_title are both absent, the error names ed_content.
        int id = R.id.ed_content;
        EditText edContent = ViewBindings.findChildViewById(rootView, id);
        if (edContent == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // id is reassigned before each lookup, so each throw reports the id just tried, e.g.
        // com.cyvizo.xcs:id/tv_cancel when only that view is missing.
        id = R.id.tv_cancel;
        TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
        if (tvCancel == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        id = R.id.tv_confirm;
        TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
        if (tvConfirm == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        id = R.id.tv_title;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The LinearLayout cast happens only after all four lookups succeed, so a missing child is
        // reported before a wrong root type.
        return new LayoutCustomDialogInputBinding((LinearLayout) rootView, edContent, tvCancel,
                tvConfirm, tvTitle);
    }
}

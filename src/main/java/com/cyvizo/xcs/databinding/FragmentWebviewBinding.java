/*
 * Binds the web-page screen layout to typed fields: its WebView, two header variants, navigation
 * icons, progress bar, reload panel and a FrameLayout with the id video_root. inflate builds
 * R.layout.fragment_webview, and bind resolves fifteen children by id before calling the private
 * constructor. Lookup stops at the first absent id and throws a NullPointerException whose message
 * carries that id's resource name, so no partly filled binding is ever returned. The root must be
 * a ConstraintLayout, because bind casts it when it creates the binding.
 */
package com.cyvizo.xcs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvizo.xcs.R;

public final class FragmentWebviewBinding implements ViewBinding {
    /**
     * Private root handed out by getRoot; every public field below is a view found beneath it.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView closeIv;

    /**
     * header, header1 and header2 are each looked up on their own. bind only checks that every id
     * exists somewhere below the root, not how the three are nested.
     */
    @NonNull
    public final FrameLayout header;

    @NonNull
    public final ConstraintLayout header1;

    @NonNull
    public final ConstraintLayout header2;

    @NonNull
    public final ImageView header2BackBtn;

    @NonNull
    public final TextView header2TitleTv;

    @NonNull
    public final ImageView ivLeft;

    @NonNull
    public final ImageView ivRight;

    @NonNull
    public final ImageView moreIv;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final LinearLayout reloadContainer;

    @NonNull
    public final TextView tvNetworkErrorRetry;

    @NonNull
    public final TextView tvReload;

    @NonNull
    public final FrameLayout videoRoot;

    /**
     * The last id bind tries, so a layout missing only webView passes fourteen lookups before
     * failing.
     */
    @NonNull
    public final WebView webView;

    private FragmentWebviewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView closeIv,
            @NonNull FrameLayout header, @NonNull ConstraintLayout header1,
            @NonNull ConstraintLayout header2, @NonNull ImageView header2BackBtn,
            @NonNull TextView header2TitleTv, @NonNull ImageView ivLeft,
            @NonNull ImageView ivRight, @NonNull ImageView moreIv,
            @NonNull ProgressBar progressBar, @NonNull LinearLayout reloadContainer,
            @NonNull TextView tvNetworkErrorRetry, @NonNull TextView tvReload,
            @NonNull FrameLayout videoRoot, @NonNull WebView webView) {
        this.rootView = rootView;
        this.closeIv = closeIv;
        this.header = header;
        this.header1 = header1;
        this.header2 = header2;
        this.header2BackBtn = header2BackBtn;
        this.header2TitleTv = header2TitleTv;
        this.ivLeft = ivLeft;
        this.ivRight = ivRight;
        this.moreIv = moreIv;
        this.progressBar = progressBar;
        this.reloadContainer = reloadContainer;
        this.tvNetworkErrorRetry = tvNetworkErrorRetry;
        this.tvReload = tvReload;
        this.videoRoot = videoRoot;
        this.webView = webView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent goes to the inflater only for layout params, with attaching turned off. The root
     * is added by hand afterward when attachToParent is true, which then needs a non-null parent.
     */
    @NonNull
    public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentWebviewBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below.
        int id;
        // Ids are tried in the order listed. For example, a layout missing both header2 and
        // webView reports header2, and webView is never searched.
        missingId: {
            id = R.id.closeIv;
            ImageView closeIv = ViewBindings.findChildViewById(rootView, id);
            if (closeIv == null) {
                break missingId;
            }

            id = R.id.header;
            FrameLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.header1;
            ConstraintLayout header1 = ViewBindings.findChildViewById(rootView, id);
            if (header1 == null) {
                break missingId;
            }

            id = R.id.header2;
            ConstraintLayout header2 = ViewBindings.findChildViewById(rootView, id);
            if (header2 == null) {
                break missingId;
            }

            id = R.id.header2_back_btn;
            ImageView header2BackBtn = ViewBindings.findChildViewById(rootView, id);
            if (header2BackBtn == null) {
                break missingId;
            }

            id = R.id.header2_title_tv;
            TextView header2TitleTv = ViewBindings.findChildViewById(rootView, id);
            if (header2TitleTv == null) {
                break missingId;
            }

            id = R.id.iv_left;
            ImageView ivLeft = ViewBindings.findChildViewById(rootView, id);
            if (ivLeft == null) {
                break missingId;
            }

            id = R.id.iv_right;
            ImageView ivRight = ViewBindings.findChildViewById(rootView, id);
            if (ivRight == null) {
                break missingId;
            }

            id = R.id.moreIv;
            ImageView moreIv = ViewBindings.findChildViewById(rootView, id);
            if (moreIv == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.reload_container;
            LinearLayout reloadContainer = ViewBindings.findChildViewById(rootView, id);
            if (reloadContainer == null) {
                break missingId;
            }

            id = R.id.tv_network_error_retry;
            TextView tvNetworkErrorRetry = ViewBindings.findChildViewById(rootView, id);
            if (tvNetworkErrorRetry == null) {
                break missingId;
            }

            id = R.id.tv_reload;
            TextView tvReload = ViewBindings.findChildViewById(rootView, id);
            if (tvReload == null) {
                break missingId;
            }

            id = R.id.video_root;
            FrameLayout videoRoot = ViewBindings.findChildViewById(rootView, id);
            if (videoRoot == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // rootView is cast only here, so a non-ConstraintLayout root with all fifteen children
            // throws ClassCastException instead of the missing-view error.
            return new FragmentWebviewBinding((ConstraintLayout) rootView, closeIv, header,
                    header1, header2, header2BackBtn, header2TitleTv, ivLeft, ivRight, moreIv,
                    progressBar, reloadContainer, tvNetworkErrorRetry, tvReload, videoRoot, webView);
        }
        // Reached only through a break, when id still holds the id whose lookup returned null. The
        // name comes back in package:id/name form, e.g. com.cyvizo.xcs:id/webView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

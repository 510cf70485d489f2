/*
 * Loads a server image URL into this view through Glide. The URL is resolved with
 * LiveImageUrlResolver first, and avatar_1 shows while the image loads or when there is no URL.
 */
package com.aliyun.aliinteraction.uikit.uibase.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.aliyun.aliinteraction.uikit.R;
import com.aliyun.aliinteraction.uikit.uibase.util.LiveImageUrlResolver;
import com.bumptech.glide.Glide;

/**
 * An image loaded from a URL, the default avatar until it arrives.
 */
public class NetworkImageView extends AppCompatImageView {

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        String resolved = LiveImageUrlResolver.resolve(url);
        if (TextUtils.isEmpty(resolved)) {
            // Clearing first cancels any earlier load on this view, so that load cannot replace
            // the fallback avatar when it finishes later.
            Glide.with(getContext().getApplicationContext()).clear(this);
            setImageResource(R.drawable.avatar_1);
            return;
        }
        Glide.with(getContext().getApplicationContext()).load(resolved).placeholder(R.drawable.avatar_1).into(this);
    }
}

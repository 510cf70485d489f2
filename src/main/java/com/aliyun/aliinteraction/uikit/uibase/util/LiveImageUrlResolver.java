package com.aliyun.aliinteraction.uikit.uibase.util;

import android.text.TextUtils;

public class LiveImageUrlResolver {

    /**
     * The URL to load for an image URL from the server: null for none, a scheme-relative
     * "//host/x" as https, anything else trimmed.
     */
    public static String resolve(String url) {
        if (url == null || TextUtils.isEmpty(url.trim())) {
            return null;
        }
        String value = url.trim();
        return value.startsWith("//") ? "https:" + value : value;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}

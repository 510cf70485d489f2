package com.aliyun.aliinteraction.uikit.uibase.util;

import android.content.res.Resources;
import android.view.View;
import android.view.Window;

/**
 * Sizes from the system display; needs no Context.
 */
public class AppUtil {

    public static int dp(float value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Lets a shown bottom sheet reach the screen's bottom edge, over a navigation bar of navColor.
     */
    public static void removeBottomSafeArea(Window window, int navColor) {
        if (window == null) {
            return;
        }
        window.setNavigationBarColor(navColor);
        View content = window.findViewById(android.R.id.content);
        if (content != null) {
            content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), 0);
        }
    }
}

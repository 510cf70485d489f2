package com.aliyun.aliinteraction.uikit.uibase.util;

import android.content.Context;
import android.view.View;

public class ExStatusBarUtils {

    /**
     * Moves a view's content below the status bar that an immersive page draws under.
     */
    public static void adjustTopPaddingForImmersive(View view) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + getStatusBarHeight(view.getContext()),
                view.getPaddingRight(), view.getPaddingBottom());
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}

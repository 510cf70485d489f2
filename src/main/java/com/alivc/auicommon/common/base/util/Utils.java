package com.alivc.auicommon.common.base.util;

import android.app.Activity;

public class Utils {

    /**
     * True for a null, finishing or destroyed activity.
     */
    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}

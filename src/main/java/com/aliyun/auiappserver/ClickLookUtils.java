package com.aliyun.auiappserver;

import android.os.SystemClock;

public class ClickLookUtils {

    private static final long MIN_INTERVAL_MS = 500L;
    private static long lastClickAt;

    /**
     * True when a click may act: at least 500 ms after the last click that could.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickAt != 0 && now - lastClickAt < MIN_INTERVAL_MS) {
            return false;
        }
        lastClickAt = now;
        return true;
    }
}

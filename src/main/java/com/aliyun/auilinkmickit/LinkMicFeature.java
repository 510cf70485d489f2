/*
 * Exposes a fixed switch for the link-mic feature; isEnabled always returns true.
 */
package com.aliyun.auilinkmickit;

public final class LinkMicFeature {

    private static final boolean ENABLED = true;

    private LinkMicFeature() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}

/*
 * Stateless checks for whether a remote stream should be bound to a view, and whether that view
 * has a surface and a size.
 */
package com.aliyun.auilinkmickit;

final class RemoteStreamBindingPolicy {

    private RemoteStreamBindingPolicy() {
    }

    static boolean shouldSchedule(boolean surfaceAvailable,
                                  boolean alreadyBound,
                                  String target,
                                  String desiredTarget,
                                  String boundTarget,
                                  boolean pendingBind) {
        // Every condition must hold: there is a surface, nothing is bound yet, both targets are
        // set, no target is recorded as bound, and no bind is pending. Once bound, or once a bind
        // is pending, this returns false.
        return surfaceAvailable
                && !alreadyBound
                && !isEmpty(target)
                && !isEmpty(desiredTarget)
                && isEmpty(boundTarget)
                && !pendingBind;
    }

    /**
     * A null value and a zero-length value are treated the same.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    static boolean isViewReady(boolean surfaceAvailable, int width, int height) {
        return surfaceAvailable && width > 0 && height > 0;
    }
}

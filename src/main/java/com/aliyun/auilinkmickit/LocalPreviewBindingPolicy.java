/*
 * Stateless checks for a local preview view, built only from the flags and sizes the caller passes
 * in.
 */
package com.aliyun.auilinkmickit;

final class LocalPreviewBindingPolicy {

    private LocalPreviewBindingPolicy() {
    }

    /**
     * Before layout the width or height is still zero, so this returns false even when the surface
     * exists.
     */
    static boolean isViewReady(boolean surfaceAvailable, int width, int height) {
        return surfaceAvailable && width > 0 && height > 0;
    }

    static boolean shouldPreserveDuringSnapshotGap(boolean bound,
                                                   boolean hasLastSnapshot,
                                                   boolean inSnapshotGap) {
        // The preview is kept only while it is unbound, an earlier snapshot exists, and the caller
        // reports a snapshot gap.
        return !bound && hasLastSnapshot && inSnapshotGap;
    }

    static boolean shouldSchedule(boolean surfaceAvailable,
                                  boolean hasTarget,
                                  boolean attachScheduled,
                                  boolean reusedPusherAttachPosted) {
        // Returns false if an attach is already scheduled or posted, so at most one attach is
        // queued.
        return surfaceAvailable && hasTarget && !attachScheduled && !reusedPusherAttachPosted;
    }
}

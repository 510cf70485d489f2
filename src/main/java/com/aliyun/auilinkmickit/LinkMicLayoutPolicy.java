/*
 * Decides whether the link-mic stage is drawn: only when the feature and scene both allow it, and
 * either the meeting is enabled or a guest is still connected.
 */
package com.aliyun.auilinkmickit;

final class LinkMicLayoutPolicy {

    private LinkMicLayoutPolicy() {
    }

    static boolean shouldRenderStage(boolean featureEnabled,
                                     boolean sceneEligible,
                                     boolean meetingEnabled,
                                     boolean hasConnectedGuest) {
        return featureEnabled && sceneEligible && (meetingEnabled || hasConnectedGuest);
    }
}

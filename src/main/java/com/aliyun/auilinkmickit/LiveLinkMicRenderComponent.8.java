package com.aliyun.auilinkmickit;

import android.text.TextUtils;
import android.widget.FrameLayout;

import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.auiappserver.model.LinkMicApplicationModel;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {
    private final Component component = new Component();
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();
    private final List<LinkMicItemModel> members = new ArrayList<>();
    private final Map<String, Integer> speakingVersions = new HashMap<>();
    private final Map<String, SeatBinding> seatBindings = new HashMap<>();
    private final Set<String> speakingUserIds = new HashSet<>();
    private LiveLinkMicPushManager pushManager;
    private LiveLinkMicPushManager.Callback pushCallback;
    private SimpleOnMessageListener messageListener;
    private MeetingInfo currentMeetingInfo;
    private FrameLayout boundLocalPreviewContainer;
    private LocalPreviewBindTask localPreviewBindTask;
    private Runnable pendingActivityFinish;
    private String anchorId;
    private String pendingRequestId;
    private String departureRequestId;
    private String queuedNetworkState;
    private Boolean queuedMicOpened;
    private Boolean queuedCameraOpened;
    private String mixSignature = "";
    private String structureSignature = "";
    private boolean localSpeaking;
    private boolean networkUpdateInFlight;
    private boolean localServerConfirmed;
    private boolean heartbeatInFlight;
    private int heartbeatFailureCount;
    private boolean destroyed;
    private boolean departureApplication;
    private boolean departureFailed;
    private int departureRetryIndex;
    private boolean lifecycleDepartureRequested;
    private boolean localConfirmInFlight;
    private boolean localFirstFrameObserved;
    private boolean localMediaMutationInFlight;
    private boolean localPlaybackSwitchedToRtc;
    private boolean localPreviewStarted;
    private boolean localPushStarting;
    private int localTransportRecoveryCount;
    private boolean localTransportRecoveryScheduled;
    private boolean localTransportStarted;
    private long suppressPushStoppedUntilMs;
    private boolean tearingDownLocalPush;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            component.fetchMeetingInfo(false);
        }
    };

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            component.sendMemberHeartbeat();
        }
    };

    private final Runnable departureRetryRunnable = new Runnable() {
        @Override
        public void run() {
            component.sendLocalDeparture();
        }
    };

    private final Runnable activityDepartureTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            component.completePendingActivityFinish();
        }
    };

    private final FrameLayout stage;
    private final FrameLayout localPreviewContainer;
    private final LinkMicManageController linkMicManageController;
    private final LinkMicInviteAudienceController inviteAudienceController;

    private class Component extends BaseComponent {

        private void stopLocalPushTransport() {
            removeCallbacks(connectTimeoutRunnable);
            removeCallbacks(reconnectTimeoutRunnable);
            removeCallbacks(heartbeatRunnable);
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            tearingDownLocalPush = true;
            // The flag and this deadline are both set before stopPublish, so a stop notification
            // raised during or up to 1500 ms after this call can be told apart from an unrequested
            // stop.
            suppressPushStoppedUntilMs = System.currentTimeMillis() + 1500L;
            // Any failure from stopPublish is swallowed so the view and state reset below always
            // runs.
            try {
                pushManager.stopPublish();
            } catch (Exception ignored) {
            }
            tearingDownLocalPush = false;
            restoreLinkMicSpeakerRoute();
            detachFromParent(localPreviewContainer);
            localPreviewContainer.removeAllViews();
            // Only clear the binding if it points at this container; a binding to another
            // container is kept.
            if (boundLocalPreviewContainer == localPreviewContainer) {
                boundLocalPreviewContainer = null;
            }
            localPushStarting = false;
            localTransportStarted = false;
            localPreviewStarted = false;
            localFirstFrameObserved = false;
            localConfirmInFlight = false;
            networkUpdateInFlight = false;
            heartbeatInFlight = false;
            localMediaMutationInFlight = false;
            // Queued media and network updates are dropped, not replayed, once the transport is
            // gone.
            queuedNetworkState = null;
            queuedMicOpened = null;
            queuedCameraOpened = null;
            localSpeaking = false;
            speakingUserIds.remove(getUserId());
        }

        private void finishLocalSession(boolean kicked, boolean rejoin) {
            // Captured first, because stopLocalPushTransport, the END transition and the resets
            // below clear what it depends on.
            final boolean rejectedIntent = departureApplication || connectionState.isApplying();
            removeCallbacks(departureRetryRunnable);
            removeCallbacks(localTransportRecoveryRunnable);
            localTransportRecoveryScheduled = false;
            stopLocalPushTransport();
            connectionState.transition(LinkMicConnectionStateMachine.Event.END);
            localServerConfirmed = false;
            heartbeatFailureCount = 0;
            localTransportRecoveryCount = 0;
            pendingRequestId = null;
            departureRequestId = null;
            departureApplication = false;
            departureFailed = false;
            departureRetryIndex = 0;
            final LinkMicItemModel local = findLocalMember();
            if (local != null) {
                members.remove(local);
            }
            // Empty signatures cannot match any earlier layout, so the next render starts from
            // scratch.
            structureSignature = "";
            mixSignature = "";
            renderMembers();
            notifyLocalRtcSessionEnded();
            // Priority: a rejected application wins over a kick, a kick over a rejoin failure, and
            // anything else counts as a plain leave.
            postEvent(rejectedIntent
                    ? "RejectJoinLinMicWhenAnchorAgree"
                    : (kicked ? "KickLinkMic" : (rejoin ? "GetMembersFailWhenAnchorAgree" : "LeaveLinkMic")));
            // Runs last, so a deferred activity finish happens only after the local session has
            // fully ended.
            completePendingActivityFinish();
        }

        private void notifyLocalRtcSessionStarted() {
            // Guarded by the flag so the start events fire once per session, paired with a single
            // ended event.
            if (localPlaybackSwitchedToRtc) {
                return;
            }
            localPlaybackSwitchedToRtc = true;
            postEvent("JoinLinMic");
            postEvent("LinkMicLocalSessionStarted", getUserId());
        }

        private void notifyLocalRtcSessionEnded() {
            if (!localPlaybackSwitchedToRtc) {
                return;
            }
            localPlaybackSwitchedToRtc = false;
            postEvent("LinkMicLocalSessionEnded", getUserId());
        }

        private void stopLocalPushAndReset(boolean kicked, boolean rejoin) {
            // Stored here because finishLocalSession reads departureApplication to pick the
            // rejection event.
            departureApplication = connectionState.isApplying();
            finishLocalSession(kicked, rejoin);
        }

        /**
         * Returns true when the finish has been taken over and will run later. The caller must
         * then not finish on its own. Returns false when the caller should finish now.
         */
        private boolean requestActivityFinish(Runnable finishAction) {
            if (finishAction == null
                    || destroyed
                    || isOwner()
                    || !supportLinkMic()
                    || pushManager == null) {
                return false;
            }
            // A second request while one is pending keeps the first action; the new one is
            // ignored.
            if (pendingActivityFinish != null) {
                return true;
            }

            final LinkMicItemModel local = findLocalMember();
            final LinkMicApplicationModel own = findOwnApplication(currentMeetingInfo);
            // Request id lookup order: departure id, pending id, local member, own application.
            String requestId = !TextUtils.isEmpty(departureRequestId) ? departureRequestId : pendingRequestId;
            if (TextUtils.isEmpty(requestId) && local != null) {
                requestId = local.requestId;
            }
            if (TextUtils.isEmpty(requestId) && own != null) {
                requestId = own.requestId;
            }
            final boolean waitingForDeparture = connectionState.isApplying()
                    || connectionState.hasActivePush()
                    || connectionState.isLeaving();
            if (!waitingForDeparture || TextUtils.isEmpty(requestId)) {
                return false;
            }

            if (TextUtils.isEmpty(pendingRequestId)) {
                pendingRequestId = requestId;
            }
            pendingActivityFinish = finishAction;
            removeCallbacks(activityDepartureTimeoutRunnable);
            // The 4500 ms timeout makes the finish happen even if the departure never completes.
            postDelayed(activityDepartureTimeoutRunnable, 4500L);
            // Avoids starting a second leave while one is already in progress.
            if (!connectionState.isLeaving()) {
                leaveOwnLinkMic(false);
            }
            return true;
        }

        private void completePendingActivityFinish() {
            removeCallbacks(activityDepartureTimeoutRunnable);
            final Runnable finishAction = pendingActivityFinish;
            // Cleared before posting so a repeated call cannot schedule the same action twice.
            // Posting defers it past the current call.
            pendingActivityFinish = null;
            if (finishAction != null) {
                post(finishAction);
            }
        }

        private void requestLifecycleDeparture() {
            // The departure is sent at most once, since both activity finish and destroy call
            // this.
            if (lifecycleDepartureRequested
                    || isOwner()
                    || !supportLinkMic()
                    || TextUtils.isEmpty(getLiveId())) {
                return;
            }
            final LinkMicItemModel local = findLocalMember();
            final LinkMicApplicationModel own = findOwnApplication(currentMeetingInfo);
            String requestId = !TextUtils.isEmpty(departureRequestId) ? departureRequestId : pendingRequestId;
            final boolean applying = departureApplication || connectionState.isApplying();
            boolean rejectIntent = false;
            // rejectIntent ends false when the id comes from the local member, true when it comes
            // from the own application, and otherwise follows whether an application was in
            // progress.
            if (TextUtils.isEmpty(requestId) && local != null) {
                requestId = local.requestId;
            } else {
                rejectIntent = applying;
            }
            if (TextUtils.isEmpty(requestId) && own != null) {
                requestId = own.requestId;
                rejectIntent = true;
            }
            if (TextUtils.isEmpty(requestId)) {
                return;
            }
            lifecycleDepartureRequested = true;
            DepartureCoordinator.request(
                    getLiveId(),
                    anchorId,
                    requestId,
                    rejectIntent,
                    getMessageService(),
                    null
            );
        }

        @Override
        public void onEvent(String event, Object... args) {
			switch (event) {
                case "ApplyJoinLinMic":
                    // Mic defaults to on when no argument is given. Camera defaults to on when
                    // fewer than two are given. Any non-Boolean value counts as off.
                    final boolean mic = args == null || args.length == 0 || Boolean.TRUE.equals(args[0]);
                    final boolean camera = args == null || args.length < 2 || Boolean.TRUE.equals(args[1]);
                    applyForLinkMic(mic, camera);
                    break;
                case "CancelApplyJoinLinMic":
                    cancelApplication();
                    break;
                case "LinkMicSelfMicChanged":
                    if (args != null && args.length > 0) {
                        updateOwnMedia(Boolean.TRUE.equals(args[0]), null, true);
                    }
                    break;
                case "LinkMicSelfCameraChanged":
                    if (args != null && args.length > 0) {
                        updateOwnMedia(null, Boolean.TRUE.equals(args[0]), true);
                    }
                    break;
                case "LinkMicInvitationResponse":
                    if (args != null && args.length >= 2) {
                        respondToInvitation(String.valueOf(args[0]), Boolean.TRUE.equals(args[1]));
                    }
                    break;
                case "LinkMicManageClick":
                    if (isOwner()) {
                        linkMicManageController.show();
                    }
                    break;
                case "KickLinkMic":
                    if (!isOwner()) {
                        leaveOwnLinkMic(true);
                    }
                    break;
                case "LeaveLinkMic":
                    leaveOwnLinkMic(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onActivityFinish() {
            super.onActivityFinish();
            if (!supportLinkMic() || pushManager == null) {
                return;
            }
            // Only a non-owner stops its own push here. The owner's transport is left to cleanup
            // and the push manager.
            if (!isOwner()) {
                requestLifecycleDeparture();
                stopLocalPushTransport();
            }
            cleanup();
        }

        @Override
        public void onActivityDestroy() {
            super.onActivityDestroy();
            requestLifecycleDeparture();
            cleanup();
        }

        private void cleanup() {
            // Idempotent: activity finish and destroy may both reach here.
            if (destroyed) {
                return;
            }
            // Set first; requestActivityFinish refuses new deferrals from this point on.
            destroyed = true;
            removeCallbacks(connectTimeoutRunnable);
            removeCallbacks(reconnectTimeoutRunnable);
            removeCallbacks(refreshRunnable);
            removeCallbacks(heartbeatRunnable);
            removeCallbacks(departureRetryRunnable);
            removeCallbacks(mixRetryRunnable);
            removeCallbacks(localTransportRecoveryRunnable);
            removeCallbacks(activityDepartureTimeoutRunnable);
            // A pending finish action is dropped without being run.
            pendingActivityFinish = null;
            localTransportRecoveryScheduled = false;
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            if (pushManager != null && pushCallback != null) {
                pushManager.removeCallback(pushCallback);
            }
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
            }
            stopAllRemotePlayers();
            inviteAudienceController.destroy();
            clearInviteSeatOverlay();
            stage.removeAllViews();
            seatBindings.clear();
            speakingUserIds.clear();
            speakingVersions.clear();
            connectionState.transition(LinkMicConnectionStateMachine.Event.END);
        }
    }

}

package com.aliyun.auilinkmickit;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alivc.auicommon.common.base.log.Logger;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LinkMicMemberRequest;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auipusher.config.LiveEvent;

/**
 * Link-mic state for the local member. Every server callback is posted back onto this view's queue
 * before it reads or writes these plain fields.
 */
public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {

    private static final String TAG = LiveLinkMicRenderComponent.class.getSimpleName();

    private final LiveLinkMicRenderComponent.Component component = new LiveLinkMicRenderComponent.Component();
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();

    /**
     * A single Runnable instance lets removeCallbacks cancel any pending heartbeat.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            component.sendMemberHeartbeat();
        }
    };

    private String pendingRequestId;
    private long meetingRevision = -1L;
    private boolean localPushStarting;
    private boolean localMediaMutationInFlight;
    private boolean localConfirmInFlight;
    private boolean networkUpdateInFlight;
    private boolean heartbeatInFlight;
    private int heartbeatFailureCount;
    private boolean tearingDownLocalPush;
    private long suppressPushStoppedUntilMs;
    private String queuedNetworkState;
    private Boolean queuedMicOpened;
    private Boolean queuedCameraOpened;
    /**
     * Starts true, so a preview stop is restarted unless the camera was explicitly turned off.
     */
    private boolean desiredCameraOpened = true;
    private boolean localFirstFrameObserved;
    private boolean localServerConfirmed;
    private boolean localPreviewStarted;
    private boolean destroyed;

    private class Component extends BaseComponent {

        private void handleLocalPushEvent(LiveEvent liveEvent) {
            if (liveEvent == LiveEvent.PREVIEW_STARTED) {
                localPreviewStarted = true;
            } else if (liveEvent == LiveEvent.PREVIEW_STOPPED) {
                localPreviewStarted = false;
                if (!tearingDownLocalPush
                        && !isOwner()
                        && connectionState.hasActivePush()
                        && desiredCameraOpened) {
                    // The preview restart is posted so it runs after the current event dispatch
                    // returns, not inside it. It only happens for a non-owner with an active push
                    // who still wants the camera on.
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            ensureLocalPreviewStarted();
                        }
                    });
                }
            }
            // This guard sits after the preview bookkeeping, so localPreviewStarted stays accurate
            // even for the owner, after destroy, or with no active push. The null check must come
            // before the switch, because switching on a null enum throws.
            if (destroyed || isOwner() || liveEvent == null || !connectionState.hasActivePush()) {
                return;
            }
            switch (liveEvent) {
                case FIRST_FRAME_PUSHED:
                    localFirstFrameObserved = true;
                    // The first frame of a new push triggers the server confirmation. If the
                    // server already confirmed, as when the push restarts mid-session, the
                    // connection is marked recovered directly.
                    if (!localServerConfirmed) {
                        confirmLocalLinkMic();
                    } else {
                        markLocalTransportRecovered();
                        connectionState.transition(LinkMicConnectionStateMachine.Event.FIRST_FRAME_CONFIRMED);
                        localPushStarting = false;
                        LiveLinkMicRenderComponent.this.removeCallbacks(connectTimeoutRunnable);
                        LiveLinkMicRenderComponent.this.removeCallbacks(reconnectTimeoutRunnable);
                        updateOwnNetworkState("NORMAL");
                        notifyLocalRtcSessionStarted();
                    }
                    break;
                case NETWORK_POOR:
                    connectionState.transition(LinkMicConnectionStateMachine.Event.NETWORK_BECAME_POOR);
                    updateOwnNetworkState("POOR");
                    break;
                case NETWORK_RECOVERY:
                case RECONNECT_SUCCESS:
                    LiveLinkMicRenderComponent.this.removeCallbacks(reconnectTimeoutRunnable);
                    if (localFirstFrameObserved && localServerConfirmed) {
                        markLocalTransportRecovered();
                        connectionState.transition(LinkMicConnectionStateMachine.Event.NETWORK_RECOVERED);
                        updateOwnNetworkState("NORMAL");
                    } else {
                        // Recovery before both first frame and confirmation is not a real
                        // recovery, so the state is forced back to CONNECTING instead of taking a
                        // transition.
                        connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                        postEvent("LinkMicConnecting");
                        updateOwnNetworkState("CONNECTING");
                    }
                    break;
                case CONNECTION_LOST:
                case RECONNECT_START:
                    connectionState.transition(LinkMicConnectionStateMachine.Event.RECONNECT_STARTED);
                    updateOwnNetworkState("RECONNECTING");
                    LiveLinkMicRenderComponent.this.removeCallbacks(reconnectTimeoutRunnable);
                    // Each reconnect start re-arms a single 20 second timeout. Repeated starts
                    // push the deadline back instead of stacking timers.
                    LiveLinkMicRenderComponent.this.postDelayed(reconnectTimeoutRunnable, 20000L);
                    break;
                case CONNECTION_FAIL:
                case RECONNECT_FAIL:
                    if (!tearingDownLocalPush) {
                        scheduleLocalTransportRecovery("RTC connection failed");
                    }
                    break;
                case PUSH_STOPPED:
                    // PUSH_STOPPED is expected during our own teardown and until the
                    // suppressPushStoppedUntilMs wall-clock deadline. At its default of 0 it never
                    // suppresses.
                    if (!tearingDownLocalPush && System.currentTimeMillis() >= suppressPushStoppedUntilMs) {
                        scheduleLocalTransportRecovery("RTC push stopped unexpectedly");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Asks the server to confirm the local member once its first frame is pushed. Only one
         * confirmation runs at a time, and it needs a pending request id.
         */
        private void confirmLocalLinkMic() {
            if (localConfirmInFlight || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            // 传输确认必须绑定本地申请，避免被其他成员回调影响。
            final String requestId = pendingRequestId;
            localConfirmInFlight = true;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            AppServerApi.instance().confirmLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is ignored if the local request changed, the push ended,
                            // or no first frame has been seen since the request was sent.
                            // Confirmation is applied only when both the server and the media path
                            // agree.
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()
                                    || !localFirstFrameObserved) {
                                return;
                            }
                            localConfirmInFlight = false;
                            localPushStarting = false;
                            localServerConfirmed = true;
                            markLocalTransportRecovered();
                            LiveLinkMicRenderComponent.this.removeCallbacks(connectTimeoutRunnable);
                            connectionState.transition(LinkMicConnectionStateMachine.Event.FIRST_FRAME_CONFIRMED);
                            applyMeetingInfo(meetingInfo);
                            LinkMicItemModel localMember = findLocalMember();
                            if (localMember != null) {
                                // After confirmation, join, mic and camera status are broadcast
                                // together, all tagged with the revision just applied.
                                getMessageService().joinLinkMic(localMember.rtcPullUrl, localMember.requestId, meetingRevision,
                                        null);
                                getMessageService().updateMicStatus(localMember.micOpened, localMember.requestId, meetingRevision, null);
                                getMessageService().updateCameraStatus(localMember.cameraOpened, localMember.requestId, meetingRevision,
                                        null);
                            }
                            notifyLocalRtcSessionStarted();
                            // 周期回报当前成员自己的连接状态。
                            scheduleMemberHeartbeat();
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            localConfirmInFlight = false;
                            scheduleLocalTransportRecovery("confirm linked-mic member failed: " + errorMessage(error, "unknown"));
                        }
                    });
                }
            });
        }

        /**
         * Reports this member's network state to the server, then broadcasts it with the current
         * meeting revision.
         */
        private void updateOwnNetworkState(String networkState) {
            if (isOwner() || !connectionState.hasActivePush() || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            // Only one network-state update is in flight at a time. While one is pending, the
            // newest state overwrites the queued one, so intermediate states are dropped.
            if (networkUpdateInFlight) {
                queuedNetworkState = networkState;
                return;
            }
            networkUpdateInFlight = true;
            final String requestId = pendingRequestId;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.networkState = networkState;
            final String requestedState = networkState;
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            networkUpdateInFlight = false;
                            applyMeetingInfo(meetingInfo);
                            getMessageService().updateLinkMicNetworkStatus(requestId, requestedState, meetingRevision, null);
                            sendQueuedNetworkState();
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            networkUpdateInFlight = false;
                            // On failure the state is queued again, the meeting info is refreshed,
                            // and the queue is retried after 3 seconds.
                            queuedNetworkState = requestedState;
                            fetchMeetingInfo(false);
                            LiveLinkMicRenderComponent.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendQueuedNetworkState();
                                }
                            }, 3000L);
                        }
                    });
                }
            });
        }

        private void sendQueuedNetworkState() {
            if (TextUtils.isEmpty(queuedNetworkState)) {
                return;
            }
            String nextState = queuedNetworkState;
            // The queue is cleared before sending, so a state queued during the new request is
            // kept for the next drain.
            queuedNetworkState = null;
            updateOwnNetworkState(nextState);
        }

        private void scheduleMemberHeartbeat() {
            scheduleMemberHeartbeat(10000L);
        }

        private void scheduleMemberHeartbeat(long delayMs) {
            // Any pending beat is cancelled first, so at most one heartbeat is ever scheduled.
            // When the guard below fails, this also stops the loop.
            LiveLinkMicRenderComponent.this.removeCallbacks(heartbeatRunnable);
            if (destroyed || isOwner() || !connectionState.hasActivePush()) {
                return;
            }
            // The delay is clamped to at least 1 ms.
            LiveLinkMicRenderComponent.this.postDelayed(heartbeatRunnable, Math.max(1L, delayMs));
        }

        /**
         * Sends a periodic lease renewal carrying the current network state. Only one beat runs at
         * a time, and only while a push and a request id exist.
         */
        private void sendMemberHeartbeat() {
            if (destroyed || isOwner() || heartbeatInFlight || !connectionState.hasActivePush()
                    || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            heartbeatInFlight = true;
            final String requestId = pendingRequestId;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            // The heartbeat reports the state derived from the state machine, not the last state
            // sent, so it also corrects a dropped update.
            request.networkState = currentLocalNetworkState();
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            heartbeatInFlight = false;
                            heartbeatFailureCount = 0;
                            applyMeetingInfo(meetingInfo);
                            scheduleMemberHeartbeat();
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            heartbeatInFlight = false;
                            // A 403, 404 or 409 means the server no longer holds this member's
                            // lease, so the local push is torn down instead of retried. Any other
                            // error keeps the RTC session alive.
                            if (error != null
                                    && ("403".equals(error.code) || "404".equals(error.code)
                                    || "409".equals(error.code))) {
                                Logger.w(TAG, "link-mic lease no longer exists, requestId=" + requestId + ", error="
                                        + error);
                                stopLocalPushAndReset(false, false);
                                return;
                            }
                            heartbeatFailureCount++;
                            Logger.w(TAG, "link-mic heartbeat failed, keep active RTC session and retry, requestId="
                                    + requestId + ", failureCount=" + heartbeatFailureCount + ", error=" + error);
                            // The retry delay grows with consecutive failures and stops growing at
                            // three: 1 failure gives 3000 ms, 2 give 6000 ms, 3 or more give 9000
                            // ms. Any success resets the count, and the next beat returns to the
                            // 10000 ms period.
                            long retryDelay = Math.min(10000L,
                                    Math.min(heartbeatFailureCount, 3) * 3000L);
                            scheduleMemberHeartbeat(retryDelay);
                        }
                    });
                }
            });
        }

        /**
         * States not listed here, including CONNECTED, report NORMAL.
         */
        private String currentLocalNetworkState() {
            switch (connectionState.getState()) {
                case RECONNECTING:
                    return "RECONNECTING";
                case CONNECTING:
                    return "CONNECTING";
                case NETWORK_POOR:
                    return "POOR";
                default:
                    return "NORMAL";
            }
        }

        /**
         * Changes the local mic or camera on the server, where null means leave unchanged.
         * Concurrent calls are merged into one queued follow-up.
         */
        private void updateOwnMedia(final Boolean micOpened, final Boolean cameraOpened, final boolean showResultToast) {
            if (isOwner() || !connectionState.hasActivePush() || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            // Only turning the camera on needs the permission. Turning it off, or leaving it
            // unchanged with null, does not.
            if (Boolean.TRUE.equals(cameraOpened) && !hasPermission("android.permission.CAMERA")) {
                showToast("开启摄像头需要相机权限");
                return;
            }
            // Null means "unchanged", so a mic-only request cannot wipe out a queued camera
            // change. For each field, the latest value wins.
            if (localMediaMutationInFlight) {
                if (micOpened != null) {
                    queuedMicOpened = micOpened;
                }
                if (cameraOpened != null) {
                    queuedCameraOpened = cameraOpened;
                }
                return;
            }
            localMediaMutationInFlight = true;
            final String requestId = pendingRequestId;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.micOpened = micOpened;
            request.cameraOpened = cameraOpened;
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            localMediaMutationInFlight = false;
                            applyMeetingInfo(meetingInfo);
                            LinkMicItemModel localMember = findLocalMember();
                            if (localMember != null) {
                                // Only fields that were part of the request are broadcast. The
                                // values come from the server's copy of the local member, not from
                                // what was requested.
                                if (micOpened != null) {
                                    getMessageService().updateMicStatus(localMember.micOpened, localMember.requestId,
                                            meetingRevision, null);
                                }
                                if (cameraOpened != null) {
                                    getMessageService().updateCameraStatus(localMember.cameraOpened, localMember.requestId,
                                            meetingRevision, null);
                                }
                                // If one request carried both mic and camera, only the mic toast
                                // is shown.
                                if (showResultToast) {
                                    if (micOpened != null) {
                                        showToast(localMember.micOpened ? "麦克风已开启" : "麦克风已静音");
                                    } else {
                                        showToast(localMember.cameraOpened ? "摄像头已开启" : "摄像头已关闭");
                                    }
                                }
                            }
                            // The queue is drained after both success and failure, so a failed
                            // request does not strand later changes.
                            sendQueuedLocalMedia();
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            localMediaMutationInFlight = false;
                            showToast(errorMessage(error, "操作失败，请重试"));
                            fetchMeetingInfo(false);
                            sendQueuedLocalMedia();
                        }
                    });
                }
            });
        }

        private void sendQueuedLocalMedia() {
            if (queuedMicOpened == null && queuedCameraOpened == null) {
                return;
            }
            Boolean nextMic = queuedMicOpened;
            Boolean nextCamera = queuedCameraOpened;
            queuedMicOpened = null;
            queuedCameraOpened = null;
            // Queued changes are sent without a result toast.
            updateOwnMedia(nextMic, nextCamera, false);
        }

    }
}

package com.aliyun.auilinkmickit;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alivc.auicommon.common.base.log.Logger;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LinkMicApplicationModel;
import com.aliyun.auiappserver.model.LinkMicApplyRequest;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {

    private static final String TAG;

    private final Component component = new Component();

    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();
    private final List<LinkMicItemModel> members = new ArrayList<>();

    private LiveModel liveModel;
    private LiveLinkMicPushManager pushManager;
    private String anchorId;
    private String mainUserId;
    private String pendingRequestId;
    private long meetingRevision = -1;
    private boolean desiredMicOpened = true;
    private boolean desiredCameraOpened = true;
    private boolean sessionEnabled;
    private boolean destroyed;
    private boolean localPushStarting;
    private boolean localTransportStarted;
    private boolean localPreviewStarted;
    private boolean localTransportRecoveryScheduled;
    private boolean localServerConfirmed;
    private boolean localFirstFrameObserved;
    private boolean localConfirmInFlight;
    private boolean staleLocalCleanupInFlight;
    private boolean departureFailed;
    private String staleLocalRequestId;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            component.fetchMeetingInfo(false);
        }
    };

    private class Component extends BaseComponent {

        private void scheduleRefresh() {
            // Pending refreshes are removed first, so at most one is queued. After destroy none is
            // re-posted.
            LiveLinkMicRenderComponent.this.removeCallbacks(refreshRunnable);
            if (destroyed) {
                return;
            }
            // Poll faster for the owner or while this viewer has a link-mic state; idle viewers poll slowly.
            boolean active = isOwner() || connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE;
            LiveLinkMicRenderComponent.this.postDelayed(refreshRunnable, active ? 5_000 : 15_000);
        }

        private void discardStaleLocalSnapshotIfNeeded(MeetingInfo meetingInfo) {
            // Only an idle viewer with no pending request and no transport treats a local entry in
            // the snapshot as stale. In any other state, that entry belongs to the current
            // session.
            if (isOwner() || destroyed
                    || connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE
                    || !TextUtils.isEmpty(pendingRequestId)
                    || localTransportStarted || localPushStarting) {
                return;
            }
            LinkMicItemModel localMember = findLocalMember();
            LinkMicApplicationModel localApplication = findOwnApplication(meetingInfo);
            if (localMember == null && localApplication == null) {
                staleLocalCleanupInFlight = false;
                staleLocalRequestId = null;
                return;
            }
            // The member's requestId takes priority. The application's is used only when this
            // viewer is not listed as a member.
            String staleRequestId = localMember != null ? localMember.requestId : localApplication.requestId;
            // Without a requestId there is nothing to address a departure to, so the entry is left
            // as is.
            if (TextUtils.isEmpty(staleRequestId)) {
                return;
            }
            // Departure is requested once per stale requestId; later snapshots that still show the
            // same entry do not send it again. A different requestId replaces the tracked one and
            // starts a new departure.
            if (!staleLocalCleanupInFlight || !TextUtils.equals(staleLocalRequestId, staleRequestId)) {
                staleLocalCleanupInFlight = true;
                staleLocalRequestId = staleRequestId;
                // The application is cleared only when no member entry exists, meaning the stale
                // entry is just an application.
                requestStaleLocalDeparture(staleRequestId, localMember == null);
            }
            // The stale member is hidden right away, without waiting for the departure. If it held
            // the main view, the anchor takes it back.
            if (localMember != null) {
                members.remove(localMember);
                if (TextUtils.equals(mainUserId, localMember.userId)) {
                    mainUserId = anchorId;
                }
            }
        }

        private void requestStaleLocalDeparture(String staleRequestId, boolean clearApplication) {
            DepartureCoordinator.request(getLiveId(), anchorId, staleRequestId, clearApplication,
                    getMessageService(), new DepartureCompletion() {
                        @Override
                        public void onComplete(boolean success, MeetingInfo departedSnapshot) {
                            // The completion may run off the UI thread, so the state update is
                            // posted to this view's thread.
                            LiveLinkMicRenderComponent.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A completion counts only if its requestId is still the one
                                    // being tracked. Replies for an older, superseded cleanup are
                                    // dropped here.
                                    if (!TextUtils.equals(staleLocalRequestId, staleRequestId)) {
                                        return;
                                    }
                                    staleLocalCleanupInFlight = false;
                                    staleLocalRequestId = null;
                                    if (destroyed) {
                                        return;
                                    }
                                    if (success && departedSnapshot != null) {
                                        applyMeetingInfo(departedSnapshot);
                                    } else {
                                        // No usable snapshot from the departure; re-fetch the meeting info.
                                        fetchMeetingInfo(false);
                                    }
                                }
                            });
                        }
                    });
        }

        private void reconcileLocalState(MeetingInfo meetingInfo) {
            // While a stale cleanup is in flight, the snapshot's local entry must not revive a
            // session.
            if (isOwner() || staleLocalCleanupInFlight) {
                return;
            }
            LinkMicItemModel localMember = findLocalMember();
            LinkMicApplicationModel ownApplication = findOwnApplication(meetingInfo);

            if (connectionState.isLeaving()) {
                // Leaving finishes only once the server lists neither a member nor an application
                // for this viewer.
                if (localMember == null && ownApplication == null) {
                    finishLocalSession(false, departureFailed);
                }
                return;
            }
            // When the anchor has disabled audience link-mic, any local state is torn down.
            if (!sessionEnabled) {
                if (connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                    stopLocalPushAndReset(false, false);
                }
                return;
            }

            if (localMember != null) {
                // The server snapshot overrides the local request id and the desired mic and
                // camera state.
                pendingRequestId = localMember.requestId;
                desiredMicOpened = localMember.micOpened;
                desiredCameraOpened = localMember.cameraOpened;
                localServerConfirmed = isConnectedMember(localMember);
                if ("CONNECTING".equals(localMember.state)) {
                    // From IDLE the state is restored directly. Otherwise it goes through the
                    // normal transition.
                    if (connectionState.getState() == LinkMicConnectionStateMachine.State.IDLE) {
                        connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                    } else {
                        connectionState.transition(LinkMicConnectionStateMachine.Event.APPLICATION_ACCEPTED);
                    }
                    postEvent("LinkMicConnecting");
                    if (!localTransportStarted && !localPushStarting) {
                        startLocalPush();
                    }
                } else if (isConnectedMember(localMember)) {
                    if (!localTransportStarted && !localPushStarting) {
                        // The server lists this member as connected but the local push is not running:
                        // restart it through CONNECTING.
                        connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                        postEvent("LinkMicConnecting");
                        startLocalPush();
                    } else if (localFirstFrameObserved) {
                        restoreConnectedNetworkState(localMember.networkState);
                        notifyLocalRtcSessionStarted();
                    }
                }
                syncLocalCaptureFromServer(localMember);
                return;
            }

            if (ownApplication != null) {
                pendingRequestId = ownApplication.requestId;
                desiredMicOpened = ownApplication.micOpened;
                desiredCameraOpened = ownApplication.cameraOpened;
                localServerConfirmed = false;
                if (!connectionState.isApplying()) {
                    connectionState.restore(LinkMicConnectionStateMachine.State.APPLYING);
                }
                postEvent("LinkMicApplying");
                return;
            }

            // This viewer is in neither list but still holds a local state.
            if (connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                if (connectionState.hasActivePush()) {
                    // Keep the active RTC session and let the member heartbeat confirm the removal.
                    Logger.w(TAG, "local member missing from meeting snapshot, keep RTC session until lease heartbeat confirms removal, requestId=" + pendingRequestId);
                    // An active push is kept alive, and a heartbeat is scheduled to confirm
                    // whether the removal is real.
                    scheduleMemberHeartbeat(1L);
                    return;
                }
                stopLocalPushAndReset(false, false);
            }
            localServerConfirmed = false;
        }

        private void restoreConnectedNetworkState(String networkState) {
            // Any other value, including null, maps to CONNECTED.
            if ("POOR".equals(networkState)) {
                connectionState.restore(LinkMicConnectionStateMachine.State.NETWORK_POOR);
            } else if ("RECONNECTING".equals(networkState)) {
                connectionState.restore(LinkMicConnectionStateMachine.State.RECONNECTING);
            } else {
                connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTED);
            }
        }

        private void applyForLinkMic(boolean micOpened, boolean cameraOpened) {
            // A new application can start only from IDLE, and only while the anchor allows
            // link-mic.
            if (!sessionEnabled || connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                showToast(sessionEnabled ? "连线申请正在处理中" : "主播暂未开启观众连线");
                postEvent("RejectJoinLinMicWhenAnchorAgree");
                return;
            }
            desiredMicOpened = micOpened;
            desiredCameraOpened = cameraOpened;
            // A random UUID with its dashes removed, giving 32 hex characters that identify this
            // application.
            pendingRequestId = UUID.randomUUID().toString().replace("-", "");
            // The id is captured so each callback can tell whether it still belongs to the current
            // request.
            final String requestId = pendingRequestId;
            localServerConfirmed = false;
            connectionState.transition(LinkMicConnectionStateMachine.Event.APPLY_SUBMITTED);

            LinkMicApplyRequest request = new LinkMicApplyRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.micOpened = micOpened;
            request.cameraOpened = cameraOpened;
            AppServerApi.instance().applyLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply is ignored if the application was cancelled, failed, or
                            // replaced by a newer requestId.
                            if (!isCurrentLocalRequest(requestId) || !connectionState.isApplying()) {
                                return;
                            }
                            applyMeetingInfo(meetingInfo);
                            // The anchor is notified only after the app server has accepted the
                            // application.
                            getMessageService().applyJoinLinkMic(anchorId, requestId,
                                    desiredMicOpened, desiredCameraOpened, meetingRevision, null);
                            showToast("申请已发送，等待主播处理");
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.isApplying()) {
                                return;
                            }
                            // The id is cleared first, so a later snapshot does not treat this
                            // failed request as pending.
                            pendingRequestId = null;
                            connectionState.transition(LinkMicConnectionStateMachine.Event.CONNECTION_FAILED);
                            postEvent("RejectJoinLinMicWhenAnchorAgree");
                            showToast(errorMessage(error, "提交连线申请失败"));
                        }
                    });
                }
            });
        }

        private void cancelApplication() {
            // Cancel applies only while applying; a connecting or connected session is not
            // affected.
            if (!connectionState.isApplying()) {
                return;
            }
            beginLocalDeparture(true, false, false);
        }

        private void startLocalPush() {
            // These guards prevent a second publish while one is starting, running or awaiting
            // recovery. A request id is also required.
            if (destroyed || isOwner() || localPushStarting
                    || localTransportStarted || localTransportRecoveryScheduled
                    || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            if (liveModel == null || liveModel.linkInfo == null
                    || TextUtils.isEmpty(liveModel.linkInfo.rtcPushUrl)) {
                failLocalConnection("连线地址无效");
                return;
            }
            if (!hasPermission("android.permission.RECORD_AUDIO")) {
                failLocalConnection("连线需要麦克风权限");
                return;
            }
            // This flag is set before any push call, so a reentrant reconcile does not start a
            // second push.
            localPushStarting = true;
            localFirstFrameObserved = false;
            localConfirmInFlight = false;
            connectionState.transition(LinkMicConnectionStateMachine.Event.APPLICATION_ACCEPTED);
            postEvent("LinkMicConnecting");

            try {
                localPreviewStarted = false;
                enableLinkMicSpeakerRoute();
                // Publish starts with the camera muted; it is unmuted afterwards if the camera was requested.
                pushManager.setCameraMuted(true);
                // Without camera permission the camera is treated as off. The unmute after publish
                // then keeps it muted.
                if (desiredCameraOpened && hasPermission("android.permission.CAMERA")) {
                    ensureLocalPreviewStarted();
                } else {
                    desiredCameraOpened = false;
                }
                pushManager.setMute(!desiredMicOpened);
                // A rejected publish request goes to transport recovery, not to a connection
                // failure.
                if (!pushManager.startPublishRequest(liveModel.linkInfo.rtcPushUrl)) {
                    scheduleLocalTransportRecovery("start RTC publish request failed");
                    return;
                }
                // The transport is marked started only after the publish request has been
                // accepted.
                localTransportStarted = true;
                pushManager.setCameraMuted(!desiredCameraOpened);
                LiveLinkMicRenderComponent.this.removeCallbacks(connectTimeoutRunnable);
                // If the connection is not confirmed within 15 s, connectTimeoutRunnable runs. Any
                // earlier timeout is removed first, so only one is pending.
                LiveLinkMicRenderComponent.this.postDelayed(connectTimeoutRunnable, 15 * 1000);
                scheduleMemberHeartbeat();
            } catch (Exception exception) {
                // A throw from the push manager is handled the same way as a rejected publish
                // request.
                scheduleLocalTransportRecovery("start RTC publish threw " + exception.getClass().getSimpleName());
            }
        }
    }

    private interface DepartureCompletion {
        void onComplete(boolean departed, MeetingInfo meetingInfo);
    }
}

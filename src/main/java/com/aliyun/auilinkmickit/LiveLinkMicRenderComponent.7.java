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
import com.aliyun.auiappserver.model.UpdateMeetingInfoRequest;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {

    private static final String TAG;
    private static final long[] MIX_RETRY_DELAYS_MS;
    private static final long[] DEPARTURE_RETRY_DELAYS_MS;
    private static final long[] LOCAL_TRANSPORT_RETRY_DELAYS_MS;

    private interface DepartureCompletion {
        void onComplete(boolean success, MeetingInfo info);
    }

    private LiveLinkMicPushManager pushManager;
    private final Component component = new Component();
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();
    private final List<LinkMicItemModel> members = new ArrayList<>();
    // User ids with an owner operation (mute, kick) still waiting for the server
    private final Set<String> pendingMemberOperations = new HashSet<>();
    private String anchorId;
    private String mainUserId;
    private String sessionLayout = "FLOATING";
    private long meetingRevision = -1L;
    private boolean sessionEnabled;
    private boolean destroyed;
    private boolean sessionMutationInFlight;
    private int mixRetryIndex;
    private String pendingRequestId;
    private int localTransportRecoveryCount;
    private boolean localTransportRecoveryScheduled;
    private String departureRequestId;
    private boolean departureApplication;
    private boolean departureFailed;
    private int departureRetryIndex;

    /**
     * Kept as one field so removeCallbacks can cancel the exact instance that was posted.
     */
    private final Runnable departureRetryRunnable = () -> component.sendLocalDeparture();

    private class Component extends BaseComponent {

        private void forceMemberMediaOff(LinkMicItemModel member, boolean microphone) {
            if (!isOwner() || member == null || TextUtils.isEmpty(member.userId)) {
                return;
            }
            // add returns false while a request for this user is still in flight, so each user has
            // at most one mute or kick pending. The entry is removed on both success and error.
            if (!pendingMemberOperations.add(member.userId)) {
                showToast("操作处理中，请稍候");
                return;
            }
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.targetUserId = member.userId;
            request.requestId = member.requestId;
            if (microphone) {
                request.micOpened = false;
            } else {
                request.cameraOpened = false;
            }
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    // Server replies are posted to this view's UI thread before any member or
                    // session state is touched.
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        applyMeetingInfo(info);
                        if (microphone) {
                            getMessageService().commandUpdateMic(member.userId, false, null);
                        } else {
                            getMessageService().commandUpdateCamera(member.userId, false, null);
                        }
                        showToast(microphone ? "已关闭对方麦克风" : "已关闭对方摄像头");
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        showToast(errorMessage(error, "操作失败，请重试"));
                        // On failure the local view may be stale, so meeting info is fetched
                        // again.
                        fetchMeetingInfo(false);
                    });
                }
            });
        }

        private void kickMember(LinkMicItemModel member) {
            if (!isOwner() || member == null || TextUtils.isEmpty(member.userId)) {
                return;
            }
            if (!pendingMemberOperations.add(member.userId)) {
                showToast("操作处理中，请稍候");
                return;
            }
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.targetUserId = member.userId;
            request.requestId = member.requestId;
            AppServerApi.instance().kickLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        applyMeetingInfo(info);
                        // Sent after applyMeetingInfo, so the kick message carries the revision
                        // from this reply.
                        getMessageService().kickUserFromLinkMic(member.userId, member.requestId,
                                meetingRevision, null);
                        showToast("已断开与对方的连线");
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        showToast(errorMessage(error, "断开连线失败"));
                        fetchMeetingInfo(false);
                    });
                }
            });
        }

        private void openSession(String from) {
            updateSessionConfiguration(true, "FLOATING", anchorId,
                    "观众连线已开启", null);
        }

        private void closeSession() {
            // The guest list is taken before the request, so the kicks go to those who were
            // connected when closing began. Their messages carry the revision applied from the
            // reply.
            List<LinkMicItemModel> previousGuests = getGuests();
            updateSessionConfiguration(false, "FLOATING", null,
                    "观众连线已关闭", () -> {
                        for (LinkMicItemModel member : previousGuests) {
                            getMessageService().kickUserFromLinkMic(member.userId, member.requestId,
                                    meetingRevision, null);
                        }
                        pushManager.clearLiveMixTranscodingConfig();
                    });
        }

        private void changeMainUser(String userId) {
            if (!isOwner() || !sessionEnabled || !isConnectedMember(findMember(userId))) {
                return;
            }
            updateSessionConfiguration(true, "FLOATING", userId,
                    "主画面已切换", null);
        }

        private void updateSessionConfiguration(boolean enabled, String layout, String mainUser,
                                               String successText, Runnable afterSuccess) {
            // A second change while one is in flight is dropped silently. The flag is cleared on
            // every reply path, including the null and exception cases.
            if (!isOwner() || sessionMutationInFlight) {
                return;
            }
            sessionMutationInFlight = true;
            UpdateMeetingInfoRequest request = new UpdateMeetingInfoRequest();
            request.id = getLiveId();
            request.enabled = enabled;
            request.layout = layout;
            request.mainUserId = mainUser;
            AppServerApi.instance().updateMeetingInfo(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    post(() -> {
                        sessionMutationInFlight = false;
                        if (info == null) {
                            showToast("开启连线失败，请重试");
                            fetchMeetingInfo(false);
                            return;
                        }
                        // If applying the reply throws, the broadcast and afterSuccess are skipped
                        // and state is refetched from the server.
                        try {
                            applyMeetingInfo(info);
                        } catch (Throwable throwable) {
                            Logger.e(TAG, "apply meeting info after session update failed", throwable);
                            showToast("开启连线失败，请重试");
                            fetchMeetingInfo(false);
                            return;
                        }
                        // Broadcasts the values the server returned, not the ones requested, and
                        // only after they were applied locally.
                        getMessageService().updateLinkMicSession(info.enabled, info.layout, info.mainUserId,
                                info.revision, null);
                        if (afterSuccess != null) {
                            afterSuccess.run();
                        }
                        showToast(successText);
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(() -> {
                        sessionMutationInFlight = false;
                        showToast(errorMessage(error, "更新连线配置失败"));
                        fetchMeetingInfo(false);
                    });
                }
            });
        }

        private void scheduleMixUpdate() {
            // Any queued mix attempt is cancelled and the retry sequence restarts from its first
            // delay.
            removeCallbacks(mixRetryRunnable);
            mixRetryIndex = 0;
            if (isOwner() && sessionEnabled && !getConnectedGuests().isEmpty()) {
                postDelayed(mixRetryRunnable, MIX_RETRY_DELAYS_MS[0]);
            } else if (isOwner() && pushManager != null) {
                pushManager.clearLiveMixTranscodingConfig();
            }
        }

        private void updateMixStreamLayout() {
            if (!isOwner() || pushManager == null) {
                return;
            }
            if (!sessionEnabled) {
                pushManager.clearLiveMixTranscodingConfig();
                return;
            }
            List<LiveLinkMicPushManager.MixItem> items = new ArrayList<>();
            for (LinkMicItemModel member : members) {
                // Only connected members go into the mix layout.
                if (!isConnectedMember(member)) {
                    continue;
                }
                LiveLinkMicPushManager.MixItem item = new LiveLinkMicPushManager.MixItem();
                item.userId = member.userId;
                item.isAnchor = TextUtils.equals(member.userId, anchorId);
                items.add(item);
            }
            pushManager.updateMixItems(items, sessionLayout, mainUserId);
        }

        private void leaveOwnLinkMic(boolean qualityExit) {
            // The owner never leaves through this path. If the guest is neither applying nor
            // pushing, nothing happens.
            if (isOwner() || connectionState.isLeaving()) {
                return;
            }
            if (connectionState.isApplying()) {
                beginLocalDeparture(true, qualityExit, false);
            } else if (connectionState.hasActivePush()) {
                beginLocalDeparture(false, qualityExit, false);
            }
        }

        private void markLocalTransportRecovered() {
            // Resetting the count gives a later transport failure the full retry budget again.
            localTransportRecoveryCount = 0;
            localTransportRecoveryScheduled = false;
            removeCallbacks(localTransportRecoveryRunnable);
        }

        private void scheduleLocalTransportRecovery(String reason) {
            if (destroyed || isOwner() || connectionState.isLeaving() || !connectionState.hasActivePush()
                    || TextUtils.isEmpty(pendingRequestId) || localTransportRecoveryScheduled) {
                return;
            }
            if (localTransportRecoveryCount >= LOCAL_TRANSPORT_RETRY_DELAYS_MS.length) {
                Logger.e(TAG, "local RTC recovery exhausted, requestId=" + pendingRequestId
                        + ", reason=" + reason);
                failLocalConnection("连线恢复失败，本次连线已结束");
                return;
            }
            // The count is read before it is incremented, so it indexes the delay table from 0 and
            // the log shows a 1-based attempt. With three delays, a fourth failure without a
            // recovery in between ends the connection.
            int attempt = localTransportRecoveryCount++;
            long delay = LOCAL_TRANSPORT_RETRY_DELAYS_MS[attempt];
            Logger.w(TAG, "schedule local RTC recovery, requestId=" + pendingRequestId
                    + ", attempt=" + (attempt + 1) + ", delayMs=" + delay
                    + ", reason=" + reason);
            connectionState.transition(LinkMicConnectionStateMachine.Event.RECONNECT_STARTED);
            postEvent("LinkMicConnecting");
            // Connect and reconnect timeouts are cancelled so they cannot end the session while
            // recovery is waiting.
            removeCallbacks(connectTimeoutRunnable);
            removeCallbacks(reconnectTimeoutRunnable);
            removeCallbacks(localTransportRecoveryRunnable);
            localTransportRecoveryScheduled = true;
            stopLocalPushTransport();
            updateOwnNetworkState("RECONNECTING");
            scheduleMemberHeartbeat(3000L);
            postDelayed(localTransportRecoveryRunnable, delay);
        }

        private void failLocalConnection(String message) {
            if (!TextUtils.isEmpty(message)) {
                showToast(message);
            }
            // Without a request id there is nothing on the server to withdraw, so only local state
            // is reset.
            if (TextUtils.isEmpty(pendingRequestId)) {
                stopLocalPushAndReset(false, true);
            } else {
                beginLocalDeparture(connectionState.isApplying(), false, true);
            }
        }

        private void beginLocalDeparture(boolean application, boolean qualityExit, boolean failed) {
            if (TextUtils.isEmpty(pendingRequestId)) {
                stopLocalPushAndReset(qualityExit, failed);
                return;
            }
            // The request id is captured here so sendLocalDeparture can ignore retries that
            // outlive this departure.
            departureRequestId = pendingRequestId;
            departureApplication = application;
            departureFailed = failed;
            departureRetryIndex = 0;
            connectionState.transition(LinkMicConnectionStateMachine.Event.LEAVE_REQUESTED);
            postEvent("LinkMicLeaving");
            notifyLocalRtcSessionEnded();
            stopLocalPushTransport();
            // A quality exit finishes the session locally without sending a departure request to
            // the server.
            if (qualityExit) {
                finishLocalSession(true, failed);
            } else {
                sendLocalDeparture();
            }
        }

        private void sendLocalDeparture() {
            // Pending retries become no-ops once leaving has ended or the request they were made
            // for is no longer the current one.
            if (destroyed || !connectionState.isLeaving() || TextUtils.isEmpty(departureRequestId)
                    || !TextUtils.equals(departureRequestId, pendingRequestId)) {
                return;
            }
            removeCallbacks(departureRetryRunnable);
            // Copied into locals because the departure fields can be overwritten before the
            // asynchronous reply arrives.
            String requestId = departureRequestId;
            boolean application = departureApplication;
            DepartureCoordinator.request(getLiveId(), anchorId, requestId, application, getMessageService(),
                    (success, info) -> post(() -> {
                        // A late reply for an older request, or one arriving after leaving has
                        // ended, is dropped so it cannot finish a newer session.
                        if (!isCurrentLocalRequest(requestId) || !connectionState.isLeaving()) {
                            return;
                        }
                        if (success && info != null) {
                            applyMeetingInfo(info);
                            // applyMeetingInfo can move the state machine out of leaving, so the
                            // session is finished only if it is still leaving afterwards.
                            if (connectionState.isLeaving()) {
                                finishLocalSession(false, departureFailed);
                            }
                            if (application) {
                                showToast("连线申请已取消");
                            }
                            return;
                        }
                        fetchMeetingInfo(false);
                        // The step index is capped at the last entry, so departure retries never
                        // stop while leaving, and later ones reuse the longest delay. With three
                        // delays the indices run 0, 1, 2, 2, 2 and so on.
                        int step = Math.min(departureRetryIndex, DEPARTURE_RETRY_DELAYS_MS.length - 1);
                        departureRetryIndex++;
                        postDelayed(departureRetryRunnable, DEPARTURE_RETRY_DELAYS_MS[step]);
                    }));
        }

    }
}

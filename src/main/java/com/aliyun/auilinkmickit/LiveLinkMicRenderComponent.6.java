package com.aliyun.auilinkmickit;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.alivc.auicommon.common.base.log.Logger;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LinkMicHandleRequest;
import com.aliyun.auiappserver.model.LinkMicInviteRequest;
import com.aliyun.auiappserver.model.LinkMicInviteRespondRequest;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveModerationUser;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {
    private static final String TAG = LiveLinkMicRenderComponent.class.getSimpleName();
    private static final int VOLUME_THRESHOLD = 18;
    private static final long INITIAL_MEETING_REVISION = -1;
    private String anchorId;
    private String pendingRequestId;
    private LiveModel liveModel;
    private MeetingInfo currentMeetingInfo;
    private LiveContext sessionContext;
    private long meetingRevision = INITIAL_MEETING_REVISION;
    private boolean localPreviewStarted;
    private boolean localTransportStarted;
    private boolean localPushStarting;
    private boolean localSpeaking;
    private boolean desiredMicOpened = true;
    private boolean desiredCameraOpened = true;
    private boolean localMediaMutationInFlight;
    private boolean sessionEnabled;
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();
    private LiveLinkMicPushManager pushManager;
    private final Map<String, Integer> remotePullRetryCounts = new HashMap<>();
    private final Map<String, Integer> remoteFrameVersions = new HashMap<>();
    private final Map<String, Integer> speakingVersions = new HashMap<>();
    private final Set<String> remoteFirstFrameReady = new HashSet<>();
    private final Set<String> localPullReconnecting = new HashSet<>();
    private final Set<String> localPullConnecting = new HashSet<>();
    private final Set<String> speakingUserIds = new HashSet<>();
    private final Set<String> suppressedPullStops = new HashSet<>();
    private final Set<String> remotePullRetryScheduled = new HashSet<>();
    private final Set<String> pendingApplicationOperations = new HashSet<>();
    private final Set<String> pendingInvitationOperations = new HashSet<>();
    private final LinkMicInviteAudienceController inviteAudienceController;
    private final FrameLayout localPreviewContainer;
    private FrameLayout boundLocalPreviewContainer;
    private LocalPreviewBindTask localPreviewBindTask;

    private class Component extends BaseComponent {

        private void syncLocalCaptureFromServer(LinkMicItemModel local) {
            // Only an audience member with an active push mirrors the server capture state. The
            // desired flags are overwritten with the server values first.
            if (local == null || isOwner() || !connectionState.hasActivePush()) return;
            desiredMicOpened = local.micOpened;
            desiredCameraOpened = local.cameraOpened;
            try {
                pushManager.setMute(!local.micOpened);
                if (local.cameraOpened) {
                    if (hasPermission("android.permission.CAMERA")) {
                        ensureLocalPreviewStarted();
                        pushManager.setCameraMuted(false);
                    } else if (!localMediaMutationInFlight) {
                        // Without camera permission, report the camera as closed.
                        updateOwnMedia(null, false, false);
                    }
                } else {
                    pushManager.setCameraMuted(true);
                }
            } catch (Exception ignored) {
                // Capture errors are ignored; the server state is still applied below.
            }
            // Closing the mic ends a speaking indicator at once instead of waiting for the
            // timeout.
            if (!local.micOpened && localSpeaking) {
                publishLocalSpeaking(false);
            }
            postEvent("LinkMicLocalStateChanged", local.micOpened, local.cameraOpened);
            refreshSeatState(local);
        }

        private void handleLocalMicrophoneVolume(int volume) {
            boolean active;
            if (isOwner()) {
                // The owner publishes speaking only while the session is enabled. Audience members
                // publish only when joined and the server reports their mic open.
                if (!sessionEnabled) {
                    return;
                }
                // A volume of 18 or more counts as speaking and 17 does not. A message goes out
                // only when the state flips.
                active = volume >= VOLUME_THRESHOLD;
                if (active == localSpeaking) {
                    return;
                }
                localSpeaking = active;
                publishLocalSpeaking(active);
                return;
            }
            LinkMicItemModel local = findLocalMember();
            if (!connectionState.isJoined() || local == null || !local.micOpened) {
                return;
            }
            active = volume >= VOLUME_THRESHOLD;
            if (active == localSpeaking) {
                return;
            }
            localSpeaking = active;
            publishLocalSpeaking(active);
        }

        private void ensureLocalPreviewTarget(LinkMicItemModel local) {
            if (pushManager == null || local == null || !isLocalPreviewMember(local)) {
                return;
            }
            boolean owner = isOwner();
            // An audience member whose camera is off both locally and on the server gets no
            // preview binding.
            if (!owner && !desiredCameraOpened && !local.cameraOpened) return;
            boolean configured = owner
                    || connectionState.hasActivePush();
            boolean shown = owner || desiredCameraOpened || local.cameraOpened;
            // For the owner, being bound to the small container is enough. Audience members also
            // need the preview to have started.
            boolean preferredAttached = boundLocalPreviewContainer == localPreviewContainer
                    && (owner || localPreviewStarted);
            boolean pending = localPreviewBindTask != null
                    && localPreviewBindTask.matches(localPreviewContainer, owner);
            if (!LocalPreviewBindingPolicy.shouldSchedule(configured, shown, preferredAttached, pending)) {
                // A matching bind task is already pending, so it is posted again instead of being
                // replaced.
                if (pending) {
                    localPreviewContainer.post(localPreviewBindTask);
                }
                return;
            }
            // The previous task is cancelled first so that only one bind task can act on the
            // preview.
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            localPreviewBindTask = new LocalPreviewBindTask(localPreviewContainer, owner);
            localPreviewBindTask.start();
        }

        private void ensureLocalPreviewStarted() {
            LinkMicItemModel local = findLocalMember();
            if (local != null) ensureLocalPreviewTarget(local);
        }

        private boolean restoreOwnerPreviewTarget() {
            // true means nothing needs restoring, as for audience members or without a push
            // manager or session. false means the big preview is missing, not ready, or the rebind
            // failed.
            if (!isOwner() || pushManager == null || sessionContext == null) return true;
            View preview = sessionContext.getAnchorPreviewHolder().getPreviewView();
            if (!(preview instanceof FrameLayout)) return false;
            FrameLayout owner = (FrameLayout) preview;
            if (boundLocalPreviewContainer == owner) return true;
            if (!LocalPreviewBindingPolicy.isViewReady(owner.getWindowToken() != null,
                    owner.getWidth(), owner.getHeight())) {
                Logger.w(TAG, "owner big preview is not ready");
                return false;
            }
            // A pending small-container bind is cancelled so it cannot move the preview back after
            // the restore.
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            // The bound container and the started flag change only if updatePreview reports
            // success.
            boolean restored = pushManager.updatePreview(owner, true);
            if (restored) {
                boundLocalPreviewContainer = owner;
                localPreviewStarted = true;
            }
            return restored;
        }

        private boolean shouldPreserveLocalPreviewTarget() {
            // During a gap between snapshots, the small-container binding is kept while a push is
            // active, starting, or its transport has started.
            return LocalPreviewBindingPolicy.shouldPreserveDuringSnapshotGap(isOwner(),
                    boundLocalPreviewContainer == localPreviewContainer,
                    connectionState.hasActivePush()
                            || localPushStarting
                            || localTransportStarted);
        }

        private void publishLocalSpeaking(boolean speaking) {
            updateSpeakingState(getUserId(), speaking);
            getMessageService().updateLinkMicSpeaking(pendingRequestId, speaking, null);
        }

        private void updateSpeakingState(String userId, boolean speaking) {
            if (TextUtils.isEmpty(userId)) return;
            int version = speakingVersions.containsKey(userId)
                    ? speakingVersions.get(userId) + 1 : 1;
            speakingVersions.put(userId, version);
            if (speaking) {
                speakingUserIds.add(userId);
                // Clear the speaking state after 1.5 s unless a newer update arrived.
                LiveLinkMicRenderComponent.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Integer current = speakingVersions.get(userId);
                        // current is an Integer and version an int, so this compares values after
                        // unboxing, not references.
                        if (current != null && current == version) {
                            speakingUserIds.remove(userId);
                            refreshSeatState(findMember(userId));
                        }
                    }
                }, 1500);
            } else {
                speakingUserIds.remove(userId);
            }
            refreshSeatState(findMember(userId));
        }

        private boolean hasPermission(String permission) {
            return ContextCompat.checkSelfPermission(LiveLinkMicRenderComponent.this.getContext(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        private void handleRemotePullState(String pullUrl, boolean pulling) {
            // A stop event for a URL in suppressedPullStops is swallowed exactly once, because
            // remove returns true only while the entry is present. A later stop for the same URL
            // is handled normally.
            if (TextUtils.isEmpty(pullUrl) || (!pulling && suppressedPullStops.remove(pullUrl))) return;
            LinkMicItemModel member = findMemberByPullUrl(pullUrl);
            if (member == null) return;
            // A stopped pull loses its first-frame flag and is scheduled for a retry.
            if (!pulling) {
                remoteFirstFrameReady.remove(member.userId);
                scheduleRemotePullRetry(member);
                return;
            }
            // A successful pull resets the retry count and the scheduled-retry key for this
            // member.
            remotePullRetryCounts.remove(member.userId);
            remotePullRetryScheduled.remove(buildPullRetryKey(member));
            // A member with the camera off never draws a video frame, so the connecting flags are
            // cleared here instead of on the first frame.
            if (!member.cameraOpened) {
                localPullConnecting.remove(member.userId);
                localPullReconnecting.remove(member.userId);
            }
            refreshSeatState(member);
            // Only the owner updates the mix layout when a remote pull changes.
            if (isOwner()) {
                scheduleMixUpdate();
            }
        }

        private void handleFirstRemoteVideoFrameDrawn(String pullUrl) {
            if (TextUtils.isEmpty(pullUrl)) return;
            LinkMicItemModel member = findMemberByPullUrl(pullUrl);
            // Frames from members that are not connected are ignored.
            if (member == null || !isConnectedMember(member)) return;
            remoteFirstFrameReady.add(member.userId);
            int version = remoteFrameVersions.containsKey(member.userId)
                    ? remoteFrameVersions.get(member.userId) + 1 : 1;
            remoteFrameVersions.put(member.userId, version);
            remotePullRetryCounts.remove(member.userId);
            remotePullRetryScheduled.remove(buildPullRetryKey(member));
            localPullConnecting.remove(member.userId);
            localPullReconnecting.remove(member.userId);
            refreshSeatState(member);
            if (isOwner()) {
                scheduleMixUpdate();
            }
        }

        private void handleApplication(final LinkMicItemModel application, final boolean agree) {
            if (!isOwner() || application == null || TextUtils.isEmpty(application.requestId)
                    || !pendingApplicationOperations.add(application.requestId)) return;
            LinkMicHandleRequest request = new LinkMicHandleRequest();
            request.id = getLiveId();
            request.requestId = application.requestId;
            request.agree = agree;
            AppServerApi.instance().handleLinkMicApplication(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    // Server callbacks are posted to the view's thread, so the pending sets and
                    // the meeting state are only changed there.
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingApplicationOperations.remove(application.requestId);
                            inviteAudienceController.operationFinished(application.userId);
                            applyMeetingInfo(meetingInfo);
                            String pullUrl = liveModel != null && liveModel.linkInfo != null
                                    ? liveModel.linkInfo.rtcPullUrl : null;
                            // Sent after applyMeetingInfo, so pullUrl and meetingRevision come
                            // from the updated state.
                            getMessageService().handleApplyJoinLinkMic(agree, application.userId, pullUrl,
                                    application.requestId, meetingRevision, null);
                            showToast(agree ? "已同意，正在等待对方连接" : "已拒绝连线申请");
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingApplicationOperations.remove(application.requestId);
                            inviteAudienceController.operationFinished(application.userId);
                            showToast(errorMessage(error, "处理连线申请失败"));
                            // After a failure, meeting info is fetched again so the local state
                            // resyncs with the server.
                            fetchMeetingInfo(false);
                        }
                    });
                }
            });
        }

        private void inviteAudience(final LiveModerationUser user) {
            if (!isOwner() || user == null || TextUtils.isEmpty(user.userId) || !sessionEnabled
                    || getGuests().size() >= 5
                    || !pendingInvitationOperations.add(user.userId)) {
                // Every early return still tells the controller the operation finished, so its
                // pending state for this user is released even when no request was sent.
                if (user != null) inviteAudienceController.operationFinished(user.userId);
                return;
            }
            // A fresh 32-character hex id without hyphens, used as the request id for both the
            // server call and the message.
            final String requestId = UUID.randomUUID().toString().replace("-", "");
            LinkMicInviteRequest request = new LinkMicInviteRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.targetUserId = user.userId;
            AppServerApi.instance().inviteLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(user.userId);
                            inviteAudienceController.operationFinished(user.userId);
                            applyMeetingInfo(meetingInfo);
                            String pullUrl = liveModel != null && liveModel.linkInfo != null
                                    ? liveModel.linkInfo.rtcPullUrl : null;
                            getMessageService().handleApplyJoinLinkMic(true, user.userId, pullUrl,
                                    requestId, meetingRevision, null);
                            showToast("已向" + (TextUtils.isEmpty(user.nick) ? "该观众" : user.nick) + "发送连麦邀请");
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(user.userId);
                            inviteAudienceController.operationFinished(user.userId);
                            showToast(errorMessage(error, "发送连麦邀请失败"));
                            fetchMeetingInfo(false);
                        }
                    });
                }
            });
        }

        private void respondToInvitation(final String requestId, final boolean agree) {
            // This path keys pendingInvitationOperations by request id, while the owner's invite
            // path keys the same set by user id.
            if (isOwner() || TextUtils.isEmpty(requestId) || !pendingInvitationOperations.add(requestId)) return;
            LinkMicInviteRespondRequest request = new LinkMicInviteRespondRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.agree = agree;
            AppServerApi.instance().respondLinkMicInvitation(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(requestId);
                            if (agree) {
                                // pendingRequestId and the CONNECTING state are set before
                                // applyMeetingInfo, so the snapshot is applied with the connection
                                // already marked as connecting.
                                pendingRequestId = requestId;
                                connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                            }
                            applyMeetingInfo(meetingInfo);
                            if (agree) {
                                // meetingRevision is read after applyMeetingInfo, so the message
                                // carries the revision of the snapshot just applied.
                                getMessageService().applyJoinLinkMic(anchorId, requestId, true, true,
                                        meetingRevision, null);
                                showToast("已接受邀请，正在建立连线");
                            } else {
                                getMessageService().cancelApplyJoinLinkMic(anchorId, requestId,
                                        meetingRevision, null);
                                showToast("已暂不参与本次连线");
                            }
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    LiveLinkMicRenderComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(requestId);
                            // The own invitation is re-posted so the invitation UI can show it
                            // again after the failed response.
                            postEvent("LinkMicInvitationChanged", findOwnInvitation(currentMeetingInfo), true);
                            showToast(errorMessage(error, "回应连麦邀请失败"));
                            fetchMeetingInfo(false);
                        }
                    });
                }
            });
        }
    }
}

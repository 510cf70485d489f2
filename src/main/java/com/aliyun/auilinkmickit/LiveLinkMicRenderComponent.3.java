package com.aliyun.auilinkmickit;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.alivc.auicommon.common.base.log.Logger;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.roompaas.message.AUIMessageService;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.roompaas.message.model.ApplyJoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.CameraStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.CancelApplyJoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.CommandUpdateCameraModel;
import com.aliyun.aliinteraction.roompaas.message.model.CommandUpdateMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.HandleApplyJoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.JoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.KickUserFromLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.LeaveLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.LinkMicNetworkStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.LinkMicSessionUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.LinkMicSpeakingUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.MicStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.StopLiveModel;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.GetMeetingInfoRequest;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LinkMicMemberRequest;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.config.LiveEvent;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {

    private static final String TAG;
    private static final long[] DEPARTURE_REQUEST_DELAYS_MS;

    private final FrameLayout stage;
    private final Component component = new Component();
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();

    private LiveModel liveModel;
    private LiveContext sessionContext;
    private LiveLinkMicPushManager pushManager;
    private LiveLinkMicPushManager.Callback pushCallback;
    private SimpleOnMessageListener messageListener;

    private String mainUserId;
    private String anchorId;
    /**
     * Starts at -1 so any session update with revision 0 or higher counts as newer.
     */
    private long meetingRevision = -1L;
    private boolean localPreviewStarted;
    private String pendingRequestId;
    private boolean departureApplication;
    private boolean fetchInFlight;
    private boolean localServerConfirmed;
    /**
     * Defaults to true, so an audience preview binds unless the camera was explicitly turned off.
     */
    private boolean desiredCameraOpened = true;
    private FrameLayout boundLocalPreviewContainer;
    private LocalPreviewBindTask localPreviewBindTask;
    private boolean destroyed;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            component.fetchMeetingInfo(false);
        }
    };

    private final class LocalPreviewBindTask implements Runnable,
            OnLayoutChangeListener, OnAttachStateChangeListener {
        private final FrameLayout container;
        private final boolean anchorPreview;
        private boolean cancelled;

        private LocalPreviewBindTask(FrameLayout container, boolean anchorPreview) {
            this.container = container;
            this.anchorPreview = anchorPreview;
        }

        private boolean matches(FrameLayout targetContainer, boolean targetAnchorPreview) {
            return !cancelled && container == targetContainer && anchorPreview == targetAnchorPreview;
        }

        private void start() {
            container.addOnLayoutChangeListener(this);
            container.addOnAttachStateChangeListener(this);
            container.post(this);
        }

        @Override
        public void run() {
            // The task is dropped once a newer task replaces it, the view is destroyed, or push is
            // torn down, so a stale post cannot bind over a newer container.
            if (cancelled || destroyed || localPreviewBindTask != this || pushManager == null) {
                cancel();
                return;
            }
            // 观众端已不再推流或不需要摄像头时，放弃绑定本地预览。
            if (!anchorPreview && (!connectionState.hasActivePush() || !desiredCameraOpened)) {
                cancel();
                return;
            }
            // A view with no window or zero size is not an error: the task stays registered and
            // retries on the next layout or attach event.
            if (!LocalPreviewBindingPolicy.isViewReady(
                    container.getWindowToken() != null, container.getWidth(), container.getHeight())) {
                return;
            }

            boolean bound = anchorPreview
                    ? pushManager.updatePreview(container, true)
                    : pushManager.startPreview(container) != null;
            // A failed bind keeps the listeners, so the next non-empty layout pass tries again.
            if (!bound) {
                return;
            }

            Logger.i(TAG, "bind local preview once role=" + (anchorPreview ? "anchor" : "audience")
                    + ", size=" + container.getWidth() + "x" + container.getHeight());
            boundLocalPreviewContainer = container;
            localPreviewStarted = true;
            // Binding happens at most once per task; finish unregisters everything so later
            // layouts do not rebind.
            finish();
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Layouts that collapse to zero width or height are ignored, because binding could not
            // succeed yet.
            if (right > left && bottom > top) {
                container.post(this);
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            container.post(this);
        }

        /**
         * Detaching does not cancel the task; reattaching posts it again.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
        }

        private void finish() {
            container.removeCallbacks(this);
            container.removeOnLayoutChangeListener(this);
            container.removeOnAttachStateChangeListener(this);
            // Only clear the slot if it still points here, so finishing an old task never drops a
            // newer one.
            if (localPreviewBindTask == this) {
                localPreviewBindTask = null;
            }
        }

        private void cancel() {
            // Cancel is idempotent, so repeated stale runs or explicit cancels are harmless.
            if (cancelled) {
                return;
            }
            cancelled = true;
            finish();
        }
    }

    private interface DepartureCompletion {
        void onComplete(boolean serverConfirmed, MeetingInfo meetingInfo);
    }

    // 同一 liveId/requestId 只保留一个离开任务，后续业务流程只追加完成回调。
    private static final class DepartureCoordinator {
        /**
         * The handler and task map are static, so a departure keeps running after the component
         * that asked for it is gone.
         */
        private static final Handler HANDLER = new Handler(Looper.getMainLooper());
        private static final Map<String, DepartureTask> TASKS = new HashMap<>();

        private static void request(String liveId, String anchorId, String requestId,
                                    boolean application, AUIMessageService messageService,
                                    DepartureCompletion completion) {
            // TASKS is a plain HashMap, so every access is moved onto the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        request(liveId, anchorId, requestId, application, messageService, completion);
                    }
                });
                return;
            }
            // Without a live id or request id nothing can be sent; callers still get one
            // unconfirmed completion.
            if (TextUtils.isEmpty(liveId) || TextUtils.isEmpty(requestId)) {
                if (completion != null) {
                    completion.onComplete(false, null);
                }
                return;
            }

            // The application flag is part of the key, so cancelling an application and leaving a
            // joined session for the same request are separate tasks.
            String key = liveId + '|' + requestId + '|' + application;
            DepartureTask task = TASKS.get(key);
            if (task == null) {
                task = new DepartureTask(key, liveId, anchorId, requestId,
                        application, messageService);
                TASKS.put(key, task);
                task.start();
            } else {
                // A duplicate request does not restart the retries; it only fills in a message
                // service the first caller lacked.
                task.updateMessageService(messageService);
            }
            task.addCompletion(completion);
        }

        private static final class DepartureTask {
            private final String key;
            private final String liveId;
            private final String anchorId;
            private final String requestId;
            private final boolean application;
            private final List<DepartureCompletion> completions = new ArrayList<>();
            private AUIMessageService messageService;
            private boolean finished;

            private DepartureTask(String key, String liveId, String anchorId, String requestId,
                                  boolean application, AUIMessageService messageService) {
                this.key = key;
                this.liveId = liveId;
                this.anchorId = anchorId;
                this.requestId = requestId;
                this.application = application;
                this.messageService = messageService;
            }

            private void updateMessageService(AUIMessageService service) {
                // The first non-null service wins and is never replaced.
                if (messageService == null && service != null) {
                    messageService = service;
                }
            }

            private void addCompletion(DepartureCompletion completion) {
                if (completion != null) {
                    completions.add(completion);
                }
            }

            private void start() {
                // Every attempt is scheduled up front and each one runs regardless of earlier
                // errors; an attempt that fires after completion returns at once.
                for (long delayMs : DEPARTURE_REQUEST_DELAYS_MS) {
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchAttempt();
                        }
                    }, delayMs);
                }
                // 超时后以未确认的结果结束任务。
                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Attempts scheduled later than 4200 ms never send anything, because the
                        // task is already finished by then.
                        complete(false, null);
                    }
                }, 4200L);
            }

            private void launchAttempt() {
                if (finished) {
                    return;
                }
                LinkMicMemberRequest request = new LinkMicMemberRequest();
                request.id = liveId;
                request.requestId = requestId;
                InteractionCallback<MeetingInfo> callback = new InteractionCallback<MeetingInfo>() {
                    @Override
                    public void onSuccess(final MeetingInfo meetingInfo) {
                        // Success is posted to the main thread so it races the timeout on one
                        // thread; whichever runs first decides the result.
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                complete(true, meetingInfo);
                            }
                        });
                    }

                    // Errors are ignored here; the next scheduled attempt or the timeout settles
                    // the task.
                    @Override
                    public void onError(InteractionError error) {
                    }
                };
                try {
                    if (application) {
                        AppServerApi.instance().cancelLinkMicApplication(request).invoke(callback);
                    } else {
                        AppServerApi.instance().leaveLinkMic(request).invoke(callback);
                    }
                } catch (RuntimeException | LinkageError error) {
                    Logger.e(TAG, "request link-mic departure failed", error);
                }
            }

            private void complete(boolean serverConfirmed, MeetingInfo meetingInfo) {
                if (finished) {
                    return;
                }
                finished = true;
                // Removing the key first means a later request with the same key starts a fresh
                // task instead of joining a finished one.
                TASKS.remove(key);
                // The departure is broadcast only after server confirmation, with the server's
                // revision, so other clients do not act on an unconfirmed leave.
                if (serverConfirmed && meetingInfo != null && messageService != null) {
                    try {
                        if (application) {
                            messageService.cancelApplyJoinLinkMic(
                                    anchorId, requestId, meetingInfo.revision, null);
                        } else {
                            messageService.leaveLinkMic(
                                    "bySelf", requestId, meetingInfo.revision, null);
                        }
                    } catch (RuntimeException | LinkageError error) {
                        Logger.e(TAG, "broadcast link-mic departure failed", error);
                    }
                }

                // Callbacks run from a copy that is cleared first, so each runs exactly once even
                // if a callback re-enters.
                List<DepartureCompletion> callbacks = new ArrayList<>(completions);
                completions.clear();
                for (DepartureCompletion callback : callbacks) {
                    callback.onComplete(serverConfirmed, meetingInfo);
                }
            }
        }
    }

    private class Component extends BaseComponent {

        @Override
        public void onInit(LiveContext context) {
            super.onInit(context);
            Logger.i(TAG, "render pipeline=stable-surface-layer-v4");
            // With link-mic off, no callbacks or listeners are installed and liveModel stays null.
            if (!LinkMicFeature.isEnabled() || !supportLinkMic()) {
                stage.setVisibility(GONE);
                return;
            }

            liveModel = context.getLiveModel();
            sessionContext = context;
            anchorId = liveModel.anchorId;
            // The anchor is the main user until meeting info says otherwise.
            mainUserId = anchorId;
            pushManager = context.getLiveLinkMicPushManager();
            installPushCallback();
            installMessageListener();
        }

        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            fetchMeetingInfo(true);
        }

        private void installPushCallback() {
            pushCallback = new LiveLinkMicPushManager.Callback() {
                @Override
                public void onEvent(final LiveEvent event, Map<String, Object> params) {
                    // Push events can arrive off the UI thread; post moves handling onto it before
                    // any state is touched.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleLocalPushEvent(event);
                        }
                    });
                }

                @Override
                public void onMicrophoneVolumeUpdate(final int volume) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleLocalMicrophoneVolume(volume);
                        }
                    });
                }

                @Override
                public void onPullStateChanged(final String pullUrl, final boolean started) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleRemotePullState(pullUrl, started);
                        }
                    });
                }

                @Override
                public void onFirstRemoteVideoFrameDrawn(final String pullUrl) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleFirstRemoteVideoFrameDrawn(pullUrl);
                        }
                    });
                }
            };
            pushManager.setCallback(pushCallback);
        }

        private void installMessageListener() {
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onStopLive(AUIMessageModel<StopLiveModel> messageModel) {
                    // Only a non-owner that has left idle has local push to tear down when the
                    // live stops.
                    if (!isOwner() && connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                        stopLocalPushAndReset(false, false);
                    }
                }

                @Override
                public void onApplyJoinLinkMic(AUIMessageModel<ApplyJoinLinkMicModel> messageModel) {
                    if (isOwner()) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onCancelApplyJoinLinkMic(AUIMessageModel<CancelApplyJoinLinkMicModel> messageModel) {
                    if (isOwner()) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onHandleApplyJoinLinkMic(AUIMessageModel<HandleApplyJoinLinkMicModel> messageModel) {
                    // Only the anchor may decide an application; messages from anyone else are
                    // dropped.
                    if (isOwner() || messageModel == null || messageModel.data == null || !isAnchorMessage(messageModel)) {
                        return;
                    }
                    // Decisions about other viewers' requests only change the member list, so a
                    // refresh is enough.
                    if (!isOwnRequest(messageModel.data.requestId)) {
                        fetchMeetingInfo(false);
                        return;
                    }
                    if (messageModel.data.agree) {
                        fetchMeetingInfo(false);
                        return;
                    }
                    connectionState.transition(LinkMicConnectionStateMachine.Event.APPLICATION_REJECTED);
                    // The departure for a rejected request must cancel the application rather than
                    // leave a session.
                    departureApplication = true;
                    finishLocalSession(false, false);
                    showToast("主播暂未同意您的连线申请");
                    fetchMeetingInfo(false);
                }

                @Override
                public void onJoinLinkMic(AUIMessageModel<JoinLinkMicModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onLeaveLinkMic(AUIMessageModel<LeaveLinkMicModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onKickUserFromLinkMic(AUIMessageModel<KickUserFromLinkMicModel> messageModel) {
                    // A kick is applied only when the anchor sent it and it names this device's
                    // own request.
                    if (isOwner() || messageModel == null || messageModel.data == null
                            || !isAnchorMessage(messageModel)
                            || !isOwnRequest(messageModel.data.requestId)) {
                        return;
                    }
                    beginLocalDeparture(false, true, false);
                    showToast("主播已断开本次连线");
                    fetchMeetingInfo(false);
                }

                @Override
                public void onMicStatusUpdate(AUIMessageModel<MicStatusUpdateModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onCameraStatusUpdate(AUIMessageModel<CameraStatusUpdateModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onCommandMicUpdate(AUIMessageModel<CommandUpdateMicModel> messageModel) {
                    if (isOwner() || !connectionState.hasActivePush() || !isAnchorMessage(messageModel)) {
                        return;
                    }
                    // Only close commands trigger a refresh here; open commands are not acted on
                    // in this listener.
                    if (messageModel != null && messageModel.data != null && !messageModel.data.needOpenMic) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onCommandCameraUpdate(AUIMessageModel<CommandUpdateCameraModel> messageModel) {
                    if (isOwner() || !connectionState.hasActivePush() || !isAnchorMessage(messageModel)) {
                        return;
                    }
                    if (messageModel != null && messageModel.data != null && !messageModel.data.needOpenCamera) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onLinkMicSessionUpdate(AUIMessageModel<LinkMicSessionUpdateModel> messageModel) {
                    if (messageModel != null && messageModel.data != null && !isOwner()
                            && isAnchorMessage(messageModel)
                            && messageModel.data.revision > meetingRevision) {
                        // 只有版本比当前快照新时才刷新。
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onLinkMicNetworkStatusUpdate(AUIMessageModel<LinkMicNetworkStatusUpdateModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onLinkMicSpeakingUpdate(AUIMessageModel<LinkMicSpeakingUpdateModel> messageModel) {
                    if (messageModel == null || messageModel.senderInfo == null || messageModel.data == null) {
                        return;
                    }
                    LinkMicItemModel sender = findMember(messageModel.senderInfo.userId);
                    // A sender without a request id is accepted as is; otherwise the message must
                    // carry the sender's current request id, so speaking flags from an older
                    // session are ignored.
                    if (sender != null && (TextUtils.isEmpty(sender.requestId)
                            || TextUtils.equals(sender.requestId, messageModel.data.requestId))) {
                        updateSpeakingState(sender.userId, messageModel.data.speaking);
                    }
                }
            };
            getMessageService().addMessageListener(messageListener);
        }

        private boolean isAnchorMessage(AUIMessageModel<?> messageModel) {
            return messageModel != null && messageModel.senderInfo != null
                    && TextUtils.equals(anchorId, messageModel.senderInfo.userId);
        }

        private boolean isOwnRequest(String requestId) {
            LinkMicItemModel member = findLocalMember();
            // Before the server lists the local member, the pending request id stands in; if both
            // are empty no request counts as ours.
            String localRequestId = member == null ? pendingRequestId : member.requestId;
            return !TextUtils.isEmpty(requestId) && !TextUtils.isEmpty(localRequestId)
                    && TextUtils.equals(requestId, localRequestId);
        }

        private boolean isCurrentLocalRequest(String requestId) {
            // After destroy, no request counts as current, so late callbacks are ignored.
            return !destroyed && !TextUtils.isEmpty(requestId)
                    && TextUtils.equals(requestId, pendingRequestId);
        }

        private void fetchMeetingInfo(boolean initializing) {
            // Any queued refresh is dropped first so at most one is ever pending.
            removeCallbacks(refreshRunnable);
            // A busy, id-less or early call is not lost: it is turned into a scheduled refresh, so
            // bursts of messages collapse into later fetches.
            if (destroyed || fetchInFlight || TextUtils.isEmpty(getLiveId())) {
                if (!destroyed) {
                    scheduleRefresh();
                }
                return;
            }
            fetchInFlight = true;
            GetMeetingInfoRequest request = new GetMeetingInfoRequest();
            request.id = getLiveId();
            AppServerApi.instance().getMeetingInfo(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The in-flight flag is cleared on the UI thread before applying, so a
                            // fetch triggered while applying is not coalesced away.
                            fetchInFlight = false;
                            applyMeetingInfo(meetingInfo);
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            fetchInFlight = false;
                            // Failed fetches retry through the scheduled refresh rather than
                            // immediately.
                            scheduleRefresh();
                        }
                    });
                }
            });
        }

        private boolean isRtcStageParticipant() {
            if (isOwner()) {
                return true;
            }
            // An audience member joins the RTC stage only after the server confirmed it, the state
            // machine says joined, and the member list shows it connected.
            if (!localServerConfirmed || !connectionState.isJoined()) {
                return false;
            }
            LinkMicItemModel member = findLocalMember();
            return member != null && isConnectedMember(member);
        }
    }
}

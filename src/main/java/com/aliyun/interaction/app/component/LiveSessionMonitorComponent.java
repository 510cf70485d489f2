/*
 * Keeps one live room's session in step with the app server, for both the host and the audience.
 * An invisible view exposes an inner component that listens to group messages and pusher events,
 * and it runs repeating tasks on a main-looper handler. The host sends heartbeats, while the
 * audience polls for state. Server replies and broadcast messages feed one shared set of flags:
 * online count, rank, audience pause and resume, and the end of the live. Once `ended` is set,
 * neither timer can be restarted. A 409 error ends the session and closes the activity.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.alivc.auicommon.common.base.exposable.Callback;
import com.alivc.auicommon.common.biz.exposable.enums.LiveStatus;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.roompaas.message.model.StopLiveModel;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveState;
import com.aliyun.auiappserver.model.LiveStreamStateRequest;
import com.aliyun.auiappserver.model.StartLiveRequest;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.SimpleLiveEventHandler;
import com.aliyun.auipusher.config.LiveEvent;
import com.aliyun.interaction.app.LiveEndedActivity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Draws nothing and only holds the component; every flag below is shared between the inner
 * component and the two repeating tasks.
 */
public class LiveSessionMonitorComponent extends View implements ComponentHolder {
    private static final long HEARTBEAT_INTERVAL_MS = 10_000L;
    private static final long STATE_POLL_INTERVAL_MS = 5_000L;
    /**
     * Type of the group message that carries a JSON body with live_id and state; it is published
     * by the host and read by the audience.
     */
    private static final int STREAM_STATE_MESSAGE_TYPE = 10011;
    /**
     * Type of the group message whose JSON body carries the online count, read in
     * applyOnlineCount.
     */
    private static final int ONLINE_COUNT_MESSAGE_TYPE = 10016;
    private static final String STREAM_ACTIVE = "ACTIVE";
    private static final String STREAM_PAUSED = "PAUSED";
    /**
     * Attempts are counted from 0 and a retry is scheduled only while attempt < 6, so one state
     * sync makes at most 7 requests, 2 s apart.
     */
    private static final int STREAM_STATE_RETRY_LIMIT = 6;
    private static final long STREAM_STATE_RETRY_DELAY_MS = 2_000L;

    private final Component component = new Component();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself before sending, so a slow request never delays the next tick; sendHeartbeat
     * drops the tick if the previous request is still in flight. The loop dies when
     * heartbeatEnabled is cleared or ended is set.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (heartbeatEnabled && !ended) {
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                component.sendHeartbeat();
            }
        }
    };
    /**
     * Same self-reposting loop as the heartbeat, but it polls state every 5 s; stateInFlight keeps
     * requests from overlapping.
     */
    private final Runnable statePollTask = new Runnable() {
        @Override
        public void run() {
            if (statePollingEnabled && !ended) {
                handler.postDelayed(this, STATE_POLL_INTERVAL_MS);
                component.fetchState();
            }
        }
    };

    private boolean heartbeatEnabled;
    private boolean heartbeatInFlight;
    /**
     * Terminal flag: once true, both start methods refuse to run, and most handlers become no-ops.
     */
    private boolean ended;
    /**
     * Makes sure the leave request goes out at most once per room entry; onEnterRoomSuccess resets
     * it.
     */
    private boolean audienceLeaveSent;
    private boolean statePollingEnabled;
    private boolean stateInFlight;
    private boolean roomEntered;
    /**
     * True between the host going to background and coming back; it stops onActivityStop from
     * running twice.
     */
    private boolean hostBackgroundPaused;
    /**
     * True from the return to foreground until a first frame or a positive bitrate shows that
     * pushing has resumed.
     */
    private boolean hostRecovering;
    /**
     * Latest state the host wants the server to hold; pending syncs and retries compare against
     * it, so a stale PAUSED sync is dropped once the host wants ACTIVE.
     */
    private String desiredHostStreamState;
    /**
     * Last state applied to the audience player, so repeated messages or polls don't pause or
     * refresh the player again.
     */
    private String audienceStreamState;

    public LiveSessionMonitorComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keeps the view invisible, since it only holds the component and draws nothing.
        setVisibility(INVISIBLE);
    }

    public LiveSessionMonitorComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveSessionMonitorComponent(Context context) {
        this(context, null);
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {
        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            getMessageService().addMessageListener(new SimpleOnMessageListener() {
                @Override
                public void onStopLive(AUIMessageModel<StopLiveModel> message) {
                    // A stop-live message sends only the audience to the ended page; the host ends
                    // through handleState or the settlement event.
                    if (!isOwner()) {
                        showAudienceEndedPage();
                    }
                }

                @Override
                public void onRawMessageReceived(AUIMessageModel<String> message) {
                    if (message == null || TextUtils.isEmpty(message.data)) {
                        return;
                    }
                    // Online-count messages are handled for every role and from any sender, before
                    // the anchor-only filter below.
                    if (message.type == ONLINE_COUNT_MESSAGE_TYPE) {
                        applyOnlineCount(message.data);
                        return;
                    }
                    // Audience only trusts stream state messages sent by the anchor
                    if (isOwner() || message.type != STREAM_STATE_MESSAGE_TYPE || message.senderInfo == null
                            || !TextUtils.equals(getAnchorId(), message.senderInfo.userId)) {
                        return;
                    }
                    // A body that fails to parse, or a live_id for another room, is dropped
                    // without notice.
                    try {
                        JSONObject data = new JSONObject(message.data);
                        if (!TextUtils.equals(getLiveId(), data.optString("live_id"))) {
                            return;
                        }
                        applyAudienceStreamState(data.optString("state"));
                    } catch (Exception ignored) {
                    }
                }
            });
            liveService.addEventHandler(new SimpleLiveEventHandler() {
                @Override
                public void onPusherEvent(LiveEvent event, Map<String, Object> eventArgs) {
                    // Pusher events drive only the host's heartbeat and recovery; the audience
                    // uses state polling.
                    if (!isOwner()) {
                        return;
                    }
                    switch (event) {
                        // Any sign that pushing is live turns the heartbeat on; startHeartbeat
                        // does nothing if it is already running.
                        case PUSH_STARTED:
                        case RECONNECT_SUCCESS:
                        case NETWORK_RECOVERY:
                        case PUSH_RESUMED:
                            startHeartbeat();
                            break;
                        // The first pushed frame after a background pause is taken as proof of
                        // recovery, and ACTIVE is sent.
                        case FIRST_FRAME_PUSHED:
                            startHeartbeat();
                            completeHostRecovery();
                            break;
                        case UPLOAD_BITRATE_UPDATED:
                            // A bitrate update counts as recovery only when it reports a positive
                            // video bitrate.
                            if (hasPositiveBitrate(eventArgs)) {
                                completeHostRecovery();
                            }
                            break;
                        case PUSH_PAUSED:
                            // A pause caused by backgrounding, or seen during recovery, keeps the
                            // heartbeat running; any other pause stops it.
                            if (hostBackgroundPaused || hostRecovering) {
                                startHeartbeat();
                            } else {
                                stopHeartbeat();
                            }
                            break;
                        case PUSH_STOPPED:
                        case CONNECTION_LOST:
                        case CONNECTION_FAIL:
                        case RECONNECT_START:
                        case RECONNECT_FAIL:
                            stopHeartbeat();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * Accepts either liveId or live_id as the key. For example,
         * {"live_id":"a","onlineCount":12} in room "a" posts 12. A missing count defaults to -1,
         * and nothing is posted.
         */
        private void applyOnlineCount(String rawData) {
            try {
                JSONObject payload = new JSONObject(rawData);
                String liveId = payload.optString("liveId");
                if (TextUtils.isEmpty(liveId)) {
                    liveId = payload.optString("live_id");
                }
                if (!TextUtils.equals(getLiveId(), liveId)) {
                    return;
                }
                long onlineCount = payload.optLong("onlineCount", -1L);
                if (onlineCount >= 0) {
                    postEvent(LiveSessionActions.ONLINE_COUNT_CHANGED, onlineCount);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onEnterRoomSuccess(LiveModel data) {
            // Clearing audienceLeaveSent lets a new entry send its own leave request.
            roomEntered = true;
            audienceLeaveSent = false;
            // A room that has already ended opens the ended page for the audience and starts no
            // timer for anyone.
            if (getLiveStatus() == LiveStatus.END) {
                if (!isOwner()) {
                    showAudienceEndedPage();
                }
                return;
            }
            // In playback mode no heartbeat or polling is started.
            if (needPlayback()) {
                return;
            }
            if (!isOwner()) {
                // Null room data is treated as ACTIVE, so an audience joins in the playing state
                // and polling corrects it later.
                applyAudienceStreamState(data == null ? STREAM_ACTIVE : data.streamState);
                startStatePolling();
                return;
            }
            // A host who is not pushing yet gets the heartbeat later, from the PUSH_STARTED event.
            if (liveContext.isPushing()) {
                startHeartbeat();
            }
        }

        // Host went to background: mark the stream paused and release the camera
        @Override
        public void onActivityStop() {
            // Acts only for a host in a live room that is pushing right now, and only once per
            // trip to the background.
            if (!roomEntered || ended || !isOwner() || needPlayback()
                    || getLiveStatus() != LiveStatus.DOING || !liveContext.isPushing() || hostBackgroundPaused) {
                return;
            }
            hostBackgroundPaused = true;
            hostRecovering = false;
            // The desired state is set before the sync starts, because syncHostStreamState drops
            // any target that does not match it.
            desiredHostStreamState = STREAM_PAUSED;
            startHeartbeat();
            syncHostStreamState(STREAM_PAUSED, 0);
            liveService.getPusherService().closeCamera();
        }

        @Override
        public void onActivityStart() {
            if (!roomEntered || ended || !isOwner() || !hostBackgroundPaused) {
                return;
            }
            hostBackgroundPaused = false;
            // ACTIVE is not sent here; it waits for completeHostRecovery, after the reopened
            // camera actually pushes.
            hostRecovering = true;
            desiredHostStreamState = STREAM_ACTIVE;
            startHeartbeat();
            liveService.getPusherService().openCamera();
        }

        /**
         * Expects v_bitrate to be a Number; a missing key, another type, or 0 gives false.
         */
        private boolean hasPositiveBitrate(Map<String, Object> eventArgs) {
            if (eventArgs == null) {
                return false;
            }
            Object value = eventArgs.get("v_bitrate");
            return value instanceof Number && ((Number) value).longValue() > 0;
        }

        private void completeHostRecovery() {
            // Runs at most once per recovery, because hostRecovering is cleared right away and
            // pusher events may call it many times.
            if (!hostRecovering || ended || !isOwner()) {
                return;
            }
            hostRecovering = false;
            desiredHostStreamState = STREAM_ACTIVE;
            syncHostStreamState(STREAM_ACTIVE, 0);
        }

        /**
         * Sends the server the target state and, on success, broadcasts it. The check against
         * desiredHostStreamState is repeated on entry, on success and on error, so a reversal in
         * between cancels the rest of the chain.
         */
        private void syncHostStreamState(String targetState, int attempt) {
            if (ended || !isOwner() || !TextUtils.equals(desiredHostStreamState, targetState)) {
                return;
            }
            LiveStreamStateRequest request = new LiveStreamStateRequest();
            request.id = getLiveId();
            request.userId = getUserId();
            request.streamState = targetState;
            AppServerApi.instance().updateLiveStreamState(request).invoke(new InteractionCallback<LiveState>() {
                @Override
                public void onSuccess(LiveState data) {
                    if (!TextUtils.equals(desiredHostStreamState, targetState)) {
                        return;
                    }
                    publishStreamState(targetState);
                }

                @Override
                public void onError(InteractionError error) {
                    if (attempt >= STREAM_STATE_RETRY_LIMIT
                            || !TextUtils.equals(desiredHostStreamState, targetState)) {
                        return;
                    }
                    // Each retry runs through this method again, so it rechecks ended and the
                    // desired state before it sends.
                    handler.postDelayed(() -> syncHostStreamState(targetState, attempt + 1),
                            STREAM_STATE_RETRY_DELAY_MS);
                }
            });
        }

        /**
         * Best effort: the outcome of the send is ignored, and audience clients also learn the
         * state from polling. The body looks like
         * {"live_id":id,"state":"PAUSED","sent_at":millis}, sent with audit, mute check and
         * storage skipped.
         */
        private void publishStreamState(String state) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("live_id", getLiveId());
                payload.put("state", state);
                payload.put("sent_at", System.currentTimeMillis());

                SendMessageToGroupRequest request = new SendMessageToGroupRequest();
                request.groupId = getGroupId();
                request.msgType = STREAM_STATE_MESSAGE_TYPE;
                request.msgLevel = 1;
                request.data = payload.toString();
                request.skipAudit = true;
                request.skipMuteCheck = true;
                request.noStorage = true;
                getMessageService().getMessageService()
                        .sendMessageToGroup(request, new InteractionCallback<SendMessageToGroupResponse>() {
                    @Override
                    public void onSuccess(SendMessageToGroupResponse data) {
                    }

                    @Override
                    public void onError(InteractionError error) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        /**
         * Case-insensitive, so "paused" acts as PAUSED. Only changes do anything: PAUSED pauses
         * the player once, and ACTIVE refreshes the player only when it follows PAUSED. ACTIVE
         * from no prior state is just recorded, and other values are ignored.
         */
        private void applyAudienceStreamState(String rawState) {
            if (isOwner() || ended || TextUtils.isEmpty(rawState)) {
                return;
            }
            String state = rawState.toUpperCase();
            if (STREAM_PAUSED.equals(state)) {
                if (!STREAM_PAUSED.equals(audienceStreamState)) {
                    audienceStreamState = STREAM_PAUSED;
                    getPlayerService().pausePlay();
                    postEvent(LiveSessionActions.STREAM_PAUSED);
                }
                return;
            }
            if (STREAM_ACTIVE.equals(state)) {
                boolean resumeFromPaused = STREAM_PAUSED.equals(audienceStreamState);
                audienceStreamState = STREAM_ACTIVE;
                if (resumeFromPaused) {
                    postEvent(LiveSessionActions.STREAM_RECOVERING);
                    getPlayerService().refreshPlay();
                }
            }
        }

        /**
         * Builds the request used by heartbeat, state polling and leave; the values are read fresh
         * from the context on each call.
         */
        private StartLiveRequest createRequest() {
            StartLiveRequest request = new StartLiveRequest();
            request.id = getLiveId();
            request.userId = getUserId();
            request.nick = liveContext.getNick();
            request.avatar = liveContext.getAvatar();
            return request;
        }

        private void sendHeartbeat() {
            if (heartbeatInFlight || ended) {
                return;
            }
            heartbeatInFlight = true;
            // A success or a failure both clear the in-flight flag before handling, so the next
            // tick can send again.
            AppServerApi.instance().heartbeat(createRequest()).invoke(new InteractionCallback<LiveState>() {
                @Override
                public void onSuccess(LiveState data) {
                    heartbeatInFlight = false;
                    handleState(data);
                }

                @Override
                public void onError(InteractionError error) {
                    heartbeatInFlight = false;
                    handleSessionConflict(error);
                }
            });
        }

        private void fetchState() {
            if (stateInFlight || ended) {
                return;
            }
            stateInFlight = true;
            AppServerApi.instance().fetchLiveState(createRequest()).invoke(new InteractionCallback<LiveState>() {
                @Override
                public void onSuccess(LiveState data) {
                    stateInFlight = false;
                    handleState(data);
                }

                @Override
                public void onError(InteractionError error) {
                    stateInFlight = false;
                    handleSessionConflict(error);
                }
            });
        }

        /**
         * Rank and count are posted before the ended check, so stats still update after ending. A
         * null rank list is posted as an empty list. Only a status equal to END's value ends the
         * session: the audience goes to its ended page, and the host stops its timers and the
         * pusher.
         */
        private void handleState(LiveState state) {
            if (state != null) {
                if (!isOwner()) {
                    applyAudienceStreamState(state.streamState);
                }
                postEvent(LiveSessionActions.AUDIENCE_RANK_CHANGED,
                        state.topUsers != null ? state.topUsers : Collections.emptyList());
                if (state.onlineCount != null) {
                    postEvent(LiveSessionActions.ONLINE_COUNT_CHANGED, state.onlineCount);
                }
            }
            if (state == null || state.status != LiveStatus.END.value || ended) {
                return;
            }
            if (!isOwner()) {
                showAudienceEndedPage();
                return;
            }
            ended = true;
            stopHeartbeat();
            stopStatePolling();
            postEvent(LiveSessionActions.LIVE_ENDED);
            // The host ended page opens whether stopping the pusher succeeds or fails.
            liveService.getPusherService().stopLive(new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    showHostEndedPage();
                }

                @Override
                public void onError(String msg) {
                    showHostEndedPage();
                }
            });
        }

        // A 409 from the server means the session was taken over elsewhere
        private void handleSessionConflict(InteractionError error) {
            if (error == null || !"409".equals(error.code) || ended) {
                return;
            }
            ended = true;
            roomEntered = false;
            stopHeartbeat();
            stopStatePolling();
            postEvent(LiveSessionActions.FORCE_REMOVED);
            if (liveContext.getActivity() != null && !liveContext.getActivity().isFinishing()) {
                String message = TextUtils.isEmpty(error.msg) ? "该账号正在其他设备使用直播" : error.msg;
                Toast.makeText(liveContext.getActivity(), message, Toast.LENGTH_LONG).show();
                handler.postDelayed(() -> {
                    if (liveContext.getActivity() != null && !liveContext.getActivity().isFinishing()) {
                        liveContext.getActivity().finish();
                    }
                }, 500L);
            }
        }

        private void showHostEndedPage() {
            // Uses BaseComponent's activity field and does nothing while that activity is null or
            // finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            LiveEndedActivity.openHost(activity, liveContext.getLiveModel());
        }

        private void showAudienceEndedPage() {
            // Setting ended first means repeated stop messages or polls open the ended page only
            // once.
            if (ended || isOwner()) {
                return;
            }
            ended = true;
            stopHeartbeat();
            stopStatePolling();
            postEvent(LiveSessionActions.LIVE_ENDED);
            LiveEndedActivity.open(liveContext.getActivity(), liveContext.getLiveModel());
        }

        @Override
        public void onEvent(String event, Object... arg) {
            // Settlement requested by the host ends the session locally without calling the
            // server.
            if (LiveSessionActions.OPEN_HOST_SETTLEMENT.equals(event) && isOwner()) {
                ended = true;
                stopHeartbeat();
                stopStatePolling();
                showHostEndedPage();
                return;
            }
            // A force-removed audience stops its timers but is not marked ended.
            if (LiveSessionActions.FORCE_REMOVED.equals(event) && !isOwner()) {
                stopHeartbeat();
                stopStatePolling();
                roomEntered = false;
            }
        }

        /**
         * Both onActivityFinish and onActivityDestroy call this; audienceLeaveSent and roomEntered
         * keep it to one request. A failed request is retried once, with no callback.
         */
        private void notifyAudienceLeave() {
            if (isOwner() || audienceLeaveSent || !roomEntered) {
                return;
            }
            audienceLeaveSent = true;
            roomEntered = false;
            AppServerApi.instance().leaveLive(createRequest()).invoke(new InteractionCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onError(InteractionError error) {
                    AppServerApi.instance().leaveLive(createRequest()).invoke(null);
                }
            });
        }

        @Override
        public void onActivityFinish() {
            notifyAudienceLeave();
            super.onActivityFinish();
        }

        @Override
        public void onActivityDestroy() {
            notifyAudienceLeave();
            heartbeatEnabled = false;
            statePollingEnabled = false;
            roomEntered = false;
            desiredHostStreamState = null;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Posts the first heartbeat right away rather than after a delay; removing the task first
     * keeps only one copy of the loop queued.
     */
    private void startHeartbeat() {
        if (heartbeatEnabled || ended) {
            return;
        }
        heartbeatEnabled = true;
        handler.removeCallbacks(heartbeatTask);
        handler.post(heartbeatTask);
    }

    private void stopHeartbeat() {
        heartbeatEnabled = false;
        handler.removeCallbacks(heartbeatTask);
    }

    /**
     * Same guard as startHeartbeat: a second start while polling is running, or any start after
     * ended, is ignored.
     */
    private void startStatePolling() {
        if (statePollingEnabled || ended) {
            return;
        }
        statePollingEnabled = true;
        handler.removeCallbacks(statePollTask);
        handler.post(statePollTask);
    }

    private void stopStatePolling() {
        statePollingEnabled = false;
        handler.removeCallbacks(statePollTask);
    }
}

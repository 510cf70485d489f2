/*
 * Sends and receives a live room's commands as typed messages in one IM group. Each sending method
 * fills a model, and request turns it into a group request whose data is the model's JSON, which
 * send hands to GroupMessageService with the caller's callback adapted. Incoming messages and
 * reconnects arrive through the service's listener and are posted to the main thread, where
 * dispatch picks each one's type, parses its data into the matching model and calls every
 * registered listener. The group id is fixed at construction, and leaveGroup drops all listeners.
 */
package com.aliyun.aliinteraction.roompaas.message;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alivc.auimessage.GroupMessageService;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.alivc.auimessage.model.message.JoinGroupMessage;
import com.alivc.auimessage.model.message.LeaveGroupMessage;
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
import com.aliyun.auiappserver.AppServerTokenManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live room's messages: its group on the IM service, the room commands sent to that group as
 * typed messages, and the listeners that hear them (on the main thread).
 */
public class AUIMessageService {

    /**
     * The sending methods and dispatch share these numbers, so a type's number must be the same
     * for sender and receiver.
     */
    public static final int TYPE_START_LIVE = 1001;
    public static final int TYPE_STOP_LIVE = 1002;
    public static final int TYPE_UPDATE_NOTICE = 1003;
    public static final int TYPE_MIC_STATUS = 1004;
    public static final int TYPE_CAMERA_STATUS = 1005;
    public static final int TYPE_APPLY_JOIN_LINK_MIC = 1006;
    public static final int TYPE_CANCEL_APPLY_JOIN_LINK_MIC = 1007;
    public static final int TYPE_HANDLE_APPLY_JOIN_LINK_MIC = 1008;
    public static final int TYPE_JOIN_LINK_MIC = 1009;
    public static final int TYPE_LEAVE_LINK_MIC = 1010;
    public static final int TYPE_KICK_USER_FROM_LINK_MIC = 1011;
    public static final int TYPE_COMMAND_MIC = 1012;
    public static final int TYPE_COMMAND_CAMERA = 1013;
    public static final int TYPE_LINK_MIC_SESSION = 1014;
    public static final int TYPE_LINK_MIC_NETWORK = 1015;
    public static final int TYPE_LINK_MIC_SPEAKING = 1016;
    /**
     * The two group types are only received here; no method of this class sends them.
     */
    public static final int TYPE_JOIN_GROUP = 1100;
    public static final int TYPE_LEAVE_GROUP = 1101;

    private final String groupId;
    private final GroupMessageService messageService;
    /**
     * Copy-on-write: dispatch iterates a snapshot, so a listener may add or remove listeners from
     * inside a callback, and other threads may register while dispatch runs.
     */
    private final List<SimpleOnMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Service callbacks may come on any thread; posting through this handler puts every listener
     * call on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public AUIMessageService(String groupId) {
        this.groupId = groupId;
        // The app server token is read once here; a token changed later does not reach this
        // service.
        messageService = new GroupMessageService(AppServerTokenManager.getAppServerToken(),
                new GroupMessageService.Listener() {
                    @Override
                    public void onMessage(AUIMessageModel<String> message) {
                        // Dispatch runs when the post runs, so the listeners notified are those
                        // registered at that moment, not those present when the message came in.
                        main.post(() -> dispatch(message));
                    }

                    @Override
                    public void onReconnected() {
                        main.post(() -> {
                            for (SimpleOnMessageListener listener : listeners) {
                                listener.onReconnectSuccess();
                            }
                        });
                    }
                });
    }

    /**
     * Gives callers the underlying service for calls this class doesn't wrap.
     */
    public GroupMessageService getMessageService() {
        return messageService;
    }

    /**
     * Null is ignored and an equal listener is added only once, so each listener hears a message
     * once.
     */
    public void addMessageListener(SimpleOnMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing an absent or null listener does nothing.
     */
    public void removeMessageListener(SimpleOnMessageListener listener) {
        listeners.remove(listener);
    }

    public void joinGroup(String nick, String avatar, InteractionCallback<Void> callback) {
        messageService.joinGroup(groupId, nick, avatar, callback);
    }

    /**
     * Listeners are cleared first, so messages already posted to the main thread reach no one; no
     * callback is given, so the leave's result isn't reported.
     */
    public void leaveGroup() {
        listeners.clear();
        messageService.leaveGroup(null);
    }

    public void startLive(InteractionCallback<Void> callback) {
        // The message has no fields; its type alone says the live started.
        send(TYPE_START_LIVE, new Object(), callback);
    }

    public void updateNotice(String notice, InteractionCallback<Void> callback) {
        // Sent as {"notice": notice}.
        send(TYPE_UPDATE_NOTICE, Collections.singletonMap("notice", notice), callback);
    }

    public void updateMicStatus(boolean micOpened, InteractionCallback<Void> callback) {
        // The short form sends a null requestId and revision 0.
        updateMicStatus(micOpened, null, 0, callback);
    }

    /**
     * requestId and revision are passed through as given; nothing here checks their order or
     * uniqueness.
     */
    public void updateMicStatus(boolean micOpened, String requestId, long revision, InteractionCallback<Void> callback) {
        MicStatusUpdateModel model = new MicStatusUpdateModel();
        model.micOpened = micOpened;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_MIC_STATUS, model, callback);
    }

    public void updateCameraStatus(boolean cameraOpened, InteractionCallback<Void> callback) {
        // Same defaults as the microphone's short form: null requestId, revision 0.
        updateCameraStatus(cameraOpened, null, 0, callback);
    }

    public void updateCameraStatus(boolean cameraOpened, String requestId, long revision,
                                   InteractionCallback<Void> callback) {
        CameraStatusUpdateModel model = new CameraStatusUpdateModel();
        model.cameraOpened = cameraOpened;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_CAMERA_STATUS, model, callback);
    }

    public void applyJoinLinkMic(String anchorId, String requestId, boolean micOpened, boolean cameraOpened,
                                 long revision, InteractionCallback<Void> callback) {
        ApplyJoinLinkMicModel model = new ApplyJoinLinkMicModel();
        model.anchorId = anchorId;
        model.requestId = requestId;
        model.micOpened = micOpened;
        model.cameraOpened = cameraOpened;
        model.revision = revision;
        send(TYPE_APPLY_JOIN_LINK_MIC, model, callback);
    }

    public void cancelApplyJoinLinkMic(String anchorId, String requestId, long revision,
                                       InteractionCallback<Void> callback) {
        CancelApplyJoinLinkMicModel model = new CancelApplyJoinLinkMicModel();
        model.anchorId = anchorId;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_CANCEL_APPLY_JOIN_LINK_MIC, model, callback);
    }

    public void leaveLinkMic(String reason, String requestId, long revision, InteractionCallback<Void> callback) {
        LeaveLinkMicModel model = new LeaveLinkMicModel();
        model.reason = reason;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_LEAVE_LINK_MIC, model, callback);
    }

    public void joinLinkMic(String rtcPullUrl, String requestId, long revision, InteractionCallback<Void> callback) {
        JoinLinkMicModel model = new JoinLinkMicModel();
        model.rtcPullUrl = rtcPullUrl;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_JOIN_LINK_MIC, model, callback);
    }

    public void updateLinkMicNetworkStatus(String requestId, String networkState, long revision,
                                           InteractionCallback<Void> callback) {
        LinkMicNetworkStatusUpdateModel model = new LinkMicNetworkStatusUpdateModel();
        model.requestId = requestId;
        model.networkState = networkState;
        model.revision = revision;
        send(TYPE_LINK_MIC_NETWORK, model, callback);
    }

    /**
     * Unlike the other link-mic updates, this model carries no revision.
     */
    public void updateLinkMicSpeaking(String requestId, boolean speaking, InteractionCallback<Void> callback) {
        LinkMicSpeakingUpdateModel model = new LinkMicSpeakingUpdateModel();
        model.requestId = requestId;
        model.speaking = speaking;
        send(TYPE_LINK_MIC_SPEAKING, model, callback);
    }

    /**
     * A refusal is sent too, with the rtcPullUrl exactly as the caller gave it.
     */
    public void handleApplyJoinLinkMic(boolean agree, String userId, String rtcPullUrl, String requestId,
                                       long revision, InteractionCallback<Void> callback) {
        HandleApplyJoinLinkMicModel model = new HandleApplyJoinLinkMicModel();
        model.agree = agree;
        model.userId = userId;
        model.rtcPullUrl = rtcPullUrl;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_HANDLE_APPLY_JOIN_LINK_MIC, model, callback);
    }

    /**
     * Commands carry only the target user and the wanted state, with no requestId or revision.
     */
    public void commandUpdateMic(String userId, boolean open, InteractionCallback<Void> callback) {
        CommandUpdateMicModel model = new CommandUpdateMicModel();
        model.userId = userId;
        model.needOpenMic = open;
        send(TYPE_COMMAND_MIC, model, callback);
    }

    public void commandUpdateCamera(String userId, boolean open, InteractionCallback<Void> callback) {
        CommandUpdateCameraModel model = new CommandUpdateCameraModel();
        model.userId = userId;
        model.needOpenCamera = open;
        send(TYPE_COMMAND_CAMERA, model, callback);
    }

    /**
     * Reports only success or failure; the overload below also returns the sent message's id.
     */
    public void kickUserFromLinkMic(String userId, String requestId, long revision, InteractionCallback<Void> callback) {
        KickUserFromLinkMicModel model = new KickUserFromLinkMicModel();
        model.userId = userId;
        model.requestId = requestId;
        model.revision = revision;
        send(TYPE_KICK_USER_FROM_LINK_MIC, model, callback);
    }

    /**
     * The callback gets the sent message's id.
     */
    public void kickUserFromLinkMic(String userId, InteractionCallback<String> callback) {
        KickUserFromLinkMicModel model = new KickUserFromLinkMicModel();
        model.userId = userId;
        messageService.sendMessageToGroup(request(TYPE_KICK_USER_FROM_LINK_MIC, model),
                new InteractionCallback<SendMessageToGroupResponse>() {
                    @Override
                    public void onSuccess(SendMessageToGroupResponse data) {
                        if (callback != null) {
                            // A null response gives a null id rather than throwing.
                            callback.onSuccess(data == null ? null : data.messageId);
                        }
                    }

                    @Override
                    public void onError(InteractionError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
    }

    public void updateLinkMicSession(boolean enabled, String layout, String mainUserId, long revision,
                                     InteractionCallback<Void> callback) {
        LinkMicSessionUpdateModel model = new LinkMicSessionUpdateModel();
        model.enabled = enabled;
        model.layout = layout;
        model.mainUserId = mainUserId;
        model.revision = revision;
        send(TYPE_LINK_MIC_SESSION, model, callback);
    }

    /**
     * Every outgoing message is built with the same flags; with skipMuteCheck true, a muted
     * sender's commands are not refused.
     */
    private SendMessageToGroupRequest request(int type, Object model) {
        SendMessageToGroupRequest request = new SendMessageToGroupRequest();
        request.groupId = groupId;
        request.msgType = type;
        request.msgLevel = 1;
        // Receivers turn this JSON text back into the model with typed.
        request.data = JSON.toJSONString(model);
        request.skipAudit = true;
        request.skipMuteCheck = true;
        request.noStorage = true;
        return request;
    }

    /**
     * The callback is optional, and on success it always receives null, as the response is
     * dropped.
     */
    private void send(int type, Object model, InteractionCallback<Void> callback) {
        messageService.sendMessageToGroup(request(type, model), new InteractionCallback<SendMessageToGroupResponse>() {
            @Override
            public void onSuccess(SendMessageToGroupResponse data) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(InteractionError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Copies type and sender, then parses the JSON data into the given class.
     */
    private static <T> AUIMessageModel<T> typed(AUIMessageModel<String> message, Class<T> type) {
        AUIMessageModel<T> model = new AUIMessageModel<>();
        model.type = message.type;
        model.senderInfo = message.senderInfo;
        model.data = JSON.parseObject(message.data, type);
        return model;
    }

    /**
     * typed is called once per listener, so each listener gets its own parsed model and a change
     * one makes isn't seen by the next.
     */
    private void dispatch(AUIMessageModel<String> message) {
        for (SimpleOnMessageListener listener : listeners) {
            switch (message.type) {
                // Start-live and notice messages reach no listener.
                case TYPE_START_LIVE:
                case TYPE_UPDATE_NOTICE:
                    break;
                case TYPE_STOP_LIVE:
                    listener.onStopLive(typed(message, StopLiveModel.class));
                    break;
                case TYPE_JOIN_GROUP:
                    listener.onJoinGroup(typed(message, JoinGroupMessage.class));
                    break;
                case TYPE_LEAVE_GROUP:
                    listener.onLeaveGroup(typed(message, LeaveGroupMessage.class));
                    break;
                case TYPE_MIC_STATUS:
                    listener.onMicStatusUpdate(typed(message, MicStatusUpdateModel.class));
                    break;
                case TYPE_CAMERA_STATUS:
                    listener.onCameraStatusUpdate(typed(message, CameraStatusUpdateModel.class));
                    break;
                case TYPE_APPLY_JOIN_LINK_MIC:
                    listener.onApplyJoinLinkMic(typed(message, ApplyJoinLinkMicModel.class));
                    break;
                case TYPE_CANCEL_APPLY_JOIN_LINK_MIC:
                    listener.onCancelApplyJoinLinkMic(typed(message, CancelApplyJoinLinkMicModel.class));
                    break;
                case TYPE_HANDLE_APPLY_JOIN_LINK_MIC:
                    listener.onHandleApplyJoinLinkMic(typed(message, HandleApplyJoinLinkMicModel.class));
                    break;
                case TYPE_JOIN_LINK_MIC:
                    listener.onJoinLinkMic(typed(message, JoinLinkMicModel.class));
                    break;
                case TYPE_LEAVE_LINK_MIC:
                    listener.onLeaveLinkMic(typed(message, LeaveLinkMicModel.class));
                    break;
                case TYPE_KICK_USER_FROM_LINK_MIC:
                    listener.onKickUserFromLinkMic(typed(message, KickUserFromLinkMicModel.class));
                    break;
                case TYPE_COMMAND_MIC:
                    listener.onCommandMicUpdate(typed(message, CommandUpdateMicModel.class));
                    break;
                case TYPE_COMMAND_CAMERA:
                    listener.onCommandCameraUpdate(typed(message, CommandUpdateCameraModel.class));
                    break;
                case TYPE_LINK_MIC_SESSION:
                    listener.onLinkMicSessionUpdate(typed(message, LinkMicSessionUpdateModel.class));
                    break;
                case TYPE_LINK_MIC_NETWORK:
                    listener.onLinkMicNetworkStatusUpdate(typed(message, LinkMicNetworkStatusUpdateModel.class));
                    break;
                case TYPE_LINK_MIC_SPEAKING:
                    listener.onLinkMicSpeakingUpdate(typed(message, LinkMicSpeakingUpdateModel.class));
                    break;
                // Unknown types, such as 2000, go to listeners as they came, with their data still
                // a JSON string.
                default:
                    listener.onRawMessageReceived(message);
            }
        }
    }
}

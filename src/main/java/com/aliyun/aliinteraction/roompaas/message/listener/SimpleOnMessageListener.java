/*
 * Subscribers extend this class and override only the callbacks they need, so a new message kind
 * can be added here as one more empty method without changing any existing subclass. Each typed
 * callback receives an AUIMessageModel whose payload is one of the room's message models.
 * LiveMessageComponent, for example, overrides just onJoinGroup and onRawMessageReceived.
 */
package com.aliyun.aliinteraction.roompaas.message.listener;

import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.message.JoinGroupMessage;
import com.alivc.auimessage.model.message.LeaveGroupMessage;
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

/**
 * Hears a live room's messages; every callback does nothing unless overridden. Called on the
 * main thread.
 */
public class SimpleOnMessageListener {

    /**
     * This is the only callback without an argument, so a subclass gets no message to read from
     * it.
     */
    public void onReconnectSuccess() {
    }

    public void onStopLive(AUIMessageModel<StopLiveModel> message) {
    }

    public void onJoinGroup(AUIMessageModel<JoinGroupMessage> message) {
    }

    public void onLeaveGroup(AUIMessageModel<LeaveGroupMessage> message) {
    }

    public void onJoinLinkMic(AUIMessageModel<JoinLinkMicModel> message) {
    }

    public void onLeaveLinkMic(AUIMessageModel<LeaveLinkMicModel> message) {
    }

    public void onMicStatusUpdate(AUIMessageModel<MicStatusUpdateModel> message) {
    }

    public void onCameraStatusUpdate(AUIMessageModel<CameraStatusUpdateModel> message) {
    }

    /**
     * The apply, cancel and handle payloads share requestId and revision, and the apply and cancel
     * payloads also name the anchorId they target.
     */
    public void onApplyJoinLinkMic(AUIMessageModel<ApplyJoinLinkMicModel> message) {
    }

    public void onCancelApplyJoinLinkMic(AUIMessageModel<CancelApplyJoinLinkMicModel> message) {
    }

    public void onHandleApplyJoinLinkMic(AUIMessageModel<HandleApplyJoinLinkMicModel> message) {
    }

    public void onKickUserFromLinkMic(AUIMessageModel<KickUserFromLinkMicModel> message) {
    }

    /**
     * Command payloads carry only the target userId and the wanted on or off flag, with no
     * requestId or revision.
     */
    public void onCommandMicUpdate(AUIMessageModel<CommandUpdateMicModel> message) {
    }

    public void onCommandCameraUpdate(AUIMessageModel<CommandUpdateCameraModel> message) {
    }

    /**
     * The session payload has a revision, layout and mainUserId but no requestId.
     */
    public void onLinkMicSessionUpdate(AUIMessageModel<LinkMicSessionUpdateModel> message) {
    }

    public void onLinkMicNetworkStatusUpdate(AUIMessageModel<LinkMicNetworkStatusUpdateModel> message) {
    }

    /**
     * The speaking payload has a requestId but no revision, unlike most link-mic payloads here.
     */
    public void onLinkMicSpeakingUpdate(AUIMessageModel<LinkMicSpeakingUpdateModel> message) {
    }

    /**
     * Receives the undecoded string body, and callers filter on message.type themselves;
     * LiveMessageComponent, for instance, checks for type 10001 before it parses the JSON.
     */
    public void onRawMessageReceived(AUIMessageModel<String> message) {
    }
}

/*
 * Holds the activity, LiveContext and LiveService that onInit copies from the context, and gives
 * subclasses shortcuts to the room's ids and services. Lifecycle and event hooks are empty, so a
 * subclass overrides only the ones it uses. Most getters dereference liveContext directly and so
 * need onInit to have run first. isOwner and postEvent check for null instead, and showToast
 * checks the activity.
 */
package com.aliyun.aliinteraction.uikit.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alivc.auicommon.common.biz.exposable.enums.LiveStatus;
import com.aliyun.aliinteraction.roompaas.message.AUIMessageService;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.LivePlayerService;
import com.aliyun.auipusher.LiveService;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;
import com.aliyun.auipusher.LiveRole;

/**
 * A component with nothing to do for any room call; subclasses override what they need.
 */
public class BaseComponent implements IComponent {

    protected Activity activity;

    protected LiveContext liveContext;

    protected LiveService liveService;

    @Override
    public void onInit(LiveContext liveContext) {
        // All three fields come from the same context, so they are set together here and stay null
        // until this call.
        this.liveContext = liveContext;
        this.activity = liveContext.getActivity();
        this.liveService = liveContext.getLiveService();
    }

    @Override
    public void onEnterRoomSuccess(LiveModel liveModel) {
    }

    @Override
    public void onEvent(String event, Object... args) {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityFinish() {
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean interceptBackKey() {
        return false;
    }

    /**
     * True in the anchor's own room.
     */
    public boolean isOwner() {
        // Before onInit this is false, so an unset context is treated as the audience.
        return liveContext != null && liveContext.getRole() == LiveRole.ANCHOR;
    }

    public void showToast(String text) {
        if (activity == null || TextUtils.isEmpty(text)) {
            return;
        }
        // Posting to the main looper lets callbacks on other threads call this; a null activity or
        // empty text shows nothing.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    public void postEvent(String event, Object... args) {
        if (liveContext != null) {
            // Dropped silently before onInit.
            liveContext.postEvent(event, args);
        }
    }

    public String getLiveId() {
        return liveContext.getLiveId();
    }

    public String getUserId() {
        return liveContext.getUserId();
    }

    protected String getGroupId() {
        return liveContext.getGroupId();
    }

    protected String getAnchorId() {
        return liveContext.getAnchorId();
    }

    protected AUIMessageService getMessageService() {
        return liveContext.getMessageService();
    }

    /** The RTC engine of link-mic; there is one in every room. */
    public LiveLinkMicPushManager getLiveLinkMicPushManager() {
        return liveContext.getLiveLinkMicPushManager();
    }

    protected LivePlayerService getPlayerService() {
        // Uses the liveService field, so this also needs onInit to have run first.
        return liveService.getPlayerService();
    }

    /**
     * True for a live that the app server gave link-mic addresses.
     */
    protected boolean supportLinkMic() {
        // Reads the live model held by the context; a null linkInfo gives false.
        return liveContext.getLiveModel().linkInfo != null;
    }

    protected LiveStatus getLiveStatus() {
        return liveContext.getLiveStatus();
    }

    /**
     * Rooms opened by this kit play the live stream, never a replay.
     */
    protected boolean needPlayback() {
        return false;
    }
}

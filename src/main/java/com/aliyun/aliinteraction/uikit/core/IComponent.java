package com.aliyun.aliinteraction.uikit.core;

import android.content.Intent;

import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.LiveContext;

/**
 * A part of the live room, driven by the room activity.
 */
public interface IComponent {

    void onInit(LiveContext liveContext);

    void onEnterRoomSuccess(LiveModel liveModel);

    void onEvent(String event, Object... args);

    void onActivityStart();

    void onActivityStop();

    void onActivityFinish();

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * True when the component consumed Back.
     */
    boolean interceptBackKey();
}

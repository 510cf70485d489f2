package com.aliyun.interaction.app;

import android.app.Activity;

import com.alivc.auicommon.common.base.exposable.Callback;
import com.aliyun.auipusher.LiveRole;

/**
 * Opens a live room for the anchor or the audience.
 */
public class LivePrototype {

    private static final LivePrototype INSTANCE = new LivePrototype();

    public static LivePrototype getInstance() {
        return INSTANCE;
    }

    public void setup(Activity activity, OpenLiveParam param, Callback<String> callback) {
        callback.onError("直播间暂不可用");
    }

    public static class OpenLiveParam {

        public LiveRole role;

        public String nick;

        public String avatar;

        public String notice;

        public String userExtension;

        /**
         * The anchor's title for a new live.
         */
        public String title;

        public String liveId;

        public int model;
    }
}

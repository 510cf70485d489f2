/*
 * Starts a live room in two steps: first get a LiveModel from the app server, then launch
 * LiveActivity with it. An anchor without a liveId creates a new live, and the request carries a
 * JSON extend string built from the avatar and user extension. Every other case fetches the live
 * by id for the current user. Both requests answer through one callback. That callback rejects a
 * missing live or empty id, opens the room and then reports the id.
 */
package com.aliyun.interaction.app;

import android.app.Activity;
import android.text.TextUtils;

import com.alivc.auicommon.common.base.exposable.Callback;
import com.alivc.auicommon.common.roombase.Const;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.CreateLiveRequest;
import com.aliyun.auiappserver.model.LiveBusinessRequest;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.LiveRole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a live room: an anchor with no liveId gets a new live created on the app server, anyone
 * else loads the live by its id; then the room starts and the callback gets the liveId.
 */
public class LivePrototype {

    /**
     * One eagerly created instance; it keeps no state between calls.
     */
    private static final LivePrototype INSTANCE = new LivePrototype();

    public static LivePrototype getInstance() {
        return INSTANCE;
    }

    public void setup(Activity activity, OpenLiveParam param, Callback<String> callback) {
        InteractionCallback<LiveModel> open = new InteractionCallback<LiveModel>() {
            @Override
            public void onSuccess(LiveModel live) {
                // A null live or empty id fails with a fixed message and opens nothing.
                if (live == null || TextUtils.isEmpty(live.id)) {
                    callback.onError("直播间不存在");
                    return;
                }
                // The room is launched before the caller hears success.
                LiveActivity.open(activity, param, live);
                callback.onSuccess(live.id);
            }

            @Override
            public void onError(InteractionError error) {
                callback.onError(error.msg);
            }
        };
        // An anchor with a liveId goes to the fetch below and joins that live instead of creating
        // a new one.
        if (param.role == LiveRole.ANCHOR && TextUtils.isEmpty(param.liveId)) {
            CreateLiveRequest request = new CreateLiveRequest();
            // An empty or null title falls back to the nick plus a fixed suffix: nick "A" gives
            // "A的直播".
            request.title = TextUtils.isEmpty(param.title) ? param.nick + "的直播" : param.title;
            request.notice = param.notice;
            // The anchor id comes from Const, not from param.
            request.anchor = Const.getUserId();
            request.anchorNick = param.nick;
            request.extend = extend(param);
            request.model = param.model;
            AppServerApi.instance().createLive(request).invoke(open);
            return;
        }
        LiveBusinessRequest request = new LiveBusinessRequest();
        request.id = param.liveId;
        request.userId = Const.getUserId();
        AppServerApi.instance().fetchLive(request).invoke(open);
    }

    private static String extend(OpenLiveParam param) {
        // Null avatar or extension become empty strings, so both keys are always present; avatar
        // null and userExtension "x" give {"userAvatar":"","userExtension":"x"}.
        JSONObject extend = new JSONObject();
        try {
            extend.put("userAvatar", param.avatar == null ? "" : param.avatar);
            extend.put("userExtension", param.userExtension == null ? "" : param.userExtension);
        } catch (JSONException ignored) {
        }
        return extend.toString();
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

        /**
         * Empty or null decides, for an anchor, between creating a live and fetching this one.
         */
        public String liveId;

        public int model;
    }
}

/*
 * A uni-app native module that lets JavaScript open an Aliyun interactive-live UI. Each live entry
 * point first validates the caller's options and writes the base URL, token and user id into
 * process-wide state. It then resumes or opens the anchor flow, opens the viewer flow, or shows an
 * ended or pending page. Results return through the callback as JSON with code 0 and "success", or
 * code -1 and a message. Clipboard polling compares the clip's timestamp with the one the caller
 * last saw, so text is read only when the clip may have changed.
 */
package com.ixvalix.aliyun.live;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alivc.auicommon.common.base.exposable.Callback;
import com.alivc.auicommon.common.roombase.Const;
import com.aliyun.auiappserver.AppServerTokenManager;
import com.aliyun.auipusher.LiveRole;
import com.aliyun.interaction.app.AUIInteractionLiveManager;
import com.aliyun.interaction.app.LiveActivity;
import com.aliyun.interaction.app.LiveEndedActivity;
import com.aliyun.interaction.app.LivePendingActivity;
import com.aliyun.interaction.app.LivePrototype;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class QmagAliyunLiveModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void setup(JSONObject options, UniJSCallback callback) {
        // Only validates and stores the session settings; success carries no liveId.
        String error = configure(options);
        if (error != null) {
            fail(callback, error);
            return;
        }
        success(callback, null);
    }

    @UniJSMethod(uiThread = true)
    public void openAnchor(JSONObject options, UniJSCallback callback) {
        String error = configure(options);
        if (error != null) {
            fail(callback, error);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            fail(callback, "无法获取当前 Android 页面");
            return;
        }
        // The anchor may omit liveId; in that case this skips the resume check and goes straight
        // to openLive.
        LivePrototype.OpenLiveParam param = createParam(options, LiveRole.ANCHOR);
        param.title = value(options, "title");
        param.liveId = value(options, "liveId");
        // When a liveId is given and an anchor session for it can be resumed, this reports success
        // with that id and returns without calling LivePrototype setup again. The userId passed
        // here is the trimmed value configure has already required to be non-empty.
        if (!TextUtils.isEmpty(param.liveId)
                && LiveActivity.resumeActiveAnchor(activity, param.liveId, value(options, "userId"))) {
            success(callback, param.liveId);
            return;
        }
        openLive(activity, param, callback);
    }

    @UniJSMethod(uiThread = true)
    public void openViewer(JSONObject options, UniJSCallback callback) {
        String error = configure(options);
        if (error != null) {
            fail(callback, error);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            fail(callback, "无法获取当前 Android 页面");
            return;
        }
        String liveId = value(options, "liveId");
        // Unlike the anchor path, a viewer cannot start without a liveId.
        if (TextUtils.isEmpty(liveId)) {
            fail(callback, "liveId不能为空");
            return;
        }
        LivePrototype.OpenLiveParam param = createParam(options, LiveRole.AUDIENCE);
        param.liveId = liveId;
        openLive(activity, param, callback);
    }

    @UniJSMethod(uiThread = true)
    public void openEnded(JSONObject options, UniJSCallback callback) {
        // Skips configure, so this works without baseUrl or token. Success is reported as soon as
        // the page is launched, not when it finishes.
        Activity activity = getActivity();
        if (activity == null) {
            fail(callback, "无法获取当前 Android 页面");
            return;
        }
        String liveId = value(options, "liveId");
        if (TextUtils.isEmpty(liveId)) {
            fail(callback, "liveId不能为空");
            return;
        }
        // Missing title or anchorNick are passed on as null.
        LiveEndedActivity.openFromApp(
                activity,
                liveId,
                value(options, "title"),
                value(options, "anchorNick")
        );
        success(callback, liveId);
    }

    @UniJSMethod(uiThread = true)
    public void openPending(JSONObject options, UniJSCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            fail(callback, "无法获取当前 Android 页面");
            return;
        }
        String liveId = value(options, "liveId");
        if (TextUtils.isEmpty(liveId)) {
            fail(callback, "liveId不能为空");
            return;
        }
        LivePendingActivity.openFromApp(
                activity,
                liveId,
                value(options, "title"),
                value(options, "anchorNick"),
                value(options, "scheduledAt")
        );
        success(callback, liveId);
    }

    @UniJSMethod(uiThread = true)
    public void clearSession(UniJSCallback callback) {
        // Only the token and user id are cleared; the base URL stored by configure stays in place.
        AppServerTokenManager.clearAppServerToken();
        Const.setUserId(null);
        success(callback, null);
    }

    @UniJSMethod(uiThread = true)
    public void getClipboardSnapshot(JSONObject options, UniJSCallback callback) {
        Context context = getContext();
        if (context == null) {
            fail(callback, "无法获取 Android Context");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            fail(callback, "无法获取系统剪贴板");
            return;
        }
        try {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            // With no clip description the timestamp is 0, and the check below then always treats
            // the clip as changed.
            long timestamp = description == null ? 0L : description.getTimestamp();
            long lastTimestamp = longValue(options, "lastTimestamp");
            // The caller should send back the timestamp it last received. For example, with
            // lastTimestamp 1700 and a clip timestamp of 1700, the result is changed=false with
            // empty text. A clip timestamp of 1800 reads the text and returns changed=true,
            // timestamp 1800.
            if (timestamp <= 0 || timestamp != lastTimestamp) {
                String text = "";
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // Reads only the first item. coerceToText also turns URI or intent items into
                    // text.
                    CharSequence value = clip.getItemAt(0).coerceToText(context);
                    text = value == null ? "" : value.toString();
                }
                clipboardSuccess(callback, true, timestamp, text);
                return;
            }
            clipboardSuccess(callback, false, timestamp, "");
        } catch (SecurityException ignored) {
            fail(callback, "暂时无法读取系统剪贴板");
        }
    }

    /**
     * Returns null on success, or the first failed check in the order baseUrl, token, userId,
     * nick, context. Global state is written only after every check passes. nick is required here
     * but is stored later by createParam.
     */
    private String configure(JSONObject options) {
        if (options == null) {
            return "options不能为空";
        }
        String baseUrl = value(options, "baseUrl");
        // The token is normalized before the empty check. For example, "  Bearer abc " becomes
        // "abc".
        String token = normalizeToken(value(options, "token"));
        String userId = value(options, "userId");
        String nick = value(options, "nick");
        if (TextUtils.isEmpty(baseUrl)) {
            return "baseUrl不能为空";
        }
        if (TextUtils.isEmpty(token)) {
            return "token不能为空";
        }
        if (TextUtils.isEmpty(userId)) {
            return "userId不能为空";
        }
        if (TextUtils.isEmpty(nick)) {
            return "nick不能为空";
        }
        if (getContext() == null) {
            return "无法获取 Android Context";
        }
        AUIInteractionLiveManager.setup(baseUrl);
        AppServerTokenManager.setAppServerToken(token);
        Const.setUserId(userId);
        return null;
    }

    private LivePrototype.OpenLiveParam createParam(JSONObject options, LiveRole role) {
        LivePrototype.OpenLiveParam param = new LivePrototype.OpenLiveParam();
        param.role = role;
        param.nick = value(options, "nick");
        param.avatar = value(options, "avatar");
        param.notice = value(options, "notice");
        param.userExtension = value(options, "userExtension");
        param.model = 1;
        return param;
    }

    private void openLive(Activity activity, LivePrototype.OpenLiveParam param, UniJSCallback callback) {
        LivePrototype.getInstance().setup(activity, param, new Callback<String>() {
            @Override
            public void onSuccess(String liveId) {
                success(callback, liveId);
            }

            @Override
            public void onError(String errorMsg) {
                fail(callback, errorMsg);
            }
        });
    }

    /**
     * mUniSDKInstance is null while the module is not attached to an instance, and every caller
     * treats the resulting null as a failure.
     */
    private Context getContext() {
        if (mUniSDKInstance == null) {
            return null;
        }
        return mUniSDKInstance.getContext();
    }

    private Activity getActivity() {
        Context context = getContext();
        // A non-Activity context yields null, so the open methods fail with a page error even
        // though configure succeeded.
        return context instanceof Activity ? (Activity) context : null;
    }

    private static String normalizeToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return token;
        }
        String value = token.trim();
        // Matches "Bearer " case-insensitively over its 7 characters, space included. A bare
        // "Bearer" after trimming is shorter than 7 characters, does not match, and is returned
        // unchanged.
        if (value.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return value.substring(7).trim();
        }
        return value;
    }

    private static String value(JSONObject options, String key) {
        if (options == null) {
            return null;
        }
        // A missing key gives null. Whitespace is trimmed, so a value of only spaces fails the
        // later isEmpty checks.
        String value = options.getString(key);
        return value == null ? null : value.trim();
    }

    /**
     * Returns 0 for null options, a missing key, or text that is not a whole number. For example,
     * " 123 " gives 123, while 12.5 and "abc" give 0.
     */
    private static long longValue(JSONObject options, String key) {
        if (options == null) {
            return 0;
        }
        Object value = options.get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static void clipboardSuccess(UniJSCallback callback, boolean changed, long timestamp, String text) {
        if (callback == null) {
            return;
        }
        JSONObject value = new JSONObject();
        value.put("code", 0);
        value.put("message", "success");
        value.put("changed", changed);
        value.put("timestamp", timestamp);
        value.put("text", text == null ? "" : text);
        callback.invoke(value);
    }

    private static void success(UniJSCallback callback, String liveId) {
        if (callback == null) {
            return;
        }
        JSONObject value = new JSONObject();
        value.put("code", 0);
        value.put("message", "success");
        // The liveId key is omitted when the id is null or empty, as in setup and clearSession.
        if (!TextUtils.isEmpty(liveId)) {
            value.put("liveId", liveId);
        }
        callback.invoke(value);
    }

    private static void fail(UniJSCallback callback, String message) {
        if (callback == null) {
            return;
        }
        JSONObject value = new JSONObject();
        value.put("code", -1);
        // An empty error message, for example from the live SDK's onError, is replaced by "unknown
        // error" so that failures always carry some text.
        value.put("message", TextUtils.isEmpty(message) ? "unknown error" : message);
        callback.invoke(value);
    }
}

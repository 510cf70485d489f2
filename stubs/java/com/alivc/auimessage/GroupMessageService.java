// Stand-in for the IM service's group-message client, which can't be had here: it talks to the
// IM relay of the app-server stand-in (stubs/java/standin) over HTTP: join and leave a group,
// send a group message, and receive the group's messages by long polling. A poll that fails and
// later succeeds again reports onReconnected.
package com.alivc.auimessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.AUIMessageUserInfo;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupMessageService {

    /** Hears the group; called on a background thread. */
    public interface Listener {
        void onMessage(AUIMessageModel<String> message);

        void onReconnected();
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static volatile String serverUrl;

    private final String token;
    private final Listener listener;
    private volatile String groupId;
    private volatile long after;

    public GroupMessageService(String token, Listener listener) {
        this.token = token;
        this.listener = listener;
    }

    /** The IM relay's address. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public void joinGroup(String groupId, String nick, String avatar, InteractionCallback<Void> callback) {
        JSONObject body = new JSONObject();
        body.put("group_id", groupId);
        body.put("user_nick", nick);
        body.put("user_avatar", avatar);
        run(callback, () -> {
            JSONObject answer = post("join", body);
            after = answer.getLongValue("seq");
            this.groupId = groupId;
            EXECUTOR.execute(() -> poll(groupId));
            return null;
        });
    }

    public void leaveGroup(InteractionCallback<Void> callback) {
        String group = groupId;
        groupId = null;
        JSONObject body = new JSONObject();
        body.put("group_id", group);
        run(callback, () -> {
            post("leave", body);
            return null;
        });
    }

    public void sendMessageToGroup(SendMessageToGroupRequest request,
                                   InteractionCallback<SendMessageToGroupResponse> callback) {
        JSONObject body = new JSONObject();
        body.put("group_id", request.groupId);
        body.put("type", request.msgType);
        body.put("level", request.msgLevel);
        body.put("data", request.data);
        body.put("skip_mute_check", request.skipMuteCheck);
        run(callback, () -> {
            SendMessageToGroupResponse response = new SendMessageToGroupResponse();
            response.messageId = post("send", body).getString("message_id");
            return response;
        });
    }

    private void poll(String group) {
        boolean failed = false;
        while (group.equals(groupId)) {
            try {
                JSONObject body = new JSONObject();
                body.put("group_id", group);
                body.put("after", after);
                JSONObject answer = post("poll", body);
                if (failed) {
                    failed = false;
                    listener.onReconnected();
                }
                JSONArray messages = answer.getJSONArray("messages");
                for (int i = 0; i < messages.size() && group.equals(groupId); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    after = Math.max(after, message.getLongValue("seq"));
                    AUIMessageModel<String> model = new AUIMessageModel<>();
                    model.type = message.getIntValue("type");
                    model.data = message.getString("data");
                    JSONObject sender = message.getJSONObject("sender");
                    model.senderInfo = new AUIMessageUserInfo();
                    model.senderInfo.userId = sender.getString("user_id");
                    model.senderInfo.userNick = sender.getString("user_nick");
                    model.senderInfo.userAvatar = sender.getString("user_avatar");
                    listener.onMessage(model);
                }
            } catch (Exception e) {
                failed = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    private static <T> void run(InteractionCallback<T> callback, Call<T> call) {
        EXECUTOR.execute(() -> {
            T result = null;
            InteractionError error = null;
            try {
                result = call.run();
            } catch (IMException e) {
                error = e.error;
            } catch (Exception e) {
                error = new InteractionError("-1", String.valueOf(e.getMessage()));
            }
            if (callback == null) {
                return;
            }
            T data = result;
            InteractionError failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure == null) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(failure);
                }
            });
        });
    }

    private JSONObject post(String call, JSONObject body) throws IOException, IMException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                serverUrl.replaceAll("/+$", "") + "/im/" + call).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                in.transferTo(bytes);
            }
        }
        JSONObject answer = JSON.parseObject(bytes.toString("UTF-8"));
        if (status >= 400) {
            throw new IMException(new InteractionError(String.valueOf(status), answer.getString("msg")));
        }
        JSONObject data = answer.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static class IMException extends Exception {
        final InteractionError error;

        IMException(InteractionError error) {
            this.error = error;
        }
    }
}

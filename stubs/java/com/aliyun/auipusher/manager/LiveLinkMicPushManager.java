// Stand-in for the RTC engine behind link-mic (a device and renderer that can't run here): local
// preview, publishing and pulling show plain placeholder views, and the callbacks get the events
// a real engine fires, in its order: PUSH_STARTED and FIRST_FRAME_PUSHED once a publish is
// accepted, PUSH_STOPPED when it stops, a pull's start and its first remote frame, and the
// microphone's volume every 300 ms while publishing (0 when muted). It keeps what it was told
// (public fields) so that a run can read it.
package com.aliyun.auipusher.manager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.auipusher.config.LiveEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveLinkMicPushManager {

    public interface Callback {
        void onEvent(LiveEvent event, Map<String, Object> params);

        void onMicrophoneVolumeUpdate(int volume);

        default void onPullStateChanged(String url, boolean started) {
        }

        default void onFirstRemoteVideoFrameDrawn(String url) {
        }
    }

    public static class MixItem {
        public String userId;
        public boolean isAnchor;
    }

    public boolean publishing;
    public String publishUrl;
    public boolean micMuted;
    public boolean cameraMuted;
    public boolean frontCamera = true;
    public final Map<String, View> pulls = new HashMap<>();
    public final List<MixItem> mixItems = new ArrayList<>();
    public String mixLayout;
    public String mixMainUserId;
    /** The microphone's level while speaking, as the placeholder hears it. */
    public int speakingLevel = 40;

    private final Context context;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable volumeTick = new Runnable() {
        @Override
        public void run() {
            if (publishing) {
                for (Callback callback : callbacks) {
                    callback.onMicrophoneVolumeUpdate(micMuted ? 0 : speakingLevel);
                }
                main.postDelayed(this, 300);
            }
        }
    };
    private TextView preview;

    public LiveLinkMicPushManager(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** The local camera preview in container; null when it can't start. */
    public View startPreview(FrameLayout container) {
        return updatePreview(container, true) ? preview : null;
    }

    public boolean updatePreview(FrameLayout container, boolean bound) {
        if (container == null) {
            return false;
        }
        if (preview == null) {
            preview = placeholder("本地画面", Color.rgb(38, 70, 83));
        }
        move(preview, container);
        return true;
    }

    public void setCameraMuted(boolean muted) {
        cameraMuted = muted;
        if (preview != null) {
            preview.setText(muted ? "摄像头已关闭" : "本地画面");
        }
    }

    public void setMute(boolean muted) {
        micMuted = muted;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public boolean startPublishRequest(String rtcPushUrl) {
        if (rtcPushUrl == null || rtcPushUrl.isEmpty()) {
            return false;
        }
        publishing = true;
        publishUrl = rtcPushUrl;
        fire(LiveEvent.PUSH_STARTED);
        fire(LiveEvent.FIRST_FRAME_PUSHED);
        main.removeCallbacks(volumeTick);
        main.postDelayed(volumeTick, 300);
        return true;
    }

    public void stopPublish() {
        if (publishing) {
            publishing = false;
            main.removeCallbacks(volumeTick);
            fire(LiveEvent.PUSH_STOPPED);
        }
    }

    /** Pulls rtcPullUrl into container. */
    public void linkMic(FrameLayout container, String rtcPullUrl) {
        View remote = placeholder("连麦画面", Color.rgb(52, 46, 82));
        View old = pulls.put(rtcPullUrl, remote);
        if (old != null && old.getParent() != null) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
        move(remote, container);
        main.post(() -> {
            for (Callback callback : callbacks) {
                callback.onPullStateChanged(rtcPullUrl, true);
                callback.onFirstRemoteVideoFrameDrawn(rtcPullUrl);
            }
        });
    }

    public void stopPull(String rtcPullUrl) {
        View remote = pulls.remove(rtcPullUrl);
        if (remote != null && remote.getParent() != null) {
            ((ViewGroup) remote.getParent()).removeView(remote);
        }
        main.post(() -> {
            for (Callback callback : callbacks) {
                callback.onPullStateChanged(rtcPullUrl, false);
            }
        });
    }

    public void updateMixItems(List<MixItem> items, String layout, String mainUserId) {
        mixItems.clear();
        mixItems.addAll(items);
        mixLayout = layout;
        mixMainUserId = mainUserId;
    }

    public void clearLiveMixTranscodingConfig() {
        mixItems.clear();
        mixLayout = null;
        mixMainUserId = null;
    }

    private void fire(LiveEvent event) {
        main.post(() -> {
            for (Callback callback : callbacks) {
                callback.onEvent(event, Collections.emptyMap());
            }
        });
    }

    private TextView placeholder(String text, int color) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setText(text);
        return view;
    }

    private static void move(View view, FrameLayout container) {
        if (view.getParent() == container) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}

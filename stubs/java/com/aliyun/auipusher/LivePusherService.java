// Stand-in for the camera, encoder and streaming engine behind the pusher service: a device and
// renderer that can't run here. Its preview is a plain placeholder view; it keeps what it was told
// (public fields, so a run can read them) and fires the events a real pusher fires, in order:
// PREVIEW_STARTED and FIRST_FRAME_PREVIEWED when the preview starts, PUSH_STARTED and
// FIRST_FRAME_PUSHED once a push starts, PUSH_STOPPED when it stops, and the video bitrate
// (UPLOAD_BITRATE_UPDATED) when the camera is closed or opened during a push. While the preview
// runs it hands a placeholder frame to the beauty processor ten times a second.
package com.aliyun.auipusher;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alivc.auibeauty.beauty.BeautyInterface;
import com.alivc.auicommon.common.base.exposable.Callback;
import com.aliyun.auipusher.config.LiveEvent;

import java.util.Collections;
import java.util.Map;

public class LivePusherService {

    public interface Listener {
        void onEvent(LiveEvent event, Map<String, Object> params);
    }

    public boolean previewing;
    public boolean pushing;
    public boolean cameraOpened = true;
    public boolean frontCamera = true;
    public boolean mutePush;
    public boolean previewMirror;
    public boolean pushMirror;

    private final Listener listener;
    private final TextView previewView;
    private final Handler frames = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (previewing && beauty != null) {
                beauty.onFrame();
                frames.postDelayed(this, 100);
            }
        }
    };
    private BeautyInterface beauty;

    public LivePusherService(Context context, Listener listener) {
        this.listener = listener;
        previewView = new TextView(context);
        previewView.setGravity(Gravity.CENTER);
        previewView.setTextColor(Color.WHITE);
        previewView.setBackgroundColor(Color.rgb(38, 70, 83));
        showState();
    }

    public void startPreview(FrameLayout container) {
        if (previewView.getParent() != null) {
            ((ViewGroup) previewView.getParent()).removeView(previewView);
        }
        container.addView(previewView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewing = true;
        frames.post(frame);
        fire(LiveEvent.PREVIEW_STARTED);
        fire(LiveEvent.FIRST_FRAME_PREVIEWED);
    }

    public void startLive(Callback<View> callback) {
        pushing = true;
        callback.onSuccess(previewView);
        fire(LiveEvent.PUSH_STARTED);
        fire(LiveEvent.FIRST_FRAME_PUSHED);
    }

    public void stopLive(Callback<Void> callback) {
        stopLive(true, callback);
    }

    /**
     * stopPreview false keeps the camera preview for another start.
     */
    public void stopLive(boolean stopPreview, Callback<Void> callback) {
        if (pushing) {
            pushing = false;
            fire(LiveEvent.PUSH_STOPPED);
        }
        if (stopPreview && previewing) {
            previewing = false;
            fire(LiveEvent.PREVIEW_STOPPED);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** The processor of the camera's frames, or null. */
    public void setBeauty(BeautyInterface beauty) {
        this.beauty = beauty;
    }

    public BeautyInterface getBeauty() {
        return beauty;
    }

    public void openCamera() {
        cameraOpened = true;
        showState();
        if (pushing) {
            listener.onEvent(LiveEvent.UPLOAD_BITRATE_UPDATED, Collections.singletonMap("v_bitrate", 1200));
        }
    }

    public void closeCamera() {
        cameraOpened = false;
        showState();
        if (pushing) {
            listener.onEvent(LiveEvent.UPLOAD_BITRATE_UPDATED, Collections.singletonMap("v_bitrate", 0));
        }
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        showState();
    }

    public void setMutePush(boolean mute) {
        mutePush = mute;
    }

    public void setPreviewMirror(boolean mirror) {
        previewMirror = mirror;
        previewView.setScaleX(mirror ? -1 : 1);
    }

    public void setPushMirror(boolean mirror) {
        pushMirror = mirror;
    }

    private void showState() {
        previewView.setText(cameraOpened ? (frontCamera ? "前置摄像头画面" : "后置摄像头画面") : "摄像头已关闭");
    }

    private void fire(LiveEvent event) {
        listener.onEvent(event, Collections.emptyMap());
    }
}

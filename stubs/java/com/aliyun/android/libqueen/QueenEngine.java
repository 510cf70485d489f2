// Stand-in for the beauty engine that renders camera frames (a renderer that can't run here). It
// keeps what it was given, so that a run can read it: each parameter's last value, the face
// sticker, and the face-shape listener, to which reportFaceShape hands a detection.
package com.aliyun.android.libqueen;

import com.aliyun.android.libqueen.algorithm.AutoFaceShapeData;

import java.util.HashMap;
import java.util.Map;

public class QueenEngine {

    public static final int ALG_AUTO_FACE_SHAPE = 1;

    public final Map<String, Float> params = new HashMap<>();
    public boolean stickerEnabled;
    public String stickerPath = "";
    public int frames;

    private Algorithm.OnAlgDetectListener algListener;

    public void setParam(String name, float value) {
        params.put(name, value);
    }

    public void setSticker(boolean enabled, String path) {
        stickerEnabled = enabled;
        stickerPath = path;
    }

    public void setAlgListener(Algorithm.OnAlgDetectListener listener) {
        algListener = listener;
    }

    public void render() {
        frames++;
    }

    public void reportFaceShape(AutoFaceShapeData data) {
        if (algListener != null) {
            algListener.onAlgDetectFinish(ALG_AUTO_FACE_SHAPE, data);
        }
    }
}

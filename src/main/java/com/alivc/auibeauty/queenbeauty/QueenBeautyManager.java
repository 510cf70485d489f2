/*
 * Copies the shared QueenParam into the engine on each camera frame, then renders. Since onFrame
 * rereads the holder every time, a menu change reaches the engine on the next frame, and a
 * disabled group sends 0 for each of its values. The sticker is sent only when
 * FaceStickerController's version changes, and the auto face-shape listener is set at most once
 * per record until its flag is cleared; release detaches it.
 */
package com.alivc.auibeauty.queenbeauty;

import android.content.Context;

import com.alivc.auibeauty.beauty.BeautyInterface;
import com.alivc.auibeauty.beauty.FaceStickerController;
import com.aliyun.android.libqueen.QueenEngine;
import com.melranix.queen.param.QueenParam;
import com.melranix.queen.param.QueenParamHolder;

/**
 * The manager of BeautySDKType.QUEEN: on each camera frame it hands the engine the menu's
 * QueenParam and the face sticker of FaceStickerController, then renders.
 */
public class QueenBeautyManager implements BeautyInterface {

    /**
     * Public so callers can reach the engine itself; final, so every frame drives the same
     * instance.
     */
    public final QueenEngine engine = new QueenEngine();
    /**
     * Version of the last sticker sent; starting at -1 means a first snapshot with any other
     * version is sent.
     */
    private long stickerVersion = -1;

    public QueenBeautyManager(Context context) {
    }

    @Override
    public void onFrame() {
        QueenParam param = QueenParamHolder.getQueenParam();
        QueenParam.BasicBeautyRecord basic = param.basicBeautyRecord;
        engine.setParam("skinBuffing", basic.enableSkinBuffing ? basic.skinBuffingParam : 0f);
        // Sharpening follows the buffing switch; it has no switch of its own.
        engine.setParam("skinSharpen", basic.enableSkinBuffing ? basic.skinSharpenParam : 0f);
        engine.setParam("skinWhiting", basic.enableSkinWhiting ? basic.skinWhitingParam : 0f);
        engine.setParam("skinRed", basic.enableSkinRed ? basic.skinRedParam : 0f);
        engine.setParam("hsvSaturation", basic.enableHSV ? basic.hsvSaturationParam : 0f);
        engine.setParam("hsvContrast", basic.enableHSV ? basic.hsvContrastParam : 0f);
        engine.setParam("nasolabialFolds", basic.enableFaceBuffing ? basic.faceBuffingNasolabialFoldsParam : 0f);
        engine.setParam("pouch", basic.enableFaceBuffing ? basic.faceBuffingPouchParam : 0f);
        engine.setParam("brightenEye", basic.enableFaceBuffing ? basic.faceBuffingBrightenEye : 0f);
        QueenParam.FaceShapeRecord shape = param.faceShapeRecord;
        engine.setParam("thinFace", shape.enableFaceShape ? shape.thinFaceParam : 0f);
        engine.setParam("bigEye", shape.enableFaceShape ? shape.bigEyeParam : 0f);
        engine.setParam("lowerJaw", shape.enableFaceShape ? shape.lowerJawParam : 0f);
        engine.setParam("hairLine", shape.enableFaceShape ? shape.hairLineParam : 0f);
        // Body segmentation is a switch only: 1 when enabled, 0 otherwise.
        engine.setParam("bodySegment", param.bodyShapeRecord.enableBodySegment ? 1f : 0f);
        engine.setParam("lut", param.lutRecord.lutEnable ? param.lutRecord.lutParam : 0f);
        FaceStickerController.State sticker = FaceStickerController.snapshot();
        // Avoids calling setSticker every frame: while the snapshot's version stays 3, only the
        // first frame at 3 sends it.
        if (sticker.version != stickerVersion) {
            stickerVersion = sticker.version;
            engine.setSticker(sticker.enabled, sticker.materialPath);
        }
        QueenParam.AutoFaceShapeRecord auto = param.autoFaceShapeRecord;
        // The flag lives in the record, so once it is true a listener set later on that same
        // record is not passed to the engine.
        if (auto.getAlgListener() != null && !auto.hasRegistered()) {
            engine.setAlgListener(auto.getAlgListener());
            auto.setHasRegistered(true);
        }
        engine.render();
    }

    @Override
    public void release() {
        // Only the engine's listener is cleared; the record's hasRegistered flag is left as it is.
        engine.setAlgListener(null);
    }
}

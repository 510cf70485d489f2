/*
 * Holds every beauty-engine setting as plain public fields, with one record per feature. Each
 * record is created at declaration, so callers can write faceShapeRecord.thinFaceParam without a
 * null check. The records are mutable and, as public non-final fields, can be replaced whole. Only
 * AutoFaceShapeRecord keeps its state private: it holds a detection listener and a flag saying
 * whether it has been registered.
 */
package com.melranix.queen.param;

import com.aliyun.android.libqueen.Algorithm;

/**
 * The beauty engine's parameters, grouped in records; every record is always present.
 */
public class QueenParam {

    /**
     * Starts with presetId -1, meaning it was not built from any preset.
     */
    public BasicBeautyRecord basicBeautyRecord = new BasicBeautyRecord(-1);
    public FaceShapeRecord faceShapeRecord = new FaceShapeRecord();
    public LutRecord lutRecord = new LutRecord();
    public StickerRecord stickerRecord = new StickerRecord();
    public FaceMakeupRecord faceMakeupRecord = new FaceMakeupRecord();
    public BodyShapeRecord bodyShapeRecord = new BodyShapeRecord();
    public AutoFaceShapeRecord autoFaceShapeRecord = new AutoFaceShapeRecord();

    /**
     * The skin, colour and face-buffing settings. Each effect pairs an enable flag with its float
     * strengths.
     */
    public static class BasicBeautyRecord {
        /** The preset it was made from; -1 for none. */
        public final int presetId;
        public boolean enableSkinBuffing;
        public float skinBuffingParam;
        public float skinSharpenParam;
        public boolean enableSkinWhiting;
        public float skinWhitingParam;
        public boolean enableSkinRed;
        public float skinRedParam;
        public boolean enableHSV;
        public float hsvSaturationParam;
        public float hsvContrastParam;
        public boolean enableFaceBuffing;
        public float faceBuffingNasolabialFoldsParam;
        public float faceBuffingPouchParam;
        public float faceBuffingBrightenEye;

        /**
         * presetId is fixed once constructed, so switching presets means building a new record.
         */
        public BasicBeautyRecord(int presetId) {
            this.presetId = presetId;
        }
    }

    /**
     * Every flag here starts false and every strength 0, which is also the record the factory
     * returns for "close".
     */
    public static class FaceShapeRecord {
        public boolean enableFaceShape;
        public boolean enableAutoFaceShape;
        public float thinFaceParam;
        public float bigEyeParam;
        public float lowerJawParam;
        public float hairLineParam;
    }

    public static class LutRecord {
        public boolean lutEnable;
        /**
         * Paths default to the empty string rather than null.
         */
        public String lutPath = "";
        public float lutParam;
    }

    public static class StickerRecord {
        public boolean stickerEnable;
        public String stickerPath = "";
    }

    public static class FaceMakeupRecord {
        public boolean enableFaceMakeup;
        public int composeMakeupItemId;
        public int mMakeupMode;
        /**
         * The three makeup arrays start empty rather than null.
         */
        public String[] makeupResourcePath = new String[0];
        public int[] makeupBlendType = new int[0];
        public float[] makeupAlpha = new float[0];
    }

    public static class BodyShapeRecord {
        public boolean enableBodySegment;
    }

    /** The automatic face-shape detection: its listener, handed to the engine once. */
    public static class AutoFaceShapeRecord {
        /**
         * Only a flag; this class never sets it itself. Callers set it after handing algListener
         * to the engine.
         */
        private boolean hasRegistered;
        private Algorithm.OnAlgDetectListener algListener;

        public void setHasRegistered(boolean hasRegistered) {
            this.hasRegistered = hasRegistered;
        }

        public boolean hasRegistered() {
            return hasRegistered;
        }

        public void setAlgListener(Algorithm.OnAlgDetectListener algListener) {
            this.algListener = algListener;
        }

        public Algorithm.OnAlgDetectListener getAlgListener() {
            return algListener;
        }
    }
}

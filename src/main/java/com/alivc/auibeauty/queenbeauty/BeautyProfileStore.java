/*
 * Keeps the beauty settings in a private SharedPreferences file and pushes them into the shared
 * QueenParam taken from QueenParamHolder. Sliders are stored as ints, 0 to 100 or -100 to 100 for
 * saturation and contrast, and reach the engine as fractions (value / 100). Edits start from the
 * values the engine already holds (currentValues), not from what is stored. Presets write fixed
 * numbers and switch off LUT, sticker and makeup. saveCurrent snapshots the engine, decorative
 * effects included, and applySavedOrNatural replays that snapshot, defaulting to NATURAL on first
 * use.
 */
package com.alivc.auibeauty.queenbeauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melranix.queen.param.QueenParam;
import com.melranix.queen.param.QueenParamHolder;

import java.util.Arrays;

public final class BeautyProfileStore {

    /**
     * The value string is what gets stored under the preset key; reading it back goes through
     * fromValue.
     */
    public enum Preset {
        OFF("off"),
        NATURAL("natural"),
        CLEAR("clear"),
        CAMERA("camera"),
        CUSTOM("custom");

        final String value;

        Preset(String value) {
            this.value = value;
        }

        /**
         * Any unknown or null string maps to NATURAL rather than failing, so a corrupt or missing
         * stored value still yields a usable preset.
         */
        static Preset fromValue(String value) {
            for (Preset preset : values()) {
                if (preset.value.equals(value)) {
                    return preset;
                }
            }
            return NATURAL;
        }
    }

    /**
     * The key doubles as the SharedPreferences key for that slider. readValues, writeValues and
     * hasAnyEffect iterate all constants, so a new constant also needs a field in Values and cases
     * in get and set.
     */
    public enum Parameter {
        SMOOTH("smooth"),
        WHITEN("whiten"),
        ROSY("rosy"),
        SHARPEN("sharpen"),
        BRIGHT_EYE("bright_eye"),
        NASOLABIAL("nasolabial"),
        EYE_BAG("eye_bag"),
        SATURATION("saturation"),
        CONTRAST("contrast"),
        THIN_FACE("thin_face"),
        BIG_EYE("big_eye"),
        CHIN("chin"),
        FOREHEAD("forehead");

        final String key;

        Parameter(String key) {
            this.key = key;
        }
    }

    private static final String PREFS_NAME = "qmag_live_beauty";
    private static final String KEY_INITIALIZED = "initialized";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PRESET = "preset";
    private static final String KEY_LUT_ENABLED = "lut_enabled";
    private static final String KEY_LUT_PATH = "lut_path";
    private static final String KEY_LUT_PARAM = "lut_param";
    private static final String KEY_STICKER_ENABLED = "sticker_enabled";
    private static final String KEY_STICKER_PATH = "sticker_path";
    private static final String KEY_MAKEUP_ENABLED = "makeup_enabled";
    private static final String KEY_MAKEUP_ITEM_ID = "makeup_item_id";
    private static final String KEY_MAKEUP_MODE = "makeup_mode";
    private static final String KEY_MAKEUP_PATHS = "makeup_paths";
    private static final String KEY_MAKEUP_BLEND_TYPES = "makeup_blend_types";
    private static final String KEY_MAKEUP_ALPHA = "makeup_alpha";
    /**
     * Joins makeup resource paths; the int and float makeup arrays use commas instead.
     */
    private static final String ARRAY_SEPARATOR = "\u001F";

    private BeautyProfileStore() {
    }

    /**
     * Three cases. With no initialized flag, NATURAL is both applied and saved. With enabled
     * false, every engine effect is zeroed. Otherwise the stored sliders, with NATURAL numbers for
     * any missing key, and the stored LUT, sticker and makeup settings are pushed into the engine.
     */
    public static void applySavedOrNatural(@NonNull Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean(KEY_INITIALIZED, false)) {
            applyPreset(context, Preset.NATURAL);
            return;
        }
        if (!preferences.getBoolean(KEY_ENABLED, true)) {
            applyDisabledToEngine();
            return;
        }
        applyValues(readValues(preferences));
        restoreDecorativeEffects(preferences);
    }

    /**
     * CUSTOM has no fixed numbers, so it is ignored. OFF zeroes the engine but leaves the stored
     * slider values and paths in place; only the enabled flag and the preset name change.
     */
    public static void applyPreset(@NonNull Context context, @NonNull Preset preset) {
        if (preset == Preset.CUSTOM) {
            return;
        }
        SharedPreferences preferences = preferences(context);
        if (preset == Preset.OFF) {
            applyDisabledToEngine();
            preferences.edit()
                    .putBoolean(KEY_INITIALIZED, true)
                    .putBoolean(KEY_ENABLED, false)
                    .putString(KEY_PRESET, preset.value)
                    .apply();
            return;
        }
        // Engine first, then decorative effects off, then one write. The stored LUT, sticker and
        // makeup flags are set false to match, while their stored paths are left as they were.
        Values values = presetValues(preset);
        applyValues(values);
        clearDecorativeEffects();
        writeValues(preferences.edit(), values)
                .putBoolean(KEY_INITIALIZED, true)
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_PRESET, preset.value)
                .putBoolean(KEY_LUT_ENABLED, false)
                .putBoolean(KEY_STICKER_ENABLED, false)
                .putBoolean(KEY_MAKEUP_ENABLED, false)
                .apply();
    }

    /**
     * Builds on the engine's current values, so other sliders keep what the engine holds. Any
     * change marks the profile CUSTOM and enabled. Example: SMOOTH with 150 is clamped to 100 and
     * reaches the engine as 1.0f.
     */
    public static void updateParameter(@NonNull Context context, @NonNull Parameter parameter, int value) {
        Values values = currentValues();
        values.set(parameter, clamp(parameter, value));
        applyValues(values);
        writeValues(preferences(context).edit(), values)
                .putBoolean(KEY_INITIALIZED, true)
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_PRESET, Preset.CUSTOM.value)
                .apply();
    }

    /**
     * Sets both colour sliders in one engine update and one write. Example: saturation -130 clamps
     * to -100, which becomes -1.0f.
     */
    public static void applyColorAdjustments(@NonNull Context context, int saturation, int contrast) {
        Values values = currentValues();
        values.saturation = clamp(Parameter.SATURATION, saturation);
        values.contrast = clamp(Parameter.CONTRAST, contrast);
        applyValues(values);
        writeValues(preferences(context).edit(), values)
                .putBoolean(KEY_INITIALIZED, true)
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_PRESET, Preset.CUSTOM.value)
                .apply();
    }

    /**
     * Reads the engine, not preferences, so it returns 0 for every parameter while no QueenParam
     * exists.
     */
    public static int getParameter(@NonNull Parameter parameter) {
        return currentValues().get(parameter);
    }

    /**
     * A stored enabled=false overrides whatever preset name is stored; a missing name reads as
     * NATURAL.
     */
    @NonNull
    public static Preset getPreset(@NonNull Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean(KEY_ENABLED, true)) {
            return Preset.OFF;
        }
        return Preset.fromValue(preferences.getString(KEY_PRESET, Preset.NATURAL.value));
    }

    /**
     * Records the engine's current state as the saved profile. If no slider is non-zero and no
     * decorative effect is on, it saves OFF and turns the decorative flags off, leaving old slider
     * values and paths in storage.
     */
    public static void saveCurrent(@NonNull Context context) {
        SharedPreferences preferences = preferences(context);
        QueenParam param = QueenParamHolder.getQueenParam();
        Values values = currentValues();
        boolean enabled = hasAnyEffect(param, values);
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean(KEY_INITIALIZED, true)
                .putBoolean(KEY_ENABLED, enabled);
        if (!enabled) {
            editor.putString(KEY_PRESET, Preset.OFF.value)
                    .putBoolean(KEY_LUT_ENABLED, false)
                    .putBoolean(KEY_STICKER_ENABLED, false)
                    .putBoolean(KEY_MAKEUP_ENABLED, false)
                    .apply();
            return;
        }
        writeValues(editor, values);
        // This reads the preset already committed, not the edits pending in this editor. OFF
        // becomes CUSTOM because effects are active again; any other name is kept.
        Preset currentPreset = Preset.fromValue(preferences.getString(KEY_PRESET, Preset.NATURAL.value));
        if (currentPreset == Preset.OFF) {
            editor.putString(KEY_PRESET, Preset.CUSTOM.value);
        }

        // Each record is written only when present, so a missing record leaves its earlier stored
        // values in place.
        if (param != null && param.lutRecord != null) {
            editor.putBoolean(KEY_LUT_ENABLED, param.lutRecord.lutEnable)
                    .putString(KEY_LUT_PATH, safe(param.lutRecord.lutPath))
                    .putFloat(KEY_LUT_PARAM, param.lutRecord.lutParam);
        }
        if (param != null && param.stickerRecord != null) {
            editor.putBoolean(KEY_STICKER_ENABLED, param.stickerRecord.stickerEnable)
                    .putString(KEY_STICKER_PATH, safe(param.stickerRecord.stickerPath));
        }
        if (param != null && param.faceMakeupRecord != null) {
            editor.putBoolean(KEY_MAKEUP_ENABLED, param.faceMakeupRecord.enableFaceMakeup)
                    .putInt(KEY_MAKEUP_ITEM_ID, param.faceMakeupRecord.composeMakeupItemId)
                    .putInt(KEY_MAKEUP_MODE, param.faceMakeupRecord.mMakeupMode)
                    .putString(KEY_MAKEUP_PATHS, joinStrings(param.faceMakeupRecord.makeupResourcePath))
                    .putString(KEY_MAKEUP_BLEND_TYPES, joinInts(param.faceMakeupRecord.makeupBlendType))
                    .putString(KEY_MAKEUP_ALPHA, joinFloats(param.faceMakeupRecord.makeupAlpha));
        }
        // One apply commits all the keys together; apply writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Any non-zero slider counts, including negative saturation or contrast; after that, only the
     * enable flags of the three decorative records are checked.
     */
    private static boolean hasAnyEffect(@Nullable QueenParam param, @NonNull Values values) {
        for (Parameter parameter : Parameter.values()) {
            if (values.get(parameter) != 0) {
                return true;
            }
        }
        return param != null && ((param.lutRecord != null && param.lutRecord.lutEnable)
                || (param.stickerRecord != null && param.stickerRecord.stickerEnable)
                || (param.faceMakeupRecord != null && param.faceMakeupRecord.enableFaceMakeup));
    }

    /**
     * Each call installs new BasicBeautyRecord and FaceShapeRecord objects instead of editing the
     * existing ones, so no field set elsewhere on the old records carries over. Each enable flag
     * is derived from the values, so all-zero input switches both records off.
     */
    private static void applyValues(@NonNull Values values) {
        QueenParam param = QueenParamHolder.getQueenParam();
        if (param == null) {
            return;
        }

        QueenParam.BasicBeautyRecord basic = new QueenParam.BasicBeautyRecord(-1);
        // Smoothing and sharpening share one enable flag, so either being positive turns it on.
        basic.enableSkinBuffing = values.smooth > 0 || values.sharpen > 0;
        basic.skinBuffingParam = percent(values.smooth);
        basic.skinSharpenParam = percent(values.sharpen);
        basic.enableSkinWhiting = values.whiten > 0;
        basic.skinWhitingParam = percent(values.whiten);
        basic.enableSkinRed = values.rosy > 0;
        basic.skinRedParam = percent(values.rosy);
        // Uses != 0 rather than > 0 because these two sliders can be negative.
        basic.enableHSV = values.saturation != 0 || values.contrast != 0;
        basic.hsvSaturationParam = percent(values.saturation);
        basic.hsvContrastParam = percent(values.contrast);
        basic.enableFaceBuffing = values.nasolabial > 0 || values.eyeBag > 0 || values.brightEye > 0;
        basic.faceBuffingNasolabialFoldsParam = percent(values.nasolabial);
        basic.faceBuffingPouchParam = percent(values.eyeBag);
        basic.faceBuffingBrightenEye = percent(values.brightEye);
        param.basicBeautyRecord = basic;

        QueenParam.FaceShapeRecord faceShape = new QueenParam.FaceShapeRecord();
        // Any non-zero shape value turns face shaping on; readValues does not clamp, so stored
        // values are taken as they are.
        faceShape.enableFaceShape = values.thinFace != 0
                || values.bigEye != 0
                || values.chin != 0
                || values.forehead != 0;
        // Automatic face shaping is switched off in every case, leaving only the four manual
        // values.
        faceShape.enableAutoFaceShape = false;
        faceShape.thinFaceParam = percent(values.thinFace);
        faceShape.bigEyeParam = percent(values.bigEye);
        faceShape.lowerJawParam = percent(values.chin);
        faceShape.hairLineParam = percent(values.forehead);
        param.faceShapeRecord = faceShape;
    }

    /**
     * An all-zero Values makes applyValues turn every enable flag off; decorative effects are then
     * switched off too.
     */
    private static void applyDisabledToEngine() {
        applyValues(new Values());
        clearDecorativeEffects();
    }

    /**
     * Only the enable flags are cleared; LUT, sticker and makeup paths stay in the engine records,
     * and records that are null are skipped.
     */
    private static void clearDecorativeEffects() {
        QueenParam param = QueenParamHolder.getQueenParam();
        if (param != null) {
            if (param.lutRecord != null) {
                param.lutRecord.lutEnable = false;
            }
            if (param.stickerRecord != null) {
                param.stickerRecord.stickerEnable = false;
            }
            if (param.faceMakeupRecord != null) {
                param.faceMakeupRecord.enableFaceMakeup = false;
            }
        }
    }

    /**
     * Missing keys give false, empty paths and zero numbers. Makeup arrays come back null when
     * their stored string is empty or any number in it fails to parse.
     */
    private static void restoreDecorativeEffects(@NonNull SharedPreferences preferences) {
        QueenParam param = QueenParamHolder.getQueenParam();
        if (param != null) {
            if (param.lutRecord != null) {
                param.lutRecord.lutEnable = preferences.getBoolean(KEY_LUT_ENABLED, false);
                param.lutRecord.lutPath = preferences.getString(KEY_LUT_PATH, "");
                param.lutRecord.lutParam = preferences.getFloat(KEY_LUT_PARAM, 0.0f);
            }
            if (param.stickerRecord != null) {
                param.stickerRecord.stickerEnable = preferences.getBoolean(KEY_STICKER_ENABLED, false);
                param.stickerRecord.stickerPath = preferences.getString(KEY_STICKER_PATH, "");
            }
            if (param.faceMakeupRecord != null) {
                param.faceMakeupRecord.enableFaceMakeup = preferences.getBoolean(KEY_MAKEUP_ENABLED, false);
                param.faceMakeupRecord.composeMakeupItemId = preferences.getInt(KEY_MAKEUP_ITEM_ID, 0);
                param.faceMakeupRecord.mMakeupMode = preferences.getInt(KEY_MAKEUP_MODE, 0);
                param.faceMakeupRecord.makeupResourcePath = splitStrings(preferences.getString(KEY_MAKEUP_PATHS, ""));
                param.faceMakeupRecord.makeupBlendType = splitInts(preferences.getString(KEY_MAKEUP_BLEND_TYPES, ""));
                param.faceMakeupRecord.makeupAlpha = splitFloats(preferences.getString(KEY_MAKEUP_ALPHA, ""));
            }
        }
    }

    /**
     * Inverse of percent via value(): 0.22f becomes 22. With no engine, or a missing record, the
     * matching fields stay 0.
     */
    @NonNull
    private static Values currentValues() {
        Values values = new Values();
        QueenParam param = QueenParamHolder.getQueenParam();
        if (param == null) {
            return values;
        }
        QueenParam.BasicBeautyRecord basic = param.basicBeautyRecord;
        if (basic != null) {
            values.smooth = value(basic.skinBuffingParam);
            values.whiten = value(basic.skinWhitingParam);
            values.rosy = value(basic.skinRedParam);
            values.sharpen = value(basic.skinSharpenParam);
            values.brightEye = value(basic.faceBuffingBrightenEye);
            values.nasolabial = value(basic.faceBuffingNasolabialFoldsParam);
            values.eyeBag = value(basic.faceBuffingPouchParam);
            values.saturation = value(basic.hsvSaturationParam);
            values.contrast = value(basic.hsvContrastParam);
        }
        QueenParam.FaceShapeRecord faceShape = param.faceShapeRecord;
        if (faceShape != null) {
            values.thinFace = value(faceShape.thinFaceParam);
            values.bigEye = value(faceShape.bigEyeParam);
            values.chin = value(faceShape.lowerJawParam);
            values.forehead = value(faceShape.hairLineParam);
        }
        return values;
    }

    /**
     * Fields not set here stay 0, so saturation, contrast and forehead are 0 in every preset, and
     * chin is 0 in all but CAMERA. OFF and CUSTOM would fall into the default branch and get
     * NATURAL numbers, but applyPreset returns before calling this for them.
     */
    @NonNull
    private static Values presetValues(@NonNull Preset preset) {
        Values values = new Values();
        switch (preset) {
            case CLEAR:
                values.smooth = 16;
                values.whiten = 18;
                values.rosy = 4;
                values.sharpen = 12;
                values.brightEye = 7;
                values.nasolabial = 5;
                values.eyeBag = 4;
                values.thinFace = 6;
                values.bigEye = 3;
                break;
            case CAMERA:
                values.smooth = 28;
                values.whiten = 16;
                values.rosy = 8;
                values.sharpen = 10;
                values.brightEye = 8;
                values.nasolabial = 10;
                values.eyeBag = 8;
                values.thinFace = 12;
                values.bigEye = 6;
                values.chin = 2;
                break;
            case NATURAL:
            default:
                values.smooth = 22;
                values.whiten = 12;
                values.rosy = 6;
                values.sharpen = 8;
                values.brightEye = 5;
                values.nasolabial = 8;
                values.eyeBag = 6;
                values.thinFace = 8;
                values.bigEye = 4;
                break;
        }
        return values;
    }

    @NonNull
    private static Values readValues(@NonNull SharedPreferences preferences) {
        // NATURAL supplies the fallback for each key missing from storage, so a partly saved
        // profile is filled in key by key.
        Values defaults = presetValues(Preset.NATURAL);
        Values values = new Values();
        for (Parameter parameter : Parameter.values()) {
            values.set(parameter, preferences.getInt(parameter.key, defaults.get(parameter)));
        }
        return values;
    }

    /**
     * Only queues puts and returns the same editor so callers can chain more keys before their
     * single apply.
     */
    @NonNull
    private static SharedPreferences.Editor writeValues(@NonNull SharedPreferences.Editor editor, @NonNull Values values) {
        for (Parameter parameter : Parameter.values()) {
            editor.putInt(parameter.key, values.get(parameter));
        }
        return editor;
    }

    @NonNull
    private static SharedPreferences preferences(@NonNull Context context) {
        // Always opens the file through the application context, so any Context gives the same
        // preferences.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saturation and contrast allow -100 to 100; all other sliders allow 0 to 100. Example:
     * THIN_FACE with -5 becomes 0, CONTRAST with -5 stays -5.
     */
    private static int clamp(@NonNull Parameter parameter, int value) {
        if (parameter == Parameter.SATURATION || parameter == Parameter.CONTRAST) {
            return Math.max(-100, Math.min(100, value));
        }
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Rounds to the nearest int, so 0.085f gives 8.5 and then 9; fractions changed outside this
     * class may not round-trip to the exact float.
     */
    private static int value(float value) {
        return Math.round(value * 100);
    }

    @NonNull
    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * Both null and an empty array become "", which splitStrings reads back as null.
     */
    @NonNull
    private static String joinStrings(@Nullable String[] values) {
        if (values == null) {
            return "";
        }
        return TextUtils.join(ARRAY_SEPARATOR, Arrays.asList(values));
    }

    /**
     * Example: {1, 2, 3} becomes "1,2,3"; null and empty arrays both become "".
     */
    @NonNull
    private static String joinInts(@Nullable int[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Each float is written in Java's decimal form, for example 0.5f as "0.5", which
     * Float.parseFloat reads back in splitFloats.
     */
    @NonNull
    private static String joinFloats(@Nullable float[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (float value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * A limit of -1 keeps trailing empty strings, so a saved array whose last paths were empty
     * keeps its length.
     */
    @Nullable
    private static String[] splitStrings(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value.split(ARRAY_SEPARATOR, -1);
    }

    /**
     * A single bad part makes the whole array null instead of a partly filled one.
     */
    @Nullable
    private static int[] splitInts(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = value.split(",");
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i]);
            }
            return values;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Same rule as splitInts: any part that fails Float.parseFloat turns the whole result into
     * null.
     */
    @Nullable
    private static float[] splitFloats(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = value.split(",");
        float[] values = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i]);
            }
            return values;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Example: 22 becomes 0.22f and -100 becomes -1.0f.
     */
    private static float percent(int value) {
        return value / 100.0f;
    }

    /**
     * One int per Parameter, in slider units. A new instance is all zeros, which applyValues
     * treats as every effect off.
     */
    private static final class Values {
        int smooth;
        int whiten;
        int rosy;
        int sharpen;
        int brightEye;
        int nasolabial;
        int eyeBag;
        int saturation;
        int contrast;
        int thinFace;
        int bigEye;
        int chin;
        int forehead;

        /**
         * The default branch cannot be reached while every constant has a case; it returns 0 if a
         * constant is added without one.
         */
        int get(@NonNull Parameter parameter) {
            switch (parameter) {
                case SMOOTH:
                    return smooth;
                case WHITEN:
                    return whiten;
                case ROSY:
                    return rosy;
                case SHARPEN:
                    return sharpen;
                case BRIGHT_EYE:
                    return brightEye;
                case NASOLABIAL:
                    return nasolabial;
                case EYE_BAG:
                    return eyeBag;
                case SATURATION:
                    return saturation;
                case CONTRAST:
                    return contrast;
                case THIN_FACE:
                    return thinFace;
                case BIG_EYE:
                    return bigEye;
                case CHIN:
                    return chin;
                case FOREHEAD:
                    return forehead;
                default:
                    return 0;
            }
        }

        /**
         * A constant without a case is silently ignored here, so its value is lost on write and on
         * update.
         */
        void set(@NonNull Parameter parameter, int value) {
            switch (parameter) {
                case SMOOTH:
                    smooth = value;
                    break;
                case WHITEN:
                    whiten = value;
                    break;
                case ROSY:
                    rosy = value;
                    break;
                case SHARPEN:
                    sharpen = value;
                    break;
                case BRIGHT_EYE:
                    brightEye = value;
                    break;
                case NASOLABIAL:
                    nasolabial = value;
                    break;
                case EYE_BAG:
                    eyeBag = value;
                    break;
                case SATURATION:
                    saturation = value;
                    break;
                case CONTRAST:
                    contrast = value;
                    break;
                case THIN_FACE:
                    thinFace = value;
                    break;
                case BIG_EYE:
                    bigEye = value;
                    break;
                case CHIN:
                    chin = value;
                    break;
                case FOREHEAD:
                    forehead = value;
                    break;
                default:
                    break;
            }
        }
    }
}

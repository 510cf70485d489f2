/*
 * Builds and caches on-disk sticker material directories for face-effect gifts of type GLASSES. It
 * downloads an HTTPS PNG, crops it to its visible pixels, fits it into a fixed-size frame, and
 * writes two frame images, an icon, material.json and project.json. preload and prepare turn a
 * gift or send response into a MaterialRequest, whose hashed key names the directory. request
 * returns a finished directory at once, or registers waiters in the shared pending map and queues
 * one build on a single background thread. Results reach callbacks on the main thread, and release
 * stops the worker, drops waiters and suppresses later deliveries.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.auiappserver.model.LiveGift;
import com.aliyun.auiappserver.model.LiveGiftSendResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns one worker thread and a main-thread Handler, and release shuts both paths
 * down, so callers should release it when they are done with it.
 */
final class FaceGiftMaterialCache {
    private static final String TAG = "FaceGiftMaterial";
    /**
     * Checked against both the declared content length and the running total of bytes read, so a
     * response that sends no length is still bounded.
     */
    private static final long MAX_SOURCE_BYTES = 8L * 1024L * 1024L;
    /**
     * With 5 pixels of padding on each side, visible content must fit a 365x139-minus-10, that is
     * 365x129, box inside this frame.
     */
    private static final int FRAME_WIDTH = 375;
    private static final int FRAME_HEIGHT = 139;
    private static final int FRAME_PADDING = 5;
    /**
     * Added to the request offsets to form the sticker position, so offsetX 0.2 gives -1.447919.
     */
    private static final double BASE_POSITION_X = -1.647919;
    private static final double BASE_POSITION_Y = 33.456177;
    /**
     * Multiplied by the request scale, so a scale of 2.0 gives an x scale of about 3.6107.
     */
    private static final double BASE_SCALE_X = 1.8053333333333332;
    private static final double BASE_SCALE_Y = 1.79136690647482;

    /**
     * Both methods are called on the main thread, and neither is called after release.
     */
    interface Callback {
        void onReady(File materialDir);
        void onError(String message);
    }

    /**
     * Each of the five fields feeds cacheKey, so changing any of them produces a separate cache
     * directory and a fresh build.
     */
    private static final class MaterialRequest {
        final String sourceUrl;
        final int resourceVersion;
        final double scale;
        final double offsetX;
        final double offsetY;

        private MaterialRequest(String sourceUrl, int resourceVersion, double scale, double offsetX, double offsetY) {
            this.sourceUrl = sourceUrl;
            this.resourceVersion = resourceVersion;
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * Returns null unless faceEffectEnabled is 1, the type is GLASSES in any letter case, and
         * the URL is non-empty; a non-positive scale becomes 1.0.
         */
        static MaterialRequest from(LiveGift gift) {
            if (gift == null || gift.faceEffectEnabled != 1
                    || !"GLASSES".equalsIgnoreCase(gift.faceEffectType)
                    || TextUtils.isEmpty(gift.faceEffectUrl)) {
                return null;
            }
            return new MaterialRequest(
                    gift.faceEffectUrl,
                    gift.resourceVersion,
                    positiveScale(gift.faceEffectScale),
                    gift.faceEffectOffsetX,
                    gift.faceEffectOffsetY);
        }

        /**
         * Applies the same checks and scale rule as the LiveGift overload, so both sources map to
         * the same key for the same settings.
         */
        static MaterialRequest from(LiveGiftSendResponse response) {
            if (response == null || response.faceEffectEnabled != 1
                    || !"GLASSES".equalsIgnoreCase(response.faceEffectType)
                    || TextUtils.isEmpty(response.faceEffectUrl)) {
                return null;
            }
            return new MaterialRequest(
                    response.faceEffectUrl,
                    response.resourceVersion,
                    positiveScale(response.faceEffectScale),
                    response.faceEffectOffsetX,
                    response.faceEffectOffsetY);
        }

        String cacheKey() {
            // Numbers are formatted to three decimals with Locale.US so the separator does not
            // vary with device locale; scales 1.0004 and 1.0 both print as 1.000 and therefore
            // share one key.
            String seed = sourceUrl + '|' + resourceVersion + '|'
                    + String.format(Locale.US, "%.3f|%.3f|%.3f", scale, offsetX, offsetY);
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(seed.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder(digest.length * 2);
                for (byte item : digest) {
                    builder.append(String.format(Locale.US, "%02x", item & 0xff));
                }
                // SHA-256 gives 32 bytes, so the key is 64 lowercase hex characters.
                return builder.toString();
            } catch (Exception ignored) {
                // If SHA-256 cannot be obtained, the key falls back to the hex form of the seed's
                // hashCode, which is much shorter.
                return Integer.toHexString(seed.hashCode());
            }
        }

        /**
         * For example, 0 or -0.5 becomes 1.0, so the material is never scaled to nothing or
         * flipped.
         */
        private static double positiveScale(double value) {
            return value > 0 ? value : 1.0;
        }
    }

    /**
     * Builds run one at a time in queue order, so two different keys never build concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File cacheRoot;
    /**
     * Guarded by synchronizing on the map itself. A present key means a build is queued or
     * running; its list holds the callbacks to notify and is empty for preloads.
     */
    private final Map<String, List<Callback>> pending = new HashMap<>();
    /**
     * Volatile so the worker thread and posted main-thread tasks observe release without holding a
     * lock.
     */
    private volatile boolean released;

    FaceGiftMaterialCache(Context context) {
        // Materials sit under the app cache directory, where they may be cleared, which is why
        // readiness is checked on each request.
        cacheRoot = new File(context.getCacheDir(), "live_face_gifts");
    }

    /**
     * Passes no callback, so the result of a preload is only seen as a ready directory later or as
     * a logged warning.
     */
    void preload(LiveGift gift) {
        MaterialRequest request = MaterialRequest.from(gift);
        if (request != null) {
            request(request, null);
        }
    }

    void prepare(LiveGiftSendResponse response, Callback callback) {
        MaterialRequest request = MaterialRequest.from(response);
        if (request == null) {
            if (callback != null) {
                // An incomplete configuration is reported synchronously on the calling thread
                // rather than posted through the main handler.
                callback.onError("上脸礼物配置不完整");
            }
            return;
        }
        request(request, callback);
    }

    void release() {
        released = true;
        // shutdownNow interrupts the running build and discards queued ones; clearing pending
        // makes any build that still finishes find no waiters.
        executor.shutdownNow();
        synchronized (pending) {
            pending.clear();
        }
    }

    private void request(final MaterialRequest request, Callback callback) {
        if (released) {
            return;
        }
        final String key = request.cacheKey();
        // A cached hit is still posted to the main thread, so onReady never runs inside the
        // prepare call itself.
        File ready = readyDirectory(key);
        if (ready != null) {
            dispatchReady(callback, ready);
            return;
        }
        // Requests for the same material share one build; later callers just wait for it.
        synchronized (pending) {
            // If a build for this key is already pending, the callback joins its list and no
            // second task is queued.
            List<Callback> waiters = pending.get(key);
            if (waiters != null) {
                if (callback != null) {
                    waiters.add(callback);
                }
                return;
            }
            waiters = new ArrayList<>();
            if (callback != null) {
                waiters.add(callback);
            }
            pending.put(key, waiters);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File result = null;
                String failure = null;
                try {
                    // buildMaterial rechecks readiness, which covers a build for the same key that
                    // finished between the check above and the pending registration.
                    result = buildMaterial(request, key);
                } catch (Exception | OutOfMemoryError exception) {
                    failure = TextUtils.isEmpty(exception.getMessage())
                            ? "上脸素材准备失败" : exception.getMessage();
                    Log.w(TAG, "prepare failed for " + request.sourceUrl, exception);
                }
                final List<Callback> callbacks;
                synchronized (pending) {
                    // The key is removed before posting, so callers arriving afterwards either
                    // find the ready directory or start a new build rather than joining a finished
                    // list.
                    callbacks = pending.remove(key);
                }
                final File materialDir = result;
                final String error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callbacks is null when release cleared the map before this build removed
                        // its entry.
                        if (released || callbacks == null) {
                            return;
                        }
                        for (Callback item : callbacks) {
                            if (materialDir != null) {
                                item.onReady(materialDir);
                            } else {
                                item.onError(error);
                            }
                        }
                    }
                });
            }
        });
    }

    private File buildMaterial(MaterialRequest request, String key) throws Exception {
        // Runs on the worker thread; an earlier queued task for the same key may already have
        // produced the directory.
        File ready = readyDirectory(key);
        if (ready != null) {
            return ready;
        }
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            throw new IllegalStateException("无法创建上脸素材缓存");
        }

        // Files are written to a staging directory first and renamed into place once complete.
        File target = new File(cacheRoot, key);
        // The nanoTime suffix keeps this staging name apart from any staging directory left by an
        // interrupted earlier build.
        File staging = new File(cacheRoot, key + ".tmp-" + System.nanoTime());
        File resourceDir = new File(staging, "resource");
        if (!resourceDir.mkdirs()) {
            throw new IllegalStateException("无法创建上脸素材目录");
        }
        Bitmap source = null;
        Bitmap frame = null;
        try {
            // Any failure from here on leaves the target directory unchanged, and finally removes
            // the partial staging output.
            byte[] bytes = download(request.sourceUrl);
            source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (source == null) {
                throw new IllegalArgumentException("上脸素材不是有效PNG图片");
            }
            frame = cropAndFit(source);

            // The same bitmap is written as both frames, matching the two-entry images list in the
            // sticker module.
            writePng(frame, new File(resourceDir, "frame_0.png"));
            writePng(frame, new File(resourceDir, "frame_1.png"));
            writePng(frame, new File(staging, "icon.png"));
            writeJson(new File(staging, "material.json"), createMaterialJson(request));
            writeJson(new File(staging, "project.json"), createProjectJson(request));
            // The .ready marker is written after all other files, so readyDirectory never accepts
            // a directory missing its content.
            try (FileOutputStream output = new FileOutputStream(new File(staging, ".ready"))) {
                output.write(key.getBytes(StandardCharsets.UTF_8));
            }

            // Clears any leftover directory with the same name so the rename does not collide with
            // it.
            deleteRecursively(target);
            if (!staging.renameTo(target)) {
                throw new IllegalStateException("上脸素材缓存提交失败");
            }
            return target;
        } finally {
            if (frame != null) {
                frame.recycle();
            }
            if (source != null) {
                source.recycle();
            }
            // After a successful rename staging no longer exists and this does nothing; after a
            // failure it removes everything written so far.
            deleteRecursively(staging);
        }
    }

    private byte[] download(String rawUrl) throws Exception {
        if (TextUtils.isEmpty(rawUrl) || !rawUrl.startsWith("https://")) {
            throw new IllegalArgumentException("上脸素材必须使用HTTPS地址");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(true);
        connection.setRequestProperty("Accept", "image/png");
        try {
            int status = connection.getResponseCode();
            // Only 2xx statuses pass; a 304 or 404, for example, throws with the code in the
            // message.
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IllegalStateException("上脸素材下载失败(" + status + ")");
            }
            // getContentLength returns -1 when the length is unknown, which passes this check and
            // leaves the limit to the read loop.
            long contentLength = connection.getContentLength();
            if (contentLength > MAX_SOURCE_BYTES) {
                throw new IllegalArgumentException("上脸素材超过8MB");
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 ByteArrayOutputStream output = new ByteArrayOutputStream(
                        contentLength > 0 && contentLength < Integer.MAX_VALUE
                                ? (int) contentLength : 64 * 1024)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_SOURCE_BYTES) {
                        throw new IllegalArgumentException("上脸素材超过8MB");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    // Crops the image to its visible (non-transparent) bounds and centers it in a padded frame.
    private Bitmap cropAndFit(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels with alpha of 8 or less count as invisible, so faint edge haze is trimmed
                // rather than widening the bounds.
                if (Color.alpha(pixels[row + x]) <= 8) {
                    continue;
                }
                if (x < left) {
                    left = x;
                }
                if (y < top) {
                    top = y;
                }
                if (x > right) {
                    right = x;
                }
                if (y > bottom) {
                    bottom = y;
                }
            }
        }
        // If no pixel is visible, right stays -1 below left and the image is rejected.
        if (right < left || bottom < top) {
            throw new IllegalArgumentException("上脸PNG没有可见内容");
        }
        int cropWidth = right - left + 1;
        int cropHeight = bottom - top + 1;
        // The smaller ratio keeps the aspect ratio and may exceed 1, so small images are enlarged;
        // a 100x100 crop gives min(3.65, 1.29) = 1.29, drawn 129x129 at left 123, top 5.
        float scale = Math.min(
                (FRAME_WIDTH - FRAME_PADDING * 2f) / cropWidth,
                (FRAME_HEIGHT - FRAME_PADDING * 2f) / cropHeight);
        float drawWidth = cropWidth * scale;
        float drawHeight = cropHeight * scale;
        float drawLeft = (FRAME_WIDTH - drawWidth) / 2f;
        float drawTop = (FRAME_HEIGHT - drawHeight) / 2f;

        Bitmap result = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // Rect right and bottom are exclusive, so adding 1 keeps the last visible column and row.
        canvas.drawBitmap(source, new Rect(left, top, right + 1, bottom + 1),
                new RectF(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight), paint);
        return result;
    }

    private JSONObject createMaterialJson(MaterialRequest request) throws Exception {
        // material.json holds a flat modules array whose single sticker carries the id, module and
        // zorder fields.
        JSONObject root = baseRoot();
        JSONArray modules = new JSONArray();
        modules.put(createStickerModule(request, true));
        root.put("modules", modules);
        return root;
    }

    private JSONObject createProjectJson(MaterialRequest request) throws Exception {
        // project.json wraps the same sticker parameters, without those runtime fields, in a
        // one-child group tree and adds a designer role.
        JSONObject root = baseRoot();
        root.put("role", "designer");
        JSONObject module = createStickerModule(request, false);
        JSONObject sticker = new JSONObject();
        sticker.put("id", "Sticker-1");
        sticker.put("name", "眼部贴纸");
        sticker.put("module", "Sticker");
        sticker.put("param", module);
        JSONObject group = new JSONObject();
        group.put("id", "group-0");
        group.put("name", "group-0");
        group.put("children", new JSONArray().put(sticker));
        root.put("moduleTree", group);
        return root;
    }

    private JSONObject baseRoot() throws Exception {
        JSONObject root = new JSONObject();
        root.put("version", "2.0.14");
        root.put("mediaAIVersion", 200);
        root.put("aspect", "9:16");
        root.put("type", "sticker");
        return root;
    }

    private JSONObject createStickerModule(MaterialRequest request, boolean runtime) throws Exception {
        // Offsets shift the base position additively while this factor multiplies both base
        // scales.
        double extraScale = request.scale > 0 ? request.scale : 1.0;
        JSONObject module = new JSONObject();
        if (runtime) {
            module.put("id", "Sticker-1");
            module.put("module", "Sticker");
            module.put("zorder", 1);
        }
        module.put("images", new JSONArray()
                .put("resource/frame_0.png")
                .put("resource/frame_1.png"));
        module.put("fps", 6);
        module.put("position", new JSONArray()
                .put(BASE_POSITION_X + request.offsetX)
                .put(BASE_POSITION_Y + request.offsetY));
        module.put("size", new JSONArray().put(677).put(249));
        module.put("rotation", 0);
        module.put("opacity", 255);
        module.put("blendtype", 0);
        module.put("segment", 0);
        module.put("scale", new JSONArray()
                .put(BASE_SCALE_X * extraScale)
                .put(BASE_SCALE_Y * extraScale));
        module.put("follow", new JSONObject().put("type", "face_rig").put("part", 1));
        module.put("play", new JSONObject()
                .put("type", "always")
                .put("times", 999)
                .put("duration", 3600));
        module.put("trigger", new JSONObject()
                .put("triggerType", "face")
                .put("triggerName", "FACE_APPEAR"));
        module.put("start", new JSONObject());
        module.put("end", new JSONObject());
        return module;
    }

    private void writePng(Bitmap bitmap, File target) throws Exception {
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            // PNG is lossless, so the quality argument has no effect; a false return from compress
            // becomes an exception.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IllegalStateException("上脸PNG处理失败");
            }
        }
    }

    private void writeJson(File target, JSONObject json) throws Exception {
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(target), StandardCharsets.UTF_8)) {
            writer.write(json.toString());
        }
    }

    private File readyDirectory(String key) {
        File directory = new File(cacheRoot, key);
        // A directory counts as ready only when both the .ready marker and material.json exist as
        // files.
        return new File(directory, ".ready").isFile()
                && new File(directory, "material.json").isFile() ? directory : null;
    }

    private void dispatchReady(Callback callback, final File directory) {
        // Preloads pass no callback, so a cache hit for them needs no dispatch.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    callback.onReady(directory);
                }
            }
        });
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; failures are only
     * logged at debug level.
     */
    private static void deleteRecursively(File path) {
        if (path == null || !path.exists()) {
            return;
        }
        if (path.isDirectory()) {
            // listFiles can return null on an I/O error, in which case the directory delete below
            // fails and is logged.
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!path.delete()) {
            Log.d(TAG, "Unable to delete cache path: " + path.getAbsolutePath());
        }
    }
}

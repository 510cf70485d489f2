/*
 * Runs face-effect gifts one after another on the main thread. display filters out gifts that are
 * not eligible and drops repeats by order number, then queues the rest. showNext takes one gift at
 * a time and marks it showing, then asks the cache for its material. When the material is ready,
 * it shows the gift and schedules clearTask, which clears the sticker and starts the next. A
 * failed prepare skips to the next gift. release stops everything and clears any sticker on
 * screen, and later display or preload calls are ignored.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alivc.auibeauty.beauty.FaceStickerController;
import com.aliyun.auiappserver.model.LiveGift;
import com.aliyun.auiappserver.model.LiveGiftSendResponse;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Puts face gifts on the anchor's face: each gift's material is prepared by FaceGiftMaterialCache
 * and shown through FaceStickerController for the gift's face-effect duration, one gift at a time.
 */
final class FaceGiftCoordinator {
    /** Used when a gift names no positive face-effect duration. */
    private static final long DEFAULT_DURATION_MS = 3000L;

    private final FaceGiftMaterialCache cache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<LiveGiftSendResponse> queue = new ArrayDeque<>();
    /**
     * Keeps every accepted order number for the coordinator's lifetime, so a repeated gift message
     * is never shown twice.
     */
    private final Set<String> seenOrders = new HashSet<>();
    /**
     * Posted with a delay through the main handler, so it ends the current gift and starts the
     * next on the main thread.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            FaceStickerController.clear();
            showing = false;
            showNext();
        }
    };
    /**
     * True from the moment a gift is polled until its clear or its prepare error, so only one gift
     * is handled at a time.
     */
    private boolean showing;
    private boolean released;

    FaceGiftCoordinator(Activity activity) {
        cache = new FaceGiftMaterialCache(activity.getApplicationContext());
    }

    void display(final LiveGiftSendResponse gift) {
        // Moves to the main thread so the queue, the set and the flags are touched only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> display(gift));
            return;
        }
        // Accepts only enabled flag 1, type GLASSES in any case, and a non-empty orderNo.
        // seenOrders.add comes last, so a rejected gift never uses up its order number.
        if (released || gift == null || gift.faceEffectEnabled != 1
                || !"GLASSES".equalsIgnoreCase(gift.faceEffectType)
                || TextUtils.isEmpty(gift.orderNo) || !seenOrders.add(gift.orderNo)) {
            return;
        }
        queue.offer(gift);
        showNext();
    }

    void preload(List<LiveGift> gifts) {
        // Warms the material cache for a gift list; ignored after release or for null.
        if (released || gifts == null) {
            return;
        }
        for (LiveGift gift : gifts) {
            cache.preload(gift);
        }
    }

    void release() {
        released = true;
        queue.clear();
        // Drops the pending clearTask and any display calls still queued from other threads.
        handler.removeCallbacksAndMessages(null);
        cache.release();
        if (showing) {
            FaceStickerController.clear();
            showing = false;
        }
    }

    private void showNext() {
        if (showing || released || queue.isEmpty()) {
            return;
        }
        final LiveGiftSendResponse gift = queue.poll();
        showing = true;
        cache.prepare(gift, new FaceGiftMaterialCache.Callback() {
            @Override
            public void onReady(File materialDir) {
                FaceStickerController.show(materialDir.getAbsolutePath());
                handler.postDelayed(clearTask,
                        gift.faceEffectDurationMs > 0 ? gift.faceEffectDurationMs : DEFAULT_DURATION_MS);
            }

            @Override
            public void onError(String message) {
                // Frees the slot and moves on, so one bad material does not stall the queue.
                showing = false;
                showNext();
            }
        });
    }
}

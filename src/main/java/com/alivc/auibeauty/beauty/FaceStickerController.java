/*
 * Holds the current face-sticker choice as one immutable State that is replaced whole on each
 * change. Every show or clear call takes a fresh number from a shared counter and stamps it on the
 * new State. A reader that keeps the last version it saw can spot a change by comparing numbers,
 * even when the path is the same.
 */
package com.alivc.auibeauty.beauty;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

public final class FaceStickerController {

    private static final AtomicLong VERSION = new AtomicLong();
    private static volatile State state = new State(0, false, "");

    private FaceStickerController() {}

    /**
     * An empty or null path is treated as clear, so callers cannot store an enabled state with no
     * material.
     */
    public static long show(String materialPath) {
        if (TextUtils.isEmpty(materialPath)) {
            return clear();
        }
        long next = VERSION.incrementAndGet();
        state = new State(next, true, materialPath);
        return next;
    }

    public static long clear() {
        long next = VERSION.incrementAndGet();
        state = new State(next, false, "");
        return next;
    }

    @NonNull
    public static State snapshot() {
        return state;
    }

    public static final class State {
        public final long version;
        public final boolean enabled;
        @NonNull
        public final String materialPath;

        private State(long version, boolean enabled, @NonNull String materialPath) {
            this.version = version;
            this.enabled = enabled;
            this.materialPath = materialPath;
        }
    }
}

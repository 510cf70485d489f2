package com.alivc.auibeauty.beauty;

/**
 * A beauty engine's manager, driven by the pusher's camera frames.
 */
public interface BeautyInterface {

    /**
     * Called for each camera frame before it is shown and pushed.
     */
    void onFrame();

    void release();
}

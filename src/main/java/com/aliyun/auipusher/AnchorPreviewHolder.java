package com.aliyun.auipusher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The room's big container, where the anchor's preview shows unless link-mic draws it in a seat.
 */
public class AnchorPreviewHolder {

    private final FrameLayout bigContainer;
    private final View preview;

    public AnchorPreviewHolder(FrameLayout bigContainer, View preview) {
        this.bigContainer = bigContainer;
        this.preview = preview;
    }

    /** The big container, laid out full screen. */
    public View getPreviewView() {
        return bigContainer;
    }

    /** Moves the preview back into the big container. */
    public void returnBigContainer() {
        if (preview == null || preview.getParent() == bigContainer) {
            return;
        }
        if (preview.getParent() != null) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
        bigContainer.addView(preview, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}

/*
 * Caps the height a RecyclerView may take when measured.
 */
package com.alivc.auicommon.core.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView no taller than a third of the screen.
 */
public class LimitSizeRecyclerView extends RecyclerView {

    public LimitSizeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes the smaller of the parent's size and a third of the display height: 600 against
        // 2400/3=800 gives 600, while an UNSPECIFIED parent gives 800.
        int limit = getResources().getDisplayMetrics().heightPixels / 3;
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            limit = Math.min(MeasureSpec.getSize(heightSpec), limit);
        }
        // AT_MOST lets shorter content stay shorter than the cap.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }
}

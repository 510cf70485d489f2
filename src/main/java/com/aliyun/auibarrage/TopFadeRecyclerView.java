/*
 * Draws a fading gradient along the top edge of the list only while content is scrolled out of
 * view above it; the bottom edge never fades, and overscroll glow is turned off.
 */
package com.aliyun.auibarrage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alivc.auicommon.core.base.LimitSizeRecyclerView;

public class TopFadeRecyclerView extends LimitSizeRecyclerView {

    public TopFadeRecyclerView(Context context) {
        this(context, null);
    }

    public TopFadeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopFadeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setVerticalFadingEdgeEnabled(true);
        // The fade height is 34dp converted to pixels. For example, at density 3 it is 102 px.
        setFadingEdgeLength(Math.round(34f * getResources().getDisplayMetrics().density));
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setWillNotDraw(false);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // Returns 1 (full fade) while the list can still scroll up, and 0 when the first row sits
        // at the top. At rest, the list shows no fade.
        return canScrollVertically(-1) ? 1f : 0f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0f;
    }
}

/*
 * A clickable badge view for managing link-mic, showing a count and turning taps into events
 * through an inner component it hands out via getComponent. When the component is initialized, it
 * hides the whole view unless LinkMicFeature is enabled, isOwner() and supportLinkMic() are true
 * and needPlayback() is false. Count updates arrive as "UpdateManageCounter" events, and taps post
 * "LinkMicManageClick". Both paths do nothing while LinkMicFeature is disabled.
 */
package com.aliyun.auilinkmickit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.auipusher.LiveContext;

/**
 * 直播间连线管理入口，显示管理计数。
 */
public class LiveLinkMicNumComponent extends FrameLayout implements ComponentHolder {

    private final TextView counter;
    private final Component component = new Component();

    public LiveLinkMicNumComponent(Context context) {
        this(context, null);
    }

    public LiveLinkMicNumComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveLinkMicNumComponent(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(context, R.layout.ilr_view_live_linkmic_manage, this);
        counter = findViewById(R.id.manage_counter);

        // Taps are routed through the inner component, so they post an event only if
        // LinkMicFeature is enabled at the moment of the click.
        setOnClickListener(view -> component.handleClick());
    }

    private void updateCounter(int count) {
        // A count of zero or below hides only the counter. The entry view stays as set in onInit.
        // A count of 150 shows "99+", and 7 shows "7".
        if (count <= 0) {
            counter.setVisibility(GONE);
            return;
        }

        counter.setVisibility(VISIBLE);
        if (count > 99) {
            counter.setText("99+");
        } else {
            counter.setText(String.valueOf(count));
        }
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);

            // All four checks must pass. If any one fails, the whole entry view is hidden, not
            // just the counter.
            boolean visible = LinkMicFeature.isEnabled()
                    && isOwner()
                    && supportLinkMic()
                    && !needPlayback();
            LiveLinkMicNumComponent.this.setVisibility(visible ? VISIBLE : GONE);
        }

        private void handleClick() {
            if (LinkMicFeature.isEnabled()) {
                postEvent("LinkMicManageClick");
            }
        }

        @Override
        public void onEvent(String event, Object... args) {
            if (LinkMicFeature.isEnabled()
                    && "UpdateManageCounter".equals(event)) {
                // The first argument is cast to Integer and unboxed, so the event must carry a
                // non-null Integer as args[0].
                LiveLinkMicNumComponent.this.updateCounter((Integer) args[0]);
            }
        }
    }
}

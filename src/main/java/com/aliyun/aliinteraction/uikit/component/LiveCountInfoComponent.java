/*
 * Shows the online count as text and updates it from ONLINE_COUNT_CHANGED events. A tap posts
 * SHOW_AUDIENCE_MANAGER for another component to act on.
 */
package com.aliyun.aliinteraction.uikit.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.aliyun.aliinteraction.uikit.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;

/**
 * The room's online count; the anchor or an admin taps it for the audience list.
 */
public class LiveCountInfoComponent extends TextView implements ComponentHolder {
    private final Component component = new Component();

    public LiveCountInfoComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setPadding(AppUtil.dp(10), 0, AppUtil.dp(10), 0);
        setBackgroundResource(R.drawable.ilr_bg_anchor_profile);
        // Shows zero until the first count event arrives.
        setViewCount(0);
        // No role check happens here; any tap posts the event once liveContext is set.
        setOnClickListener(v -> component.openAudienceManager());
    }

    public void setViewCount(long count) {
        // Negative counts are clamped, so -3 shows as 0 followed by the label.
        setText(Math.max(0, count) + "人在线");
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {
        @Override
        public void onEvent(String event, Object... args) {
            // Any Number works, Integer or Long, because it is read through longValue; other
            // argument types are ignored.
            if (LiveSessionActions.ONLINE_COUNT_CHANGED.equals(event) && args.length > 0 && args[0] instanceof Number) {
                setViewCount(((Number) args[0]).longValue());
            }
        }

        /** The moderation component opens the list for whoever may manage: the anchor and admins. */
        private void openAudienceManager() {
            postEvent(LiveSessionActions.SHOW_AUDIENCE_MANAGER);
        }
    }
}

/*
 * A white text button that stays GONE until the room is entered, then shows only for the room's
 * owner. Each tap posts a "BeautyClicked" event through its component.
 */
package com.aliyun.auibeauty;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.auiappserver.model.LiveModel;

/**
 * The anchor's beauty button: opens and closes LiveBeautyMenuComponent.
 */
public class LiveBeautyEntryComponent extends TextView implements ComponentHolder {
    /**
     * The inner BaseComponent receives the room callbacks and supplies isOwner and postEvent. The
     * view hands it out through getComponent.
     */
    private final Component component = new Component();

    public LiveBeautyEntryComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("美颜");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        setOnClickListener(v -> component.postEvent("BeautyClicked"));
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {
        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // Visibility is decided again on each successful entry, so the button is hidden for
            // anyone who is not the owner.
            setVisibility(isOwner() ? VISIBLE : GONE);
        }
    }
}

/*
 * A single text button whose click depends on the role. The audience just finishes the activity,
 * while the anchor confirms, asks the app server to end the live, stops the pusher and then posts
 * OPEN_HOST_SETTLEMENT. The button starts in audience style and switches once onEnterRoomSuccess
 * can check the role.
 */
package com.aliyun.aliinteraction.uikit.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.alivc.auicommon.common.base.exposable.Callback;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.DialogUtil;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveBusinessRequest;
import com.aliyun.auiappserver.model.LiveModel;

/**
 * Leaves the room: the audience closes it, the anchor confirms and ends the live.
 */
public class LiveStopComponent extends TextView implements ComponentHolder {
    private final Component component = new Component();

    public LiveStopComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setPadding(AppUtil.dp(10), 0, AppUtil.dp(10), 0);
        // Uses the audience style first; onEnterRoomSuccess applies the owner's style later.
        setAnchorStyle(false);
        setOnClickListener(v -> component.stop());
    }

    /**
     * The anchor's button reads 结束直播; the audience's is a close mark.
     */
    public void setAnchorStyle(boolean anchor) {
        setText(anchor ? "结束直播" : "✕");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, anchor ? 12 : 16);
        // Resource 0 clears the background for the audience's close mark.
        setBackgroundResource(anchor ? R.drawable.ilr_bg_anchor_profile : 0);
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {
        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // isOwner is false while liveContext is unset, and in that case the audience style
            // stays.
            setAnchorStyle(isOwner());
        }

        private void stop() {
            // Ignores clicks before onInit has supplied the activity.
            if (activity == null) {
                return;
            }
            if (!isOwner()) {
                activity.finish();
                return;
            }
            // Nothing reaches the server until the anchor confirms the dialog.
            DialogUtil.confirm(activity, "确定结束本场直播吗？", () -> {
                LiveBusinessRequest request = new LiveBusinessRequest();
                // The request names this live and the current user.
                request.id = getLiveId();
                request.userId = getUserId();
                AppServerApi.instance().endLive(request).invoke(new InteractionCallback<LiveModel>() {
                    @Override
                    public void onSuccess(LiveModel data) {
                        // The push stops first, as the monitor's END path does; the page opens either way.
                        liveService.getPusherService().stopLive(new Callback<Void>() {
                            @Override
                            public void onSuccess(Void ignored) {
                                postEvent(LiveSessionActions.OPEN_HOST_SETTLEMENT);
                            }

                            @Override
                            public void onError(String msg) {
                                postEvent(LiveSessionActions.OPEN_HOST_SETTLEMENT);
                            }
                        });
                    }

                    @Override
                    public void onError(InteractionError error) {
                        // If ending fails on the server, only a toast shows: the push keeps
                        // running and no settlement event is posted.
                        showToast(error.msg);
                    }
                });
            });
        }
    }
}

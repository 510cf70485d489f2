/*
 * Hosts the anchor's in-room toolbar: camera switch, mute, lucky bag, lottery, commerce, share and
 * a link-mic entry. The view inflates its buttons and forwards each click to the inner Component,
 * which holds the live-session services, drives the pusher and posts events that other components
 * act on. The bar starts hidden and is shown in onEnterRoomSuccess only when isOwner() is true and
 * needPlayback() is false; lottery and commerce then wait for availability events. The muted flag
 * is shared by both classes and mirrored in the mute icon and label.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.auiappserver.ClickLookUtils;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auilinkmickit.LinkMicFeature;

public class AnchorControlComponent extends LinearLayout implements ComponentHolder {
    /**
     * Field initializers run before the constructor body, so this exists when the click listeners
     * below call into it.
     */
    private final Component component = new Component();
    private final View linkMicEntry;
    private final View lotteryEntry;
    private final View commerceEntry;
    private final ImageView muteIcon;
    private final TextView muteLabel;
    /**
     * Written by toggleMute and by AnchorMuteChanged events; starts false, so the first tap mutes.
     */
    private boolean muted;

    public AnchorControlComponent(Context context) {
        this(context, null);
    }

    public AnchorControlComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnchorControlComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Stays hidden until onEnterRoomSuccess decides this user should see the anchor controls.
        setVisibility(GONE);
        inflate(context, R.layout.qmag_view_anchor_controls, this);

        linkMicEntry = findViewById(R.id.anchor_link_mic);
        lotteryEntry = findViewById(R.id.anchor_lottery);
        commerceEntry = findViewById(R.id.anchor_commerce);
        muteIcon = findViewById(R.id.anchor_mute_icon);
        muteLabel = findViewById(R.id.anchor_mute_label);
        findViewById(R.id.anchor_switch_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.switchCamera();
            }
        });
        findViewById(R.id.anchor_mute).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.toggleMute();
            }
        });
        findViewById(R.id.anchor_lucky_bag).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.openLuckyBag();
            }
        });
        lotteryEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.openLottery();
            }
        });
        commerceEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.openCommerce();
            }
        });
        findViewById(R.id.anchor_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.shareLive();
            }
        });
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private void updateMuteUi() {
        muteIcon.setImageResource(muted ? R.drawable.qmag_live_ic_mic_off : R.drawable.qmag_live_ic_mic_on);
        muteLabel.setText(muted ? "已静音" : "静音");
    }

    private class Component extends BaseComponent {
        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // When isOwner() is false or needPlayback() is true, anchor is false and the whole
            // bar, link-mic entry included, is hidden.
            boolean anchor = isOwner() && !needPlayback();
            AnchorControlComponent.this.setVisibility(anchor ? VISIBLE : GONE);
            linkMicEntry.setVisibility(LinkMicFeature.isEnabled() && anchor && supportLinkMic()
                    ? VISIBLE : GONE);
            // Hides lottery and commerce on every room entry; they reappear only through
            // availability events, so an event handled before this call is overwritten and must be
            // posted again.
            updatePluginEntryVisibility();
        }

        private void updatePluginEntryVisibility() {
            lotteryEntry.setVisibility(GONE);
            commerceEntry.setVisibility(GONE);
        }

        @Override
        public void onEvent(String event, Object... objects) {
            // Each branch needs a Boolean first argument; other payloads or no argument are
            // ignored. AnchorMuteChanged only syncs muted and the icon, without touching the
            // pusher.
            if ("AnchorMuteChanged".equals(event) && objects.length > 0 && objects[0] instanceof Boolean) {
                muted = (Boolean) objects[0];
                updateMuteUi();
            } else if (LiveSessionActions.LOTTERY_AVAILABILITY_CHANGED.equals(event)
                    && objects.length > 0
                    && objects[0] instanceof Boolean) {
                boolean available = Boolean.TRUE.equals(objects[0]);
                // Shown only when available is true and the same isOwner and needPlayback check as
                // in onEnterRoomSuccess passes.
                lotteryEntry.setVisibility(isOwner() && !needPlayback() && available ? VISIBLE : GONE);
            } else if (CommerceEntryComponent.ACTION_COMMERCE_AVAILABILITY_CHANGED.equals(event)
                    && objects.length > 0
                    && objects[0] instanceof Boolean) {
                boolean available = Boolean.TRUE.equals(objects[0]);
                commerceEntry.setVisibility(isOwner() && !needPlayback() && available ? VISIBLE : GONE);
            }
        }

        private void switchCamera() {
            // The camera is switched only when ClickLookUtils.isFastClick returns true; otherwise
            // the tap does nothing.
            if (ClickLookUtils.isFastClick()) {
                liveService.getPusherService().switchCamera();
            }
        }

        /**
         * Flips muted, applies it to the pushed stream and, when link mic is supported, reports
         * the microphone open only when not muted; then refreshes the icon and broadcasts the new
         * value for other components.
         */
        private void toggleMute() {
            muted = !muted;
            liveService.getPusherService().setMutePush(muted);
            if (supportLinkMic()) {
                getMessageService().updateMicStatus(!muted, null);
            }
            updateMuteUi();
            postEvent("AnchorMuteChanged", muted);
        }

        private void openLuckyBag() {
            postEvent(LiveSessionActions.OPEN_LUCKY_BAG_CREATOR);
        }

        private void openLottery() {
            postEvent(LiveSessionActions.OPEN_LOTTERY_CREATOR);
        }

        private void openCommerce() {
            postEvent(CommerceEntryComponent.ACTION_OPEN_COMMERCE_PANEL);
        }

        private void shareLive() {
            // Falls back to a fixed default title when the model is missing or its title is null
            // or empty.
            LiveModel liveModel = liveContext.getLiveModel();
            String title = liveModel == null ? null : liveModel.title;
            if (TextUtils.isEmpty(title)) {
                title = "星禾直播";
            }

            String liveId = getLiveId();
            // A null id becomes an empty path segment; Uri.encode escapes reserved characters, so
            // an id of a b becomes a%20b.
            String liveUrl = "https://live.example/s/" + Uri.encode(liveId == null ? "" : liveId);
            String shareText = title
                    + "\n正在星禾直播，快来一起看看！"
                    + "\n直接点击链接进入直播间："
                    + "\n" + liveUrl
                    + "\n如链接无法直接打开，请复制整段消息后打开“星禾”App。";

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser lets the user pick the target app; the subject carries only the title,
            // the text the full message.
            activity.startActivity(Intent.createChooser(shareIntent, "分享直播"));
        }
    }
}

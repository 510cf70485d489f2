/*
 * A clickable frame view lets viewers open a gift panel and send gifts, and its inner component
 * also shows gifts that other people send. After entering the room the component fetches and
 * filters the gift list. Opening the panel needs that list, then a wallet fetch, then the dialog.
 * Sending a gift calls the app server, shows the effect locally, and broadcasts a group message of
 * type 10007, retrying that broadcast once. Incoming messages of that type that match the current
 * live ID go to the display coordinators, and the owner also gets a face-gift coordinator. A
 * destroyed flag guards every async callback, and onActivityDestroy releases the dialog,
 * coordinators, listener and pending retry.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveGift;
import com.aliyun.auiappserver.model.LiveGiftListRequest;
import com.aliyun.auiappserver.model.LiveGiftSendRequest;
import com.aliyun.auiappserver.model.LiveGiftSendResponse;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveWallet;
import com.aliyun.auipusher.LiveContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 礼物入口组件：打开礼物面板并赠送礼物，同时接收礼物互动消息展示礼物效果。
 */
public class GiftEntryComponent extends FrameLayout implements ComponentHolder {

    /**
     * 礼物互动消息类型。
     */
    private static final int GIFT_MESSAGE_TYPE = 10007;

    /**
     * The single component instance returned to the host through getComponent; the click listener
     * forwards taps to it.
     */
    private final Component component = new Component();

    public GiftEntryComponent(Context context) {
        this(context, null);
    }

    public GiftEntryComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftEntryComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this frame, and the whole frame acts as the click target.
        View.inflate(context, R.layout.qmag_view_gift_entry, this);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                component.openGiftPanel();
            }
        });
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private class Component extends BaseComponent {

        /**
         * Filtered gift list shared with the panel dialog: passed in when the dialog is created
         * and re-sent with replaceGifts on later opens.
         */
        private final List<LiveGift> gifts = new ArrayList<>();
        private SimpleOnMessageListener giftMessageListener;
        private GiftDisplayCoordinator displayCoordinator;
        private FaceGiftCoordinator faceGiftCoordinator;
        private GiftPanelDialog giftPanelDialog;
        /**
         * Kept so onActivityDestroy can cancel a pending broadcast retry.
         */
        private Runnable messageRetryTask;
        /**
         * Set by wallet fetches and by send responses, with zero as the value before either
         * arrives.
         */
        private BigDecimal reinvestBalance = BigDecimal.ZERO;
        private boolean roomEntered;
        private boolean destroyed;
        /**
         * Loading flags make a second request wait for the one in flight instead of starting a
         * parallel one.
         */
        private boolean giftsLoading;
        private boolean walletLoading;

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            // Created at init, before room entry, so incoming gift messages can be displayed
            // straight away.
            displayCoordinator = new GiftDisplayCoordinator(activity);
            // 接收礼物互动消息并展示礼物效果。
            giftMessageListener = new SimpleOnMessageListener() {
                @Override
                public void onRawMessageReceived(AUIMessageModel<String> model) {
                    // Only non-empty raw messages of the gift type are decoded.
                    if (model == null || model.type != GIFT_MESSAGE_TYPE
                            || TextUtils.isEmpty(model.data)) {
                        return;
                    }
                    try {
                        LiveGiftSendResponse response = GiftMessageCodec.decode(model.data);
                        if (destroyed || response == null) {
                            return;
                        }
                        // Gifts for a different live room are ignored; TextUtils.equals also
                        // handles null IDs.
                        if (!TextUtils.equals(getLiveId(), response.liveId)) {
                            return;
                        }
                        displayCoordinator.display(response);
                        // The face-gift coordinator exists only for the owner after entering the
                        // room, hence the null check.
                        if (faceGiftCoordinator != null) faceGiftCoordinator.display(response);
                    } catch (Exception ignored) {
                        // 解析失败的礼物消息静默忽略。
                    }
                }
            };
            getMessageService().addMessageListener(giftMessageListener);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel model) {
            roomEntered = true;
            // Created once, and only when the current user owns the room.
            if (isOwner() && faceGiftCoordinator == null) {
                faceGiftCoordinator = new FaceGiftCoordinator(activity);
            }
            // The entry shows only for viewers of a live session: owners and playback sessions
            // hide it.
            boolean visible = !isOwner() && !needPlayback();
            GiftEntryComponent.this.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!needPlayback()) {
                // Preloads the list in the background without opening the panel.
                fetchGifts(false);
            }
        }

        private void openGiftPanel() {
            // Taps before room entry, from the owner, or during playback do nothing.
            if (!roomEntered || isOwner() || needPlayback()) return;
            // With no gifts yet, the list is fetched and the panel opens when it arrives;
            // otherwise the wallet is always refreshed so the panel shows a current balance.
            if (gifts.isEmpty()) {
                fetchGifts(true);
                return;
            }
            fetchWallet(true);
        }

        private void fetchGifts(boolean openWhenReady) {
            // A tap during the background preload started with false only shows this toast; the
            // running request keeps its own flag, so the panel does not open afterwards.
            if (giftsLoading) {
                if (openWhenReady) showToast("正在加载礼物…");
                return;
            }
            giftsLoading = true;
            LiveGiftListRequest request = new LiveGiftListRequest();
            request.liveId = getLiveId();
            AppServerApi.instance().fetchLiveGifts(request).invoke(new InteractionCallback<List<LiveGift>>() {
                @Override
                public void onSuccess(List<LiveGift> data) {
                    if (destroyed) return;
                    giftsLoading = false;
                    gifts.clear();
                    if (data != null) {
                        for (LiveGift item : data) {
                            // Gifts without a positive id or an icon URL are dropped.
                            if (item != null && item.id > 0 && !TextUtils.isEmpty(item.iconUrl)) {
                                gifts.add(item);
                            }
                        }
                    }
                    // Effects are preloaded for the accepted gifts only.
                    if (displayCoordinator != null) displayCoordinator.preload(gifts);
                    if (faceGiftCoordinator != null) faceGiftCoordinator.preload(gifts);
                    if (openWhenReady) {
                        // If filtering leaves nothing, a toast replaces the panel.
                        if (gifts.isEmpty()) {
                            showToast("暂无可用礼物");
                        } else {
                            fetchWallet(true);
                        }
                    }
                }

                @Override
                public void onError(InteractionError error) {
                    if (destroyed) return;
                    giftsLoading = false;
                    if (openWhenReady) {
                        showToast(error != null && !TextUtils.isEmpty(error.msg)
                                ? error.msg : "礼物加载失败，请重试");
                    }
                }
            });
        }

        private void fetchWallet(boolean openWhenReady) {
            if (walletLoading) {
                if (openWhenReady) showToast("正在加载余额…");
                return;
            }
            walletLoading = true;
            AppServerApi.instance().fetchLiveWallet().invoke(new InteractionCallback<LiveWallet>() {
                @Override
                public void onSuccess(LiveWallet data) {
                    walletLoading = false;
                    if (destroyed) return;
                    // A null wallet or a null balance shows as zero.
                    reinvestBalance = data != null && data.reinvestBalance != null
                            ? data.reinvestBalance : BigDecimal.ZERO;
                    // An existing dialog gets the new balance even when the panel is not being
                    // opened.
                    if (giftPanelDialog != null) giftPanelDialog.setReinvestBalance(reinvestBalance);
                    if (openWhenReady) showGiftPanel();
                }

                @Override
                public void onError(InteractionError error) {
                    walletLoading = false;
                    if (openWhenReady) {
                        showToast(error != null && !TextUtils.isEmpty(error.msg)
                                ? error.msg : "余额加载失败，请重试");
                    }
                }
            });
        }

        private void showGiftPanel() {
            // A finishing activity must not show a dialog.
            if (activity == null || activity.isFinishing()) return;
            if (giftPanelDialog == null) {
                // The dialog is built lazily once; later opens reuse it with a refreshed list.
                giftPanelDialog = new GiftPanelDialog(activity, gifts, new GiftPanelDialog.OnGiftSendListener() {
                    @Override
                    public void onSend(LiveGift gift) {
                        sendGift(gift);
                    }
                });
            } else {
                giftPanelDialog.replaceGifts(gifts);
            }
            giftPanelDialog.setReinvestBalance(reinvestBalance);
            giftPanelDialog.show();
        }

        private void sendGift(final LiveGift gift) {
            if (gift == null || gift.id <= 0) return;
            // The dialog stays in its sending state until finishSending runs for the outcome.
            if (giftPanelDialog != null) giftPanelDialog.setSending(true);
            LiveGiftSendRequest request = new LiveGiftSendRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.senderNick = liveContext.getNick();
            request.senderAvatar = liveContext.getAvatar();
            request.giftId = gift.id;
            // Each send is always for one item.
            request.quantity = 1;
            // A new ID for every tap: "gift_" plus the 32 hex characters of a random UUID with its
            // dashes removed, so separate taps never share an ID.
            request.clientRequestId = "gift_" + UUID.randomUUID().toString().replace("-", "");
            AppServerApi.instance().sendLiveGift(request).invoke(new InteractionCallback<LiveGiftSendResponse>() {
                @Override
                public void onSuccess(final LiveGiftSendResponse response) {
                    if (destroyed) return;
                    // A response without an order number is treated as a failed send.
                    if (response == null || TextUtils.isEmpty(response.orderNo)) {
                        finishSending("礼物服务返回数据异常");
                        return;
                    }
                    // A null balance in the response keeps the previous balance.
                    if (response.reinvestBalance != null) {
                        reinvestBalance = response.reinvestBalance;
                        if (giftPanelDialog != null) giftPanelDialog.setReinvestBalance(reinvestBalance);
                    }
                    // The sender sees the effect at once from the server response, before the
                    // broadcast to the group.
                    displayCoordinator.display(response);
                    publishGiftMessage(response, 0);
                }

                @Override
                public void onError(InteractionError error) {
                    if (destroyed) return;
                    finishSending(error != null && !TextUtils.isEmpty(error.msg)
                            ? error.msg : "礼物赠送失败，请重试");
                }
            });
        }

        /**
         * Attempt 0 is the first send. If it fails, one retry runs as attempt 1 after 500 ms, and
         * if that also fails, the user is told that the gift was recorded but the message failed.
         */
        private void publishGiftMessage(final LiveGiftSendResponse response, final int attempt) {
            if (destroyed) return;
            String payload;
            try {
                payload = GiftMessageCodec.encode(response);
            } catch (Exception e) {
                // The gift already has an order number here, so only the broadcast is abandoned.
                finishSending("礼物消息生成失败");
                return;
            }
            SendMessageToGroupRequest messageRequest = new SendMessageToGroupRequest();
            messageRequest.groupId = getGroupId();
            messageRequest.msgType = GIFT_MESSAGE_TYPE;
            messageRequest.msgLevel = 1;
            messageRequest.data = payload;
            messageRequest.skipAudit = true;
            messageRequest.skipMuteCheck = true;
            messageRequest.noStorage = true;
            getMessageService().getMessageService().sendMessageToGroup(messageRequest,
                    new InteractionCallback<SendMessageToGroupResponse>() {
                        @Override
                        public void onSuccess(SendMessageToGroupResponse data) {
                            if (destroyed) return;
                            finishSending(null);
                        }

                        @Override
                        public void onError(InteractionError error) {
                            if (destroyed) return;
                            if (attempt < 1) {
                                messageRetryTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!destroyed) publishGiftMessage(response, attempt + 1);
                                    }
                                };
                                // Posted on this view so removeCallbacks in onActivityDestroy can
                                // cancel it.
                                GiftEntryComponent.this.postDelayed(messageRetryTask, 500);
                                return;
                            }
                            finishSending("礼物已记录，互动消息发送失败");
                        }
                    });
        }

        /**
         * A null or empty toast means success: the sending state is cleared and no message is
         * shown.
         */
        private void finishSending(String toast) {
            if (destroyed) return;
            if (giftPanelDialog != null) giftPanelDialog.setSending(false);
            if (!TextUtils.isEmpty(toast)) showToast(toast);
        }

        @Override
        public void onEvent(String key, Object... extras) {
            if (LiveSessionActions.INPUT_PANEL_OFFSET_CHANGED.equals(key) && displayCoordinator != null) {
                // The offset is the first extra when it is numeric, and 0 otherwise.
                int offset = extras.length > 0 && extras[0] instanceof Number
                        ? ((Number) extras[0]).intValue() : 0;
                displayCoordinator.setInputPanelOffset(offset);
            }
        }

        @Override
        public void onActivityDestroy() {
            // Set first, so callbacks that arrive during or after teardown return early.
            destroyed = true;
            if (messageRetryTask != null) {
                GiftEntryComponent.this.removeCallbacks(messageRetryTask);
                messageRetryTask = null;
            }
            if (giftPanelDialog != null) {
                giftPanelDialog.dismissSafely();
                giftPanelDialog = null;
            }
            if (displayCoordinator != null) {
                displayCoordinator.release();
                displayCoordinator = null;
            }
            if (faceGiftCoordinator != null) {
                faceGiftCoordinator.release();
                faceGiftCoordinator = null;
            }
            if (giftMessageListener != null) {
                // The listener is removed, so later gift messages no longer reach the released
                // coordinators.
                getMessageService().removeMessageListener(giftMessageListener);
                giftMessageListener = null;
            }
        }
    }
}

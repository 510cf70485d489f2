/*
 * Shows a live room's goods entry view and drives a goods panel, an address dialog, buy and
 * explain requests, and a floating card for the goods currently being explained. The outer view
 * inflates its layout and hands clicks to the inner Component. The room framework drives that
 * Component through onInit, onEnterRoomSuccess, onActivityStart, onEvent and onActivityDestroy.
 * Most refresh paths end in fetchCatalog, which loads a catalog snapshot into the shared catalog
 * field, sets the entry's visibility, broadcasts availability, and then updates the card, the
 * panel and any purchase waiting on an address. Room messages either patch that snapshot in place
 * or trigger a full refetch, and the destroyed flag turns late callbacks into no-ops.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveCommerceAddress;
import com.aliyun.auiappserver.model.LiveCommerceBuyRequest;
import com.aliyun.auiappserver.model.LiveCommerceCatalog;
import com.aliyun.auiappserver.model.LiveCommerceExplainRequest;
import com.aliyun.auiappserver.model.LiveCommerceGoods;
import com.aliyun.auiappserver.model.LiveCommerceOrder;
import com.aliyun.auiappserver.model.LiveCommerceRequest;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.LiveContext;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.UUID;

/**
 * 小黄车入口，进出房间和页面生命周期由直播间组件驱动。
 */
public class CommerceEntryComponent extends FrameLayout implements ComponentHolder {

    /**
     * Event type for opening the panel; onEvent acts on it only in owner mode, while viewers open
     * the panel by clicking the entry.
     */
    public static final String ACTION_OPEN_COMMERCE_PANEL = "qmag.live.action.OPEN_COMMERCE_PANEL";
    /**
     * Posted with false on room entry and with the availability result after each successful
     * fetch, so listeners can mirror the entry's visibility.
     */
    public static final String ACTION_COMMERCE_AVAILABILITY_CHANGED =
            "qmag.live.action.COMMERCE_AVAILABILITY_CHANGED";

    /**
     * Raw message type that onRawMessageReceived routes to applyExplainSignal, followed by a
     * catalog refetch.
     */
    private static final int COMMERCE_EXPLAIN_MESSAGE_TYPE = 10014;
    /**
     * Raw message type routed to applyPurchaseSignal, which patches goods counters in place.
     */
    private static final int COMMERCE_PURCHASE_MESSAGE_TYPE = 10015;
    /**
     * Delays between owner retries after a "409" fetch error. catalogRetryIndex walks this array,
     * so there are at most three retries (500, 1000, then 2000 ms) until a success, room entry or
     * LIVE_STARTED resets the index.
     */
    private static final long[] CATALOG_RETRY_DELAYS_MS = {500, 1000, 2000};

    /**
     * The single inner component shared by the click handler and getComponent, so both act on the
     * same state.
     */
    private final Component component = new Component();

    public CommerceEntryComponent(Context context) {
        this(context, null);
    }

    public CommerceEntryComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The entry starts hidden; only a successful fetch that finds available goods makes it
     * visible.
     */
    public CommerceEntryComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.qmag_view_commerce_entry, this);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks go through openPanel, so its room, destroyed and playback guards also
                // apply here.
                component.openPanel();
            }
        });
    }

    @Override
    public IComponent getComponent() {
        // The room framework reaches the lifecycle callbacks below through this object.
        return component;
    }

    /**
     * Holds every piece of mutable state, shared by the network callbacks, the message listener
     * and view click handlers; the boolean flags stop requests of the same kind from overlapping.
     */
    private class Component extends BaseComponent {

        /**
         * Set on room entry; the message listener, the retry runnable and the pending refresh all
         * check it before fetching.
         */
        private boolean roomEntered;
        /**
         * Set in onActivityDestroy; each async callback clears its busy flag first and then
         * returns early when this is true.
         */
        private boolean destroyed;
        /**
         * True while a catalog fetch is in flight; further fetch requests only set
         * catalogRefreshPending.
         */
        private boolean loading;
        private boolean purchasing;
        /**
         * Allows one explain request at a time; purchasing does the same for buy requests.
         */
        private boolean actionPending;
        private boolean catalogRefreshPending;
        /**
         * Captured from isOwner() on room entry; it gates explain requests, 409 retries, the
         * panel-open event and the owner wording on the card.
         */
        private boolean ownerMode;
        /**
         * Next index into CATALOG_RETRY_DELAYS_MS; it is reset to 0 on success, on room entry and
         * on LIVE_STARTED.
         */
        private int catalogRetryIndex;
        private SimpleOnMessageListener messageListener;
        private LiveCommerceCatalog catalog;
        /**
         * Goods id remembered after an address is saved. The next fetch result consumes it to
         * reopen the purchase flow for that goods.
         */
        private Integer pendingAddressGoodsId;
        private CommercePanelDialog panelDialog;
        private CommerceAddressDialog addressDialog;
        /**
         * Goods shown on the card. The card's click handler reads this field at click time, so it
         * follows the latest snapshot.
         */
        private LiveCommerceGoods featuredGoods;
        private LinearLayout featuredCard;
        private ViewGroup featuredHost;
        private ImageView featuredImage;
        private TextView featuredState;
        private TextView featuredName;
        private TextView featuredHot;
        private TextView featuredPrice;
        private TextView featuredAction;
        /**
         * Conditions are checked again when the runnable runs, because it may fire after a delay
         * during which the room state changed.
         */
        private final Runnable catalogRetryRunnable = new Runnable() {
            @Override
            public void run() {
                if (roomEntered && !destroyed && !needPlayback()) {
                    fetchCatalog(false);
                }
            }
        };

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            // Registered for the component's lifetime and removed in onActivityDestroy, so no
            // messages reach a destroyed component.
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onReconnectSuccess() {
                    // 只有已经进入房间后的断网重连才补拉快照。
                    if (roomEntered && !destroyed && !needPlayback()) {
                        fetchCatalog(false);
                    }
                }

                @Override
                public void onRawMessageReceived(AUIMessageModel<String> message) {
                    // Messages with empty data, and any message after destroy, are dropped before
                    // the type check.
                    if (message == null || TextUtils.isEmpty(message.data) || destroyed) {
                        return;
                    }
                    if (message.type == COMMERCE_PURCHASE_MESSAGE_TYPE) {
                        // liveId 校验在 applyPurchaseSignal 内完成。
                        applyPurchaseSignal(message.data);
                        return;
                    }
                    if (message.type != COMMERCE_EXPLAIN_MESSAGE_TYPE) {
                        return;
                    }
                    // A parse failure skips the local patch but still falls through to the
                    // refetch; a liveId mismatch returns from the whole method, so messages for
                    // another room trigger nothing.
                    try {
                        JSONObject payload = JSON.parseObject(message.data);
                        String msgLiveId = payload == null ? null : payload.getString("liveId");
                        if (!TextUtils.equals(getLiveId(), msgLiveId)) {
                            return;
                        }
                        applyExplainSignal(payload);
                    } catch (Exception ignored) {
                        // 解析失败时仍走下面的刷新兜底。
                    }
                    // 讲解消息到达后刷新快照，同时更新入口可见性。
                    if (roomEntered) {
                        fetchCatalog(false);
                    }
                }
            };
            getMessageService().addMessageListener(messageListener);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // Each room entry resets the flags. The entry is hidden and reported unavailable until
            // a fetch proves otherwise, and playback rooms never fetch, so their entry stays
            // hidden.
            roomEntered = true;
            ownerMode = isOwner();
            catalogRetryIndex = 0;
            CommerceEntryComponent.this.removeCallbacks(catalogRetryRunnable);
            CommerceEntryComponent.this.setVisibility(GONE);
            postEvent(ACTION_COMMERCE_AVAILABILITY_CHANGED, false);
            if (!needPlayback()) {
                fetchCatalog(false);
            }
        }

        @Override
        public void onActivityStart() {
            // Coming back to the foreground refreshes the snapshot, but only inside a live,
            // non-playback room.
            if (roomEntered && !destroyed && !needPlayback()) {
                fetchCatalog(false);
            }
        }

        @Override
        public void onEvent(String type, Object... args) {
            if (ACTION_OPEN_COMMERCE_PANEL.equals(type) && ownerMode) {
                openPanel();
                return;
            }
            // On live start the owner restarts the retry sequence at its first delay. Removing the
            // runnable before posting keeps at most one copy queued, and posting runs a fetch
            // right away.
            if (LiveSessionActions.LIVE_STARTED.equals(type) && ownerMode && !needPlayback()) {
                catalogRetryIndex = 0;
                CommerceEntryComponent.this.removeCallbacks(catalogRetryRunnable);
                CommerceEntryComponent.this.post(catalogRetryRunnable);
            }
        }

        /**
         * With no available goods cached, fetchCatalog(true) opens the panel once data arrives, or
         * shows a toast. With goods cached, the panel opens at once from the cache.
         */
        private void openPanel() {
            if (!roomEntered || destroyed || needPlayback()) {
                return;
            }
            if (!hasAvailableGoods(catalog)) {
                fetchCatalog(true);
                return;
            }
            showPanel();
            // 面板打开后静默刷新一次快照。
            fetchCatalog(false);
        }

        /**
         * A call made while another fetch is loading only sets catalogRefreshPending and returns.
         * Its openWhenReady value is not stored, so the merged follow-up fetch runs with false.
         */
        private void fetchCatalog(final boolean openWhenReady) {
            if (destroyed) {
                return;
            }
            if (loading) {
                catalogRefreshPending = true;
                return;
            }
            catalogRefreshPending = false;
            loading = true;
            LiveCommerceRequest request = new LiveCommerceRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            AppServerApi.instance().fetchLiveCommerce(request).invoke(new InteractionCallback<LiveCommerceCatalog>() {
                @Override
                public void onSuccess(LiveCommerceCatalog data) {
                    // loading is cleared before the destroyed check so the flag never stays set
                    // once a response arrives.
                    loading = false;
                    if (destroyed) {
                        return;
                    }
                    // normalize guarantees non-null goods and addresses lists for all later
                    // readers of catalog.
                    catalog = normalize(data);
                    boolean available = hasAvailableGoods(catalog);
                    // A success ends the 409 retry sequence, both by resetting the index and by
                    // cancelling any queued retry.
                    catalogRetryIndex = 0;
                    CommerceEntryComponent.this.removeCallbacks(catalogRetryRunnable);
                    // 只在直播间确有可展示商品时显示入口。
                    CommerceEntryComponent.this.setVisibility(available ? VISIBLE : GONE);
                    postEvent(ACTION_COMMERCE_AVAILABILITY_CHANGED, available);
                    updateFeaturedCard();
                    if (panelDialog != null) {
                        panelDialog.replaceCatalog(catalog);
                    }
                    // The pending id is cleared before the lookup, so it is consumed exactly once.
                    // If the goods is still in the new snapshot, the panel reopens on its purchase
                    // view; otherwise a toast asks the user to choose again.
                    if (pendingAddressGoodsId != null) {
                        Integer goodsId = pendingAddressGoodsId;
                        pendingAddressGoodsId = null;
                        LiveCommerceGoods goods = findGoods(catalog, goodsId);
                        if (goods != null) {
                            showPanel();
                            if (panelDialog != null) {
                                panelDialog.openPurchaseForGoods(goods);
                            }
                        } else {
                            showToast("商品状态已变化，请重新选择");
                        }
                    }
                    if (openWhenReady) {
                        if (available) {
                            showPanel();
                        } else {
                            showToast("当前直播间暂未上架商品");
                        }
                    }
                    // Called last so the merged follow-up fetch starts only after this result has
                    // been fully applied.
                    runPendingCatalogRefresh();
                }

                @Override
                public void onError(InteractionError error) {
                    loading = false;
                    if (destroyed) {
                        return;
                    }
                    // Only the owner retries, and only on code "409"; other errors wait for the
                    // next trigger.
                    scheduleCatalogRetry(error);
                    if (openWhenReady) {
                        showToast(error != null && !TextUtils.isEmpty(error.msg)
                                ? error.msg : "直播商品加载失败，请稍后重试");
                    }
                    // On failure the waiting purchase is dropped rather than kept, and the user is
                    // told to reopen the panel.
                    if (pendingAddressGoodsId != null) {
                        pendingAddressGoodsId = null;
                        showToast("地址已保存，商品信息刷新失败，请重新打开小黄车");
                    }
                    runPendingCatalogRefresh();
                }
            });
        }

        /**
         * Posting instead of calling fetchCatalog directly lets the current callback unwind before
         * the next request starts.
         */
        private void runPendingCatalogRefresh() {
            if (!catalogRefreshPending || destroyed || !roomEntered || needPlayback()) {
                return;
            }
            // 加载中收到的刷新请求用单个 pending 位合并为一次拉取。
            catalogRefreshPending = false;
            CommerceEntryComponent.this.post(new Runnable() {
                @Override
                public void run() {
                    fetchCatalog(false);
                }
            });
        }

        /**
         * Example: after the first 409 error the index goes from 0 to 1 and the retry runs in 500
         * ms. After the third error the index reaches 3, equal to the array length, so no retry is
         * scheduled.
         */
        private void scheduleCatalogRetry(InteractionError error) {
            if (!ownerMode || error == null || !"409".equals(error.code)
                    || catalogRetryIndex >= CATALOG_RETRY_DELAYS_MS.length) {
                return;
            }
            long delay = CATALOG_RETRY_DELAYS_MS[catalogRetryIndex++];
            CommerceEntryComponent.this.removeCallbacks(catalogRetryRunnable);
            CommerceEntryComponent.this.postDelayed(catalogRetryRunnable, delay);
        }

        private void showPanel() {
            // activity comes from BaseComponent; nothing is shown on a missing or finishing
            // activity.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // 与入口展示共用同一可用判断。
            if (!hasAvailableGoods(catalog)) {
                return;
            }
            // The dialog is created once and reused; later calls only swap in the current catalog.
            // Its listener sends purchase, explain, address and order actions back to this
            // component.
            if (panelDialog == null) {
                panelDialog = new CommercePanelDialog(activity, catalog, ownerMode,
                        new CommercePanelDialog.OnPurchaseListener() {
                            @Override
                            public void onPurchase(LiveCommerceGoods goods, int buyNum,
                                                   LiveCommerceAddress address, String tradePassword) {
                                Component.this.purchase(goods, buyNum, address, tradePassword);
                            }

                            @Override
                            public void onExplain(LiveCommerceGoods goods, boolean explain) {
                                Component.this.explain(goods, explain);
                            }

                            @Override
                            public void onAddAddress(LiveCommerceGoods goods) {
                                Component.this.openAddressDialog(goods);
                            }

                            @Override
                            public void onViewOrder(LiveCommerceOrder order) {
                                Component.this.openOrderDetail(order);
                            }
                        });
            } else {
                panelDialog.replaceCatalog(catalog);
            }
            panelDialog.show();
        }

        /**
         * Owner only, one request at a time. Starting an explanation sends the goods id; stopping
         * sends a null goodsId. On success the returned snapshot replaces catalog directly,
         * without a separate fetch.
         */
        private void explain(LiveCommerceGoods goods, boolean explain) {
            if (!ownerMode || actionPending || destroyed || goods == null) {
                return;
            }
            actionPending = true;
            if (panelDialog != null) {
                panelDialog.setActionPending(true);
            }
            LiveCommerceExplainRequest request = new LiveCommerceExplainRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.goodsId = explain ? goods.id : null;
            AppServerApi.instance().explainLiveCommerce(request)
                    .invoke(new InteractionCallback<LiveCommerceCatalog>() {
                        @Override
                        public void onSuccess(LiveCommerceCatalog data) {
                            actionPending = false;
                            if (destroyed) {
                                return;
                            }
                            catalog = normalize(data);
                            if (panelDialog != null) {
                                panelDialog.setActionPending(false);
                                panelDialog.replaceCatalog(catalog);
                            }
                            updateFeaturedCard();
                            showToast(explain ? "已开始讲解" : "已结束讲解");
                        }

                        @Override
                        public void onError(InteractionError error) {
                            actionPending = false;
                            if (destroyed) {
                                return;
                            }
                            if (panelDialog != null) {
                                panelDialog.setActionPending(false);
                            }
                            showToast(error != null && !TextUtils.isEmpty(error.msg)
                                    ? error.msg : "讲解商品操作失败，请稍后重试");
                        }
                    });
        }

        private void purchase(final LiveCommerceGoods goods, int buyNum, LiveCommerceAddress address,
                              String tradePassword) {
            // A purchase needs both a goods and an address; a second tap while one is in flight is
            // ignored.
            if (purchasing || goods == null || address == null || destroyed) {
                return;
            }
            purchasing = true;
            if (panelDialog != null) {
                panelDialog.setPurchasing(true);
            }
            LiveCommerceBuyRequest request = new LiveCommerceBuyRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.goodsId = goods.id;
            request.buyNum = buyNum;
            request.addressId = address.id;
            request.tradePassword = tradePassword;
            // "commerce_" plus the 32 hex digits of a random UUID with its dashes removed, so each
            // call sends a fresh id.
            request.clientRequestId = "commerce_" + UUID.randomUUID().toString().replace("-", "");
            AppServerApi.instance().buyLiveCommerce(request)
                    .invoke(new InteractionCallback<LiveCommerceOrder>() {
                        @Override
                        public void onSuccess(LiveCommerceOrder data) {
                            purchasing = false;
                            if (destroyed) {
                                return;
                            }
                            if (panelDialog != null) {
                                panelDialog.setPurchasing(false);
                                panelDialog.onPurchaseSuccess(goods, data);
                            }
                            // After a successful buy the full snapshot is reloaded; if a fetch is
                            // already running, this is merged into the pending refresh.
                            fetchCatalog(false);
                        }

                        @Override
                        public void onError(InteractionError error) {
                            purchasing = false;
                            if (destroyed) {
                                return;
                            }
                            if (panelDialog != null) {
                                panelDialog.setPurchasing(false);
                            }
                            showToast(error != null && !TextUtils.isEmpty(error.msg)
                                    ? error.msg : "购买失败，请稍后重试");
                        }
                    });
        }

        private void openAddressDialog(final LiveCommerceGoods goods) {
            // Does nothing for a finishing or destroyed activity. Any open address dialog is
            // dismissed before the new one is created, so only one is tracked.
            if (goods == null || activity == null || activity.isFinishing() || activity.isDestroyed() || destroyed) {
                return;
            }
            if (addressDialog != null) {
                addressDialog.dismissSafely();
            }
            // True when the current snapshot holds no saved address; this covers the null catalog
            // and empty lists.
            boolean firstAddress = catalog == null || catalog.addresses == null || catalog.addresses.isEmpty();
            // The id is copied into an int so the callback does not depend on the goods object or
            // a later snapshot.
            final int goodsId = goods.id;
            addressDialog = new CommerceAddressDialog(activity, firstAddress, new CommerceAddressDialog.Listener() {
                @Override
                public void onAddressSaved() {
                    // The saved address only shows up in a new snapshot, so the goods id is parked
                    // and the fetch result reopens its purchase view.
                    addressDialog = null;
                    pendingAddressGoodsId = goodsId;
                    fetchCatalog(false);
                }
            });
            addressDialog.show();
        }

        private void openOrderDetail(LiveCommerceOrder order) {
            // 只负责跳转到订单详情页。
            if (order == null || order.orderId <= 0 || activity == null
                    || activity.isFinishing() || activity.isDestroyed()) {
                showToast("订单信息暂不可用，请稍后在订单列表中查看");
                return;
            }
            try {
                Uri uri = Uri.parse("qmag://commerce/order/detail?orderId=" + order.orderId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // setPackage limits intent resolution to this app's own activities. CLEAR_TOP with
                // SINGLE_TOP reuses a detail activity already on the stack.
                intent.setPackage(activity.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            } catch (Exception ignored) {
                showToast("暂时无法打开订单，请稍后在订单列表中查看");
            }
        }

        @Override
        public void onActivityDestroy() {
            // destroyed is set first so callbacks that arrive later return early. The method then
            // cancels the retry, dismisses both dialogs, drops the waiting purchase, unregisters
            // the listener and detaches the card.
            destroyed = true;
            CommerceEntryComponent.this.removeCallbacks(catalogRetryRunnable);
            if (panelDialog != null) {
                panelDialog.dismissSafely();
                panelDialog = null;
            }
            if (addressDialog != null) {
                addressDialog.dismissSafely();
                addressDialog = null;
            }
            pendingAddressGoodsId = null;
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
                messageListener = null;
            }
            removeFeaturedCard();
        }

        /**
         * A non-null input is fixed in place and returned; a null input becomes a new empty
         * catalog. Either way both lists are non-null afterwards.
         */
        private LiveCommerceCatalog normalize(LiveCommerceCatalog data) {
            LiveCommerceCatalog result = data == null ? new LiveCommerceCatalog() : data;
            if (result.goods == null) {
                result.goods = Collections.emptyList();
            }
            if (result.addresses == null) {
                result.addresses = Collections.emptyList();
            }
            return result;
        }

        /**
         * Entry visibility, openPanel and showPanel all use this one test: status equal to 1 and a
         * non-empty goods list.
         */
        private boolean hasAvailableGoods(LiveCommerceCatalog data) {
            return data != null && data.status == 1 && data.goods != null && !data.goods.isEmpty();
        }

        /**
         * A STOP action, in any letter case, clears the current goods whatever goodsId says. Any
         * other action applies only when goodsId is in the local snapshot. Example: goodsId 7
         * present gives currentGoodsId 7; goodsId 7 absent returns and leaves the card unchanged.
         */
        private void applyExplainSignal(JSONObject payload) {
            if (payload == null || catalog == null) {
                return;
            }
            // 以消息的 action/goodsId 为准，仅更新 catalog 里的 currentGoodsId。
            String action = payload.getString("action");
            Integer goodsId = payload.getInteger("goodsId");
            if ("STOP".equalsIgnoreCase(action)) {
                catalog.currentGoodsId = null;
            } else {
                if (goodsId == null || findGoods(catalog, goodsId) == null) {
                    return;
                }
                catalog.currentGoodsId = goodsId;
            }
            updateFeaturedCard();
            if (panelDialog != null) {
                panelDialog.replaceCatalog(catalog);
            }
        }

        private void applyPurchaseSignal(String data) {
            try {
                JSONObject payload = JSON.parseObject(data);
                if (payload == null) {
                    return;
                }
                if (!TextUtils.equals(getLiveId(), payload.getString("liveId"))) {
                    return;
                }
                Integer goodsId = payload.getInteger("goodsId");
                // findGoods also returns null when catalog is still null, so a purchase message
                // before the first snapshot triggers a refetch.
                LiveCommerceGoods goods = findGoods(catalog, goodsId);
                if (goods == null) {
                    // 本地没有该商品时退化为整体快照刷新，不修改 catalog。
                    if (roomEntered) {
                        fetchCatalog(false);
                    }
                    return;
                }
                // 按快照覆盖字段而不累加，重复到达的消息不影响结果。
                Integer itemNo = payload.getInteger("itemNo");
                Long hotOrderCount = payload.getLong("hotOrderCount");
                Integer soldNum = payload.getInteger("soldNum");
                Integer inventoryNum = payload.getInteger("inventoryNum");
                // Only a positive itemNo and non-negative counters overwrite; null or negative
                // fields keep the old value. Example: soldNum 12 with inventoryNum -1 sets soldNum
                // to 12 and leaves inventory as it was.
                if (itemNo != null && itemNo > 0) {
                    goods.itemNo = itemNo;
                }
                if (hotOrderCount != null && hotOrderCount >= 0) {
                    goods.hotOrderCount = hotOrderCount;
                }
                if (soldNum != null && soldNum >= 0) {
                    goods.soldNum = soldNum;
                }
                if (inventoryNum != null && inventoryNum >= 0) {
                    goods.inventoryNum = inventoryNum;
                }
                updateFeaturedCard();
                if (panelDialog != null) {
                    panelDialog.replaceCatalog(catalog);
                }
            } catch (Exception ignored) {
                // 消息损坏时补拉整份快照。
                if (roomEntered) {
                    fetchCatalog(false);
                }
            }
        }

        /**
         * featuredGoods is recomputed first, and the card is hidden for playback, destroy or no
         * current goods. Otherwise the card is built on first need and refilled from
         * featuredGoods.
         */
        private void updateFeaturedCard() {
            featuredGoods = findCurrentGoods(catalog);
            if (needPlayback() || featuredGoods == null || destroyed) {
                if (featuredCard != null) {
                    featuredCard.setVisibility(GONE);
                }
                return;
            }
            ensureFeaturedCard();
            // The card may not have been built: the activity is finishing or has no content layer.
            if (featuredCard == null) {
                return;
            }
            GiftImageLoader.load(featuredImage, featuredGoods.mainImage);
            String stateText = ownerMode ? "正在讲解" : "主播正在讲解";
            featuredState.setText(stateText);
            featuredName.setText(TextUtils.isEmpty(featuredGoods.goodsName)
                    ? "直播商品" : featuredGoods.goodsName);
            // Negative counts are shown as 0; for example hotOrderCount 5 renders as "热卖 ×5单".
            featuredHot.setText("热卖 ×" + Math.max(0, featuredGoods.hotOrderCount) + "单");
            featuredPrice.setText(priceLabel(featuredGoods));
            featuredAction.setText(ownerMode ? "管理" : "去看看");
            featuredCard.setVisibility(VISIBLE);
            // Raises the card above its siblings in the host, which can be added after it.
            featuredCard.bringToFront();
        }

        /**
         * Returns the first goods whose id equals currentGoodsId, or null when any input is
         * missing or nothing matches.
         */
        private LiveCommerceGoods findCurrentGoods(LiveCommerceCatalog data) {
            if (data == null || data.currentGoodsId == null || data.goods == null) {
                return null;
            }
            for (LiveCommerceGoods goods : data.goods) {
                if (goods != null && goods.id == data.currentGoodsId) {
                    return goods;
                }
            }
            return null;
        }

        /**
         * Same linear search as findCurrentGoods, but for an explicit id; null or unmatched ids
         * give null.
         */
        private LiveCommerceGoods findGoods(LiveCommerceCatalog data, Integer goodsId) {
            if (data == null || goodsId == null || data.goods == null) {
                return null;
            }
            for (LiveCommerceGoods goods : data.goods) {
                if (goods != null && goods.id == goodsId) {
                    return goods;
                }
            }
            return null;
        }

        private void ensureFeaturedCard() {
            // Built at most once. If preview_content_layer is missing or not a ViewGroup,
            // featuredCard stays null and updateFeaturedCard stops there.
            if (featuredCard != null || activity == null || activity.isFinishing()) {
                return;
            }
            View contentLayer = activity.findViewById(R.id.preview_content_layer);
            if (!(contentLayer instanceof ViewGroup)) {
                return;
            }
            featuredHost = (ViewGroup) contentLayer;

            featuredCard = new LinearLayout(activity);
            featuredCard.setOrientation(LinearLayout.VERTICAL);
            featuredCard.setPadding(dp(4), dp(4), dp(4), dp(4));
            featuredCard.setBackground(roundedStrokeBackground(
                    Color.argb(246, 255, 248, 250), Color.argb(230, 247, 214, 221), 9, 1));
            featuredCard.setElevation(dp(5));

            FrameLayout imageFrame = new FrameLayout(activity);
            featuredImage = new ImageView(activity);
            featuredImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            featuredImage.setBackground(roundedBackground(Color.rgb(247, 248, 252), 7));
            featuredImage.setClipToOutline(true);
            imageFrame.addView(featuredImage, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            featuredState = featuredText("", 10, Color.WHITE, true);
            featuredState.setGravity(Gravity.CENTER);
            featuredState.setPadding(dp(7), 0, dp(7), 0);
            featuredState.setBackground(roundedBackground(Color.argb(240, 232, 62, 77), 11));
            FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(22));
            stateParams.gravity = Gravity.TOP | Gravity.START;
            stateParams.leftMargin = dp(5);
            stateParams.topMargin = dp(5);
            imageFrame.addView(featuredState, stateParams);

            featuredCard.addView(imageFrame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(88)));

            featuredName = featuredText("", 12, Color.WHITE, true);
            featuredName.setTextColor(Color.rgb(28, 24, 30));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(20));
            nameParams.leftMargin = dp(2);
            nameParams.rightMargin = dp(2);
            nameParams.topMargin = dp(3);
            featuredCard.addView(featuredName, nameParams);

            featuredHot = featuredText("", 9, Color.WHITE, true);
            featuredHot.setGravity(Gravity.CENTER);
            featuredHot.setPadding(dp(7), 0, dp(7), 0);
            GradientDrawable hotBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(255, 166, 36), Color.rgb(244, 77, 68)});
            hotBackground.setCornerRadius(dp(8));
            featuredHot.setBackground(hotBackground);
            LinearLayout.LayoutParams hotParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(17));
            hotParams.leftMargin = dp(2);
            hotParams.rightMargin = dp(2);
            hotParams.topMargin = dp(1);
            featuredCard.addView(featuredHot, hotParams);

            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            featuredPrice = featuredText("", 10, Color.rgb(255, 182, 72), true);
            featuredPrice.setTextColor(Color.rgb(232, 62, 77));
            footer.addView(featuredPrice, new LinearLayout.LayoutParams(0, dp(24), 1));
            featuredAction = featuredText("", 10, Color.WHITE, true);
            featuredAction.setGravity(Gravity.CENTER);
            featuredAction.setBackground(roundedBackground(Color.rgb(232, 62, 77), 11));
            footer.addView(featuredAction, new LinearLayout.LayoutParams(dp(44), dp(22)));
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(24));
            footerParams.leftMargin = dp(2);
            footerParams.rightMargin = dp(2);
            footerParams.topMargin = dp(2);
            featuredCard.addView(footer, footerParams);

            // The click reads featuredGoods when it happens rather than capturing it, so the panel
            // opens on whatever the card currently shows.
            featuredCard.setOnClickListener(v -> {
                LiveCommerceGoods goods = featuredGoods;
                if (goods == null || destroyed) {
                    return;
                }
                showPanel();
                if (panelDialog != null) {
                    panelDialog.openGoods(goods);
                }
            });

            // A fixed 124 by 165 dp card pinned to the end edge, just above room_bottom_slot.
            RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(dp(124), dp(165));
            cardParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            cardParams.addRule(RelativeLayout.ABOVE, R.id.room_bottom_slot);
            cardParams.setMarginEnd(dp(10));
            cardParams.bottomMargin = dp(10);
            featuredHost.addView(featuredCard, cardParams);
        }

        private void removeFeaturedCard() {
            // The card is detached from whatever parent holds it, and every view reference is
            // cleared so the next ensureFeaturedCard builds a fresh card.
            if (featuredCard != null && featuredCard.getParent() instanceof ViewGroup) {
                ((ViewGroup) featuredCard.getParent()).removeView(featuredCard);
            }
            featuredCard = null;
            featuredHost = null;
            featuredImage = null;
            featuredState = null;
            featuredName = null;
            featuredHot = null;
            featuredPrice = null;
            featuredAction = null;
            featuredGoods = null;
        }

        /**
         * Single-line text that ends in an ellipsis when it overflows; bold is applied on top of
         * the current typeface.
         */
        private TextView featuredText(String value, float sp, int color, boolean bold) {
            TextView textView = new TextView(activity);
            textView.setText(value);
            textView.setTextSize(sp);
            textView.setTextColor(color);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            if (bold) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
            return textView;
        }

        /**
         * Zero or missing amounts are left out of the label. Example: voucherPrice 12.50 with
         * fuelPrice 0 and payMode 1 gives "商城券 12.5"; if both are zero the label is "免费". Any
         * payMode other than 1 uses the second voucher name.
         */
        private String priceLabel(LiveCommerceGoods goods) {
            if (goods == null) {
                return "";
            }
            BigDecimal voucher = amount(goods.voucherPrice);
            BigDecimal fuel = amount(goods.fuelPrice);
            String voucherName = goods.payMode == 1 ? "商城券" : "可复投能量肽";
            if (voucher.signum() == 0 && fuel.signum() == 0) {
                return "免费";
            }
            if (voucher.signum() == 0) {
                return "燃料值 " + money(fuel);
            }
            if (fuel.signum() == 0) {
                return voucherName + " " + money(voucher);
            }
            return voucherName + " " + money(voucher) + " + 燃料值 " + money(fuel);
        }

        /**
         * Treats a missing amount as zero so the signum checks and formatting never see null.
         */
        private BigDecimal amount(BigDecimal value) {
            return value == null ? BigDecimal.ZERO : value;
        }

        private String money(BigDecimal value) {
            // toPlainString avoids exponent notation after stripping zeros: 100.00 strips to 1E+2
            // but prints as "100", and 12.50 prints as "12.5".
            return amount(value).stripTrailingZeros().toPlainString();
        }

        private GradientDrawable roundedBackground(int color, int radius) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(dp(radius));
            return drawable;
        }

        private GradientDrawable roundedStrokeBackground(int color, int strokeColor, int radius, int strokeWidth) {
            GradientDrawable drawable = roundedBackground(color, radius);
            drawable.setStroke(dp(strokeWidth), strokeColor);
            return drawable;
        }

        private int dp(float value) {
            // Rounds to whole pixels; for example density 2.75 turns 4 dp into 11 px.
            return Math.round(value * CommerceEntryComponent.this.getResources().getDisplayMetrics().density);
        }
    }
}

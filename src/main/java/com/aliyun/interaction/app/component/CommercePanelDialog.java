/*
 * Shows a bottom-sheet list of goods from a catalog and drives a chain of child dialogs from it: a
 * row opens a goods detail dialog, that dialog's buy callback opens the nested purchase sheet, and
 * a successful order closes them all and shows a success dialog. The readOnly flag picks one of
 * two modes for the same list: in read-only mode the row button toggles which item is being
 * explained, and otherwise it leads toward purchase. The outer class owns the goods and address
 * lists, the current goods id and an action-pending flag, and both the adapter and the purchase
 * sheet read them. Results leave only through OnPurchaseListener, and the caller feeds state back
 * through replaceCatalog, setActionPending, setPurchasing and onPurchaseSuccess. Every view is
 * built in code, with sizes converted from dp by the helpers at the end.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LiveCommerceAddress;
import com.aliyun.auiappserver.model.LiveCommerceCatalog;
import com.aliyun.auiappserver.model.LiveCommerceGoods;
import com.aliyun.auiappserver.model.LiveCommerceOrder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One panel holds at most one purchase, one detail and one success dialog at a time, and each
 * opener dismisses the previous instance before making a new one.
 */
final class CommercePanelDialog extends Dialog {

    /**
     * Callbacks out of the panel. onPurchase gets a quantity already clamped by the purchase sheet
     * and a password already checked to be exactly six digits. onExplain's becomeCurrent is true
     * to start explaining the item and false to stop.
     */
    interface OnPurchaseListener {
        void onPurchase(LiveCommerceGoods goods, int quantity, LiveCommerceAddress address, String paymentPassword);
        void onAddAddress(LiveCommerceGoods goods);
        void onExplain(LiveCommerceGoods goods, boolean becomeCurrent);
        void onViewOrder(LiveCommerceOrder order);
    }

    /**
     * Palette shared by every view built here. PRICE and ACCENT hold the same color, so prices
     * match the action buttons.
     */
    private static final int SURFACE = Color.WHITE;
    private static final int PANEL = Color.rgb(255, 248, 250);
    private static final int SURFACE_ELEVATED = Color.rgb(247, 248, 252);
    private static final int DIVIDER = Color.rgb(244, 218, 224);
    private static final int BORDER = Color.rgb(247, 214, 221);
    private static final int TEXT_DARK = Color.rgb(28, 24, 30);
    private static final int MUTED = Color.rgb(132, 126, 136);
    private static final int ACCENT = Color.rgb(232, 62, 77);
    private static final int ACCENT_SOFT = Color.rgb(255, 232, 237);
    private static final int PRICE = Color.rgb(232, 62, 77);

    private final Activity activity;
    private final OnPurchaseListener listener;
    /**
     * Working copies refilled by replaceData. Adapter positions index straight into goods, so
     * replaceCatalog follows each refill with notifyDataSetChanged.
     */
    private final List<LiveCommerceGoods> goods = new ArrayList<>();
    private final List<LiveCommerceAddress> addresses = new ArrayList<>();
    private final boolean readOnly;
    private final TextView countLabel;
    private final RecyclerView recyclerView;
    private final GoodsAdapter adapter;
    private final LinearLayout.LayoutParams listParams;
    /**
     * Id of the item being explained, or null when there is none. It is compared with each goods
     * id through intValue().
     */
    private Integer currentGoodsId;
    /**
     * Set by the caller while an action is outstanding. It swallows row-button taps in both modes,
     * and in read-only mode it also disables the button and switches it to the processing label.
     */
    private boolean actionPending;
    /**
     * Child dialogs. Callbacks that end a child's flow null its field, so the field only refers to
     * a dialog that is still in use.
     */
    private PurchaseDialog purchaseDialog;
    private CommerceGoodsDetailDialog detailDialog;
    private CommercePurchaseSuccessDialog successDialog;

    /**
     * Data is loaded before any view exists. countLabel and the list height are therefore set once
     * at the end by refreshListHeight, after listParams and recyclerView have been assigned.
     */
    CommercePanelDialog(Activity activity, LiveCommerceCatalog catalog, boolean readOnly, OnPurchaseListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.readOnly = readOnly;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        replaceData(catalog);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), dp(14));
        root.setBackground(topRoundedBackground(PANEL, 20));

        // A 36x4dp handle centered at the top with a 14dp gap below it. Each sheet in this class
        // opens with the same call.
        root.addView(handle(), centered(dp(36), dp(4), 0, dp(14)));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("直播好物", 20, TEXT_DARK, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        countLabel = text("", 12, MUTED, false);
        header.addView(countLabel);
        root.addView(header, matchWrap());

        // The subtitle depends on the mode. The read-only text is about starting an explanation
        // that viewers will see, and the buyer text is about checking logistics in orders.
        TextView subtitle = text(readOnly ? "选择商品开始讲解，观众会看到同款商品卡" : "直播专享商品，下单后可在订单中查看物流",
                12, MUTED, false);
        LinearLayout.LayoutParams subtitleParams = matchWrap();
        subtitleParams.topMargin = dp(5);
        root.addView(subtitle, subtitleParams);

        recyclerView = new RecyclerView(activity);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new GoodsAdapter();
        recyclerView.setAdapter(adapter);
        // The 240dp height is only provisional. refreshListHeight replaces it from the item count
        // at the end of construction and on each catalog change.
        listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240));
        listParams.topMargin = dp(12);
        root.addView(recyclerView, listParams);

        setContentView(root);
        setCanceledOnTouchOutside(true);
        refreshListHeight();
    }

    /**
     * Returns without showing when the host activity is finishing or destroyed. The bottom-sheet
     * window settings are applied after super.show() so they act on the window that was just
     * shown.
     */
    @Override
    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
        configureBottomWindow(this, PANEL, true);
    }

    /**
     * Refreshes the list in place for a new catalog and leaves any open child dialog alone. An
     * open purchase sheet keeps its own goods object and its own copy of the addresses, so it does
     * not see the new data.
     */
    void replaceCatalog(LiveCommerceCatalog catalog) {
        replaceData(catalog);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            refreshListHeight();
        }
    }

    /**
     * Forwards the caller's in-flight state to the open purchase sheet, and does nothing when no
     * sheet is open.
     */
    void setPurchasing(boolean purchasing) {
        if (purchaseDialog != null) {
            purchaseDialog.setPurchasing(purchasing);
        }
    }

    /**
     * Rebinds every row so each button picks up the new pending label and enabled state.
     */
    void setActionPending(boolean pending) {
        actionPending = pending;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets the caller jump straight to an item's detail dialog, with the same null and activity
     * checks a row tap gets.
     */
    void openGoods(LiveCommerceGoods target) {
        openDetail(target);
    }

    /**
     * Lets the caller open the purchase sheet directly, skipping the detail dialog.
     */
    void openPurchaseForGoods(LiveCommerceGoods target) {
        openPurchase(target);
    }

    /**
     * Closes the purchase sheet, the detail dialog and the panel, in that order. Then, only if an
     * order came back and the activity is still alive, it replaces any earlier success dialog with
     * one for this order. A null order just closes everything.
     */
    void onPurchaseSuccess(LiveCommerceGoods target, LiveCommerceOrder order) {
        if (purchaseDialog != null) {
            purchaseDialog.dismissSafely();
            purchaseDialog = null;
        }
        if (detailDialog != null) {
            detailDialog.dismissSafely();
            detailDialog = null;
        }
        if (isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            dismiss();
        }
        if (order != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (successDialog != null) {
                successDialog.dismissSafely();
            }
            // Both success callbacks clear successDialog before anything else. Only the view-order
            // path reaches the listener, and it passes along the order the success dialog hands
            // back.
            successDialog = new CommercePurchaseSuccessDialog(activity, order, target,
                    new CommercePurchaseSuccessDialog.Listener() {
                        @Override
                        public void onContinueWatching() {
                            successDialog = null;
                        }

                        @Override
                        public void onViewOrder(LiveCommerceOrder order) {
                            successDialog = null;
                            if (listener != null) {
                                listener.onViewOrder(order);
                            }
                        }
                    });
            successDialog.show();
        }
    }

    /**
     * Tears down the children before the panel, each through its own guarded dismiss, and nulls
     * each field so later openers start fresh. The panel itself is dismissed only while it is
     * showing and the activity is alive.
     */
    void dismissSafely() {
        if (purchaseDialog != null) {
            purchaseDialog.dismissSafely();
            purchaseDialog = null;
        }
        if (detailDialog != null) {
            detailDialog.dismissSafely();
            detailDialog = null;
        }
        if (successDialog != null) {
            successDialog.dismissSafely();
            successDialog = null;
        }
        if (isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            dismiss();
        }
    }

    /**
     * Resets goods, addresses and currentGoodsId before copying, so a null catalog or null lists
     * leave an empty panel with no current item. Only the first goods whose id matches is moved to
     * the front. For example, ids [4, 7, 9] with current 9 become [9, 4, 7]. A match already at
     * index 0, or no match at all, leaves the order unchanged, and null entries are kept but never
     * match.
     */
    private void replaceData(LiveCommerceCatalog catalog) {
        goods.clear();
        addresses.clear();
        currentGoodsId = null;
        if (catalog != null) {
            currentGoodsId = catalog.currentGoodsId;
            if (catalog.goods != null) {
                goods.addAll(catalog.goods);
                if (currentGoodsId != null) {
                    // Move the goods being explained to the top of the list.
                    for (int i = 0; i < goods.size(); i++) {
                        LiveCommerceGoods item = goods.get(i);
                        // i > 0 leaves a match that is already first in place. The break is
                        // required because remove and add shift the indexes the loop relies on.
                        if (item != null && currentGoodsId.intValue() == item.id && i > 0) {
                            goods.remove(i);
                            goods.add(0, item);
                            break;
                        }
                    }
                }
            }
            if (catalog.addresses != null) {
                addresses.addAll(catalog.addresses);
            }
        }
    }

    /**
     * Sizes the list to its content between a floor and a cap; a row takes 118dp plus its 10dp
     * margin. Example at density 3 with 3 goods on a 2000 px tall screen: content is max(378,
     * 3 * 384) = 1152 px, and the cap is min(1560, 1160) = 1160 px, so the list gets 1152 px. An
     * empty catalog still gets the 126dp floor.
     */
    private void refreshListHeight() {
        if (listParams == null || recyclerView == null || countLabel == null) {
            return;
        }
        // The count label is refreshed here so it always tracks the same goods.size() used for the
        // height.
        countLabel.setText(goods.size() + " 件");
        int contentHeight = Math.max(dp(126), goods.size() * dp(128));
        int maxHeight = Math.min(dp(520), Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.58f));
        listParams.height = Math.min(contentHeight, maxHeight);
        recyclerView.setLayoutParams(listParams);
    }

    /**
     * Replaces any open purchase sheet with a new one for target. The new sheet copies the panel's
     * current addresses when it is built.
     */
    private void openPurchase(LiveCommerceGoods target) {
        if (target == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (purchaseDialog != null) {
            purchaseDialog.dismissSafely();
        }
        purchaseDialog = new PurchaseDialog(target, addresses);
        purchaseDialog.show();
    }

    /**
     * Replaces any open detail dialog. current tells the dialog whether target is the item being
     * explained, and it is computed once from currentGoodsId when the dialog opens.
     */
    private void openDetail(LiveCommerceGoods target) {
        if (target == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (detailDialog != null) {
            detailDialog.dismissSafely();
        }
        boolean current = currentGoodsId != null && currentGoodsId.intValue() == target.id;
        detailDialog = new CommerceGoodsDetailDialog(activity, target, readOnly, current,
                new CommerceGoodsDetailDialog.Listener() {
                    @Override
                    public void onBuy(LiveCommerceGoods goods) {
                        // Both callbacks clear detailDialog before handing off: buy goes to
                        // openPurchase, and explain goes to the listener.
                        detailDialog = null;
                        openPurchase(goods);
                    }

                    @Override
                    public void onExplain(LiveCommerceGoods goods, boolean becomeCurrent) {
                        detailDialog = null;
                        if (listener != null) {
                            listener.onExplain(goods, becomeCurrent);
                        }
                    }
                });
        detailDialog.show();
    }

    /**
     * Click handlers read the holder's adapter position when the tap happens instead of capturing
     * an item at creation, so a reused holder always acts on the goods it currently shows.
     */
    private final class GoodsAdapter extends RecyclerView.Adapter<GoodsHolder> {
        @NonNull
        @Override
        public GoodsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Fixed 118dp row plus a 10dp bottom margin. The 128dp per row in refreshListHeight
            // depends on these two numbers, so change them together.
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(9), dp(9), dp(9), dp(9));
            RecyclerView.LayoutParams rowParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(118));
            rowParams.bottomMargin = dp(10);
            row.setLayoutParams(rowParams);
            row.setBackground(roundedStrokeBackground(SURFACE, BORDER, 16, 1));

            FrameLayout imageFrame = new FrameLayout(activity);
            imageFrame.setBackground(roundedBackground(SURFACE_ELEVATED, 12));
            imageFrame.setClipToOutline(true);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageFrame.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Item-number badge over the image's top-left corner. Binding shows it only when
            // itemNo is positive.
            TextView itemNoBadge = text("", 11, Color.WHITE, true);
            itemNoBadge.setGravity(Gravity.CENTER);
            itemNoBadge.setBackground(roundedBackground(Color.argb(230, 91, 126, 40), 0));
            FrameLayout.LayoutParams itemNoParams = new FrameLayout.LayoutParams(dp(25), dp(22));
            itemNoParams.gravity = Gravity.START | Gravity.TOP;
            imageFrame.addView(itemNoBadge, itemNoParams);
            row.addView(imageFrame, new LinearLayout.LayoutParams(dp(92), dp(92)));

            LinearLayout textColumn = new LinearLayout(activity);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            textParams.leftMargin = dp(12);
            row.addView(textColumn, textParams);

            LinearLayout titleRow = new LinearLayout(activity);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            textColumn.addView(titleRow, matchWrap());
            TextView name = text("", 15, TEXT_DARK, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(name, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Explaining badge. Binding shows it only for the current item, and only in read-only
            // mode.
            TextView badge = text("讲解中", 10, ACCENT, true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(7), 0, dp(7), 0);
            badge.setBackground(roundedStrokeBackground(ACCENT_SOFT, Color.rgb(255, 188, 200), 10, 1));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(22));
            badgeParams.leftMargin = dp(6);
            titleRow.addView(badge, badgeParams);

            TextView spec = text("", 11, MUTED, false);
            spec.setSingleLine(true);
            spec.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams specParams = matchWrap();
            specParams.topMargin = dp(3);
            textColumn.addView(spec, specParams);

            TextView price = text("", 13, PRICE, true);
            LinearLayout.LayoutParams priceParams = matchWrap();
            priceParams.topMargin = dp(6);
            textColumn.addView(price, priceParams);

            TextView stock = text("", 11, MUTED, false);
            LinearLayout.LayoutParams stockParams = matchWrap();
            stockParams.topMargin = dp(2);
            textColumn.addView(stock, stockParams);

            TextView buy = actionText("购买", ACCENT, Color.WHITE);
            LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(dp(74), dp(34));
            buyParams.leftMargin = dp(8);
            row.addView(buy, buyParams);

            GoodsHolder holder = new GoodsHolder(row, image, itemNoBadge, name, badge, spec, price, stock, buy);
            // Tapping the row body opens the detail dialog in both modes. The position check skips
            // a detached holder or a position past a shrunken list.
            row.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < goods.size()) {
                    openDetail(goods.get(position));
                }
            });
            // Pending actions swallow the tap in both modes. In read-only mode the tap toggles
            // explaining: the current item asks to stop (false), and any other item asks to start
            // (true). In purchase mode the tap opens the detail dialog rather than the purchase
            // sheet, and only when canPurchase holds.
            buy.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || position >= goods.size() || actionPending) {
                    return;
                }
                LiveCommerceGoods target = goods.get(position);
                if (readOnly) {
                    boolean current = currentGoodsId != null && currentGoodsId.intValue() == target.id;
                    if (listener != null) {
                        listener.onExplain(target, !current);
                    }
                } else if (canPurchase(target)) {
                    openDetail(target);
                }
            });
            return holder;
        }

        /**
         * Sets every view, including visibility, background and text color, on each bind, because
         * holders are reused across items.
         */
        @Override
        public void onBindViewHolder(@NonNull GoodsHolder holder, int position) {
            LiveCommerceGoods entry = goods.get(position);
            GiftImageLoader.load(holder.image, entry.mainImage);
            holder.name.setText(TextUtils.isEmpty(entry.goodsName) ? "直播商品" : entry.goodsName);
            holder.itemNoBadge.setVisibility(entry.itemNo > 0 ? View.VISIBLE : View.GONE);
            holder.itemNoBadge.setText(entry.itemNo > 0 ? String.valueOf(entry.itemNo) : "");
            holder.spec.setText(TextUtils.isEmpty(entry.specName) ? "默认规格" : entry.specName);
            holder.price.setText(priceLabel(entry));
            // Negative counts show as 0. With a per-user limit, a remainingLimit of exactly 0
            // shows the limit-reached note. Any other value shows the amount still allowed, so a
            // negative remainder displays as 0 left.
            StringBuilder usage = new StringBuilder("热卖 ")
                    .append(Math.max(0L, entry.hotOrderCount)).append(" 单")
                    .append("  ·  已售 ").append(Math.max(0, entry.soldNum)).append(" 件")
                    .append("  ·  库存 ").append(Math.max(0, entry.inventoryNum));
            if (entry.limitPerUser > 0) {
                if (entry.remainingLimit == 0) {
                    usage.append("  ·  已达限购");
                } else {
                    usage.append("  ·  剩余可购 ").append(Math.max(0, entry.remainingLimit));
                }
            }
            holder.stock.setText(usage.toString());

            // current can be true only in read-only mode, so purchase mode never shows the badge,
            // the highlighted card or the outlined button.
            boolean current = readOnly && currentGoodsId != null && currentGoodsId.intValue() == entry.id;
            holder.badge.setVisibility(current ? View.VISIBLE : View.GONE);
            holder.itemView.setBackground(roundedStrokeBackground(current ? Color.rgb(255, 245, 247) : SURFACE,
                    current ? Color.rgb(255, 174, 189) : BORDER, 16, 1));

            // In read-only mode the button is enabled unless an action is pending, and in purchase
            // mode it follows canPurchase. The disabled alpha is read back from isEnabled so it
            // cannot disagree with the state.
            boolean enabled = !readOnly && canPurchase(entry);
            holder.buy.setEnabled(readOnly ? !actionPending : enabled);
            holder.buy.setAlpha(holder.buy.isEnabled() ? 1f : 0.45f);
            // Label order in read-only mode is processing first, then stop or start explaining. In
            // purchase mode it is buy, then sold-out when inventory is 0 or less, then
            // limit-reached. For example, inventory 5 with limit 2 and remaining 0 shows
            // limit-reached, and inventory 0 shows sold-out whatever the limit is.
            holder.buy.setText(readOnly
                    ? actionPending ? "处理中" : current ? "结束讲解" : "开始讲解"
                    : enabled ? "购买" : entry.inventoryNum <= 0 ? "售罄" : "已限购");
            // The current item gets an outlined soft button, with accent text, instead of the
            // filled accent one.
            holder.buy.setBackground(current
                    ? roundedStrokeBackground(ACCENT_SOFT, ACCENT, 17, 1)
                    : roundedBackground(ACCENT, 17));
            holder.buy.setTextColor(current ? ACCENT : Color.WHITE);
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }
    }

    /**
     * Keeps direct references to each row's views so binding needs no lookups.
     */
    private final class GoodsHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView itemNoBadge;
        final TextView name;
        final TextView badge;
        final TextView spec;
        final TextView price;
        final TextView stock;
        final TextView buy;

        GoodsHolder(@NonNull View itemView, ImageView image, TextView itemNoBadge, TextView name, TextView badge,
                    TextView spec, TextView price, TextView stock, TextView buy) {
            super(itemView);
            this.image = image;
            this.itemNoBadge = itemNoBadge;
            this.name = name;
            this.badge = badge;
            this.spec = spec;
            this.price = price;
            this.stock = stock;
            this.buy = buy;
        }
    }

    /**
     * Nested sheet for one goods item. It collects an address, a clamped quantity and a six-digit
     * password, then reports through the outer listener. Its only write to outer state is clearing
     * purchaseDialog on the add-address path.
     */
    private final class PurchaseDialog extends Dialog {
        private final LiveCommerceGoods selectedGoods;
        private final List<LiveCommerceAddress> availableAddresses = new ArrayList<>();
        private final TextView quantityLabel;
        private final EditText passwordInput;
        private final TextView addressName;
        private final TextView addressDetail;
        private final TextView totalPrice;
        private final TextView submit;
        /**
         * Starts at 1, and only setQuantity changes it, always clamping into [1, upper].
         */
        private int quantity = 1;
        /**
         * Starts as the default address or the first one, and is null when there are none. While
         * it is null, submit stays disabled and submitPurchase returns early.
         */
        private LiveCommerceAddress selectedAddress;
        /**
         * Mirrors the caller's in-flight state. It blocks submitPurchase and keeps the button
         * disabled when updateAddress runs.
         */
        private boolean purchasing;

        PurchaseDialog(LiveCommerceGoods goods, List<LiveCommerceAddress> list) {
            super(activity);
            selectedGoods = goods;
            if (list != null) {
                availableAddresses.addAll(list);
            }
            // Picked from the sheet's own copy, so later changes to the panel's list do not move
            // the selection.
            selectedAddress = defaultAddress(availableAddresses);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The ScrollView lets the sheet scroll once show() sets adjust-resize and the keyboard
            // shrinks the window.
            ScrollView scrollView = new ScrollView(activity);
            scrollView.setFillViewport(true);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(14), dp(10), dp(14), dp(16));
            root.setBackground(topRoundedBackground(PANEL, 20));
            scrollView.addView(root, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            root.addView(handle(), centered(dp(36), dp(4), 0, dp(14)));
            root.addView(text("确认购买", 20, TEXT_DARK, true), matchWrap());

            LinearLayout goodsCard = new LinearLayout(activity);
            goodsCard.setGravity(Gravity.CENTER_VERTICAL);
            goodsCard.setPadding(dp(10), dp(10), dp(10), dp(10));
            goodsCard.setBackground(roundedStrokeBackground(SURFACE, BORDER, 8, 1));
            LinearLayout.LayoutParams goodsParams = matchWrap();
            goodsParams.topMargin = dp(12);
            root.addView(goodsCard, goodsParams);

            ImageView selectedImage = new ImageView(activity);
            selectedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            selectedImage.setBackground(roundedBackground(SURFACE_ELEVATED, 7));
            selectedImage.setClipToOutline(true);
            GiftImageLoader.load(selectedImage, goods.mainImage);
            goodsCard.addView(selectedImage, new LinearLayout.LayoutParams(dp(78), dp(78)));

            LinearLayout goodsText = new LinearLayout(activity);
            goodsText.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams goodsTextParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            goodsTextParams.leftMargin = dp(12);
            goodsCard.addView(goodsText, goodsTextParams);

            TextView goodsName = text(goods.goodsName, 16, TEXT_DARK, true);
            goodsName.setMaxLines(2);
            goodsName.setEllipsize(TextUtils.TruncateAt.END);
            goodsText.addView(goodsName, matchWrap());

            TextView spec = text(TextUtils.isEmpty(goods.specName) ? "默认规格" : goods.specName, 12, MUTED, false);
            LinearLayout.LayoutParams specParams = matchWrap();
            specParams.topMargin = dp(5);
            goodsText.addView(spec, specParams);

            TextView price = text(priceLabel(goods), 13, PRICE, true);
            LinearLayout.LayoutParams priceParams = matchWrap();
            priceParams.topMargin = dp(7);
            goodsText.addView(price, priceParams);

            // The description is added only when present, and it sits below the goods card rather
            // than inside it.
            if (!TextUtils.isEmpty(goods.description)) {
                TextView description = text(goods.description, 12, MUTED, false);
                description.setMaxLines(3);
                description.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams descriptionParams = matchWrap();
                descriptionParams.topMargin = dp(10);
                root.addView(description, descriptionParams);
            }

            LinearLayout.LayoutParams addressTitleParams = matchWrap();
            addressTitleParams.topMargin = dp(16);
            root.addView(text("收货地址", 14, TEXT_DARK, true), addressTitleParams);
            LinearLayout addressRow = new LinearLayout(activity);
            addressRow.setOrientation(LinearLayout.VERTICAL);
            addressRow.setPadding(dp(12), dp(10), dp(12), dp(10));
            addressRow.setBackground(roundedStrokeBackground(SURFACE, BORDER, 8, 1));
            addressName = text("", 14, TEXT_DARK, true);
            addressDetail = text("", 12, MUTED, false);
            addressDetail.setMaxLines(2);
            LinearLayout.LayoutParams addressDetailParams = matchWrap();
            addressDetailParams.topMargin = dp(4);
            addressRow.addView(addressName, matchWrap());
            addressRow.addView(addressDetail, addressDetailParams);
            // The row opens the picker even when there is no address. The picker then shows its
            // empty message above the add button.
            addressRow.setOnClickListener(v -> showAddressPicker());
            LinearLayout.LayoutParams addressRowParams = matchWrap();
            addressRowParams.topMargin = dp(8);
            root.addView(addressRow, addressRowParams);

            LinearLayout quantityRow = new LinearLayout(activity);
            quantityRow.setGravity(Gravity.CENTER_VERTICAL);
            quantityRow.setPadding(dp(12), dp(8), dp(10), dp(8));
            quantityRow.setBackground(roundedStrokeBackground(SURFACE, BORDER, 8, 1));
            LinearLayout.LayoutParams quantityParams = matchWrap();
            quantityParams.topMargin = dp(14);
            root.addView(quantityRow, quantityParams);

            quantityRow.addView(text("购买数量", 14, TEXT_DARK, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView minus = stepText("−");
            quantityRow.addView(minus, new LinearLayout.LayoutParams(dp(34), dp(34)));
            quantityLabel = text("1", 14, TEXT_DARK, true);
            quantityLabel.setGravity(Gravity.CENTER);
            quantityRow.addView(quantityLabel, new LinearLayout.LayoutParams(dp(42), dp(34)));
            TextView plus = stepText("+");
            quantityRow.addView(plus, new LinearLayout.LayoutParams(dp(34), dp(34)));
            // Both steps go through setQuantity, which clamps. Minus at 1, or plus at the upper
            // bound, leaves the value unchanged.
            minus.setOnClickListener(v -> setQuantity(quantity - 1));
            plus.setOnClickListener(v -> setQuantity(quantity + 1));

            TextView passwordLabel = text("支付密码", 14, TEXT_DARK, true);
            LinearLayout.LayoutParams passwordLabelParams = matchWrap();
            passwordLabelParams.topMargin = dp(14);
            root.addView(passwordLabel, passwordLabelParams);

            passwordInput = new EditText(activity);
            passwordInput.setSingleLine(true);
            passwordInput.setTextSize(14);
            passwordInput.setTextColor(TEXT_DARK);
            passwordInput.setHintTextColor(Color.rgb(116, 118, 127));
            passwordInput.setHint("请输入支付密码");
            // Numeric keyboard with masked input. LengthFilter stops typing past 6 characters, and
            // submitPurchase still requires exactly six digits.
            passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            passwordInput.setPadding(dp(12), 0, dp(12), 0);
            passwordInput.setBackground(roundedStrokeBackground(SURFACE_ELEVATED, BORDER, 8, 1));
            LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            passwordParams.topMargin = dp(8);
            root.addView(passwordInput, passwordParams);

            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams footerParams = matchWrap();
            footerParams.topMargin = dp(18);
            root.addView(footer, footerParams);
            LinearLayout totalColumn = new LinearLayout(activity);
            totalColumn.setOrientation(LinearLayout.VERTICAL);
            footer.addView(totalColumn, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            totalColumn.addView(text("合计", 11, MUTED, false), matchWrap());
            totalPrice = text("", 13, PRICE, true);
            totalColumn.addView(totalPrice, matchWrap());
            submit = actionText("确认购买", ACCENT, Color.WHITE);
            footer.addView(submit, new LinearLayout.LayoutParams(dp(112), dp(44)));
            submit.setOnClickListener(v -> submitPurchase());

            // updateAddress must run after submit is assigned because it sets that button's
            // enabled state. updateTotalPrice fills the total for the starting quantity of 1.
            setContentView(scrollView);
            setCanceledOnTouchOutside(true);
            updateAddress();
            updateTotalPrice();
        }

        /**
         * Same guard and window setup as the panel, plus adjust-resize so the password keyboard
         * resizes the window instead of covering it.
         */
        @Override
        public void show() {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            super.show();
            configureBottomWindow(this, PANEL, true);
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        /**
         * Even after purchasing ends, submit stays disabled while no address is selected.
         */
        void setPurchasing(boolean value) {
            purchasing = value;
            submit.setEnabled(!value && selectedAddress != null);
            submit.setAlpha(submit.isEnabled() ? 1f : 0.5f);
            submit.setText(value ? "提交中..." : "确认购买");
        }

        void dismissSafely() {
            if (isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                dismiss();
            }
        }

        /**
         * The upper bound is stock capped at 99 with a floor of 1, capped further by
         * remainingLimit when a per-user limit exists. For example, inventory 150, limit 5 and
         * remaining 3 give maxByStock 99 and upper 3, so a request for 4 becomes 3. Inventory 0 or
         * remaining 0 still leave an upper bound of 1.
         */
        private void setQuantity(int value) {
            int maxByStock = Math.max(1, Math.min(99, selectedGoods.inventoryNum));
            int upper = selectedGoods.limitPerUser > 0
                    ? Math.min(maxByStock, Math.max(1, selectedGoods.remainingLimit))
                    : maxByStock;
            quantity = Math.max(1, Math.min(value, upper));
            quantityLabel.setText(String.valueOf(quantity));
            updateTotalPrice();
        }

        private void updateTotalPrice() {
            totalPrice.setText(priceLabel(selectedGoods, quantity));
        }

        /**
         * With no address it shows a prompt and disables submit. Otherwise it shows receiver,
         * masked phone and a default tag, and enables submit unless a purchase is in flight.
         * Because enablement lives here, picking an address re-enables the button.
         */
        private void updateAddress() {
            if (selectedAddress == null) {
                addressName.setText("暂无收货地址");
                addressDetail.setText("点击这里新增地址，保存后可直接继续购买");
                submit.setEnabled(false);
                submit.setAlpha(0.5f);
                return;
            }
            String receiver = TextUtils.isEmpty(selectedAddress.receiver) ? "收货人" : selectedAddress.receiver;
            String phone = maskPhone(selectedAddress.telephone);
            // The phone part is left out when masking yields empty text. A defaultNot of 1 adds
            // the default tag.
            addressName.setText(receiver + (TextUtils.isEmpty(phone) ? "" : "  " + phone)
                    + (selectedAddress.defaultNot == 1 ? "  默认" : ""));
            addressDetail.setText(selectedAddress.fullAddress());
            submit.setEnabled(!purchasing);
            submit.setAlpha(submit.isEnabled() ? 1f : 0.5f);
        }

        /**
         * Builds a fresh picker on every call. Cards are compared by reference with
         * selectedAddress to highlight the chosen one, and tapping a card sets the selection,
         * refreshes the address row and closes only the picker.
         */
        private void showAddressPicker() {
            Dialog picker = new Dialog(activity);
            picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(14), dp(10), dp(14), dp(16));
            root.setBackground(topRoundedBackground(PANEL, 20));
            root.addView(handle(), centered(dp(36), dp(4), 0, dp(14)));
            root.addView(text("选择收货地址", 20, TEXT_DARK, true), matchWrap());
            ScrollView scrollView = new ScrollView(activity);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(list, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (availableAddresses.isEmpty()) {
                TextView empty = text("还没有收货地址", 13, MUTED, false);
                empty.setGravity(Gravity.CENTER);
                list.addView(empty, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
            }
            for (LiveCommerceAddress address : availableAddresses) {
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(12), dp(10), dp(12), dp(10));
                // Reference equality works because the cards and selectedAddress both come from
                // availableAddresses.
                card.setBackground(roundedStrokeBackground(address == selectedAddress ? ACCENT_SOFT : SURFACE,
                        address == selectedAddress ? ACCENT : BORDER, 8, 1));
                String receiver = TextUtils.isEmpty(address.receiver) ? "收货人" : address.receiver;
                TextView name = text(receiver + "  " + maskPhone(address.telephone)
                        + (address.defaultNot == 1 ? "  默认" : ""), 14, TEXT_DARK, true);
                TextView detail = text(address.fullAddress(), 12, MUTED, false);
                detail.setMaxLines(2);
                LinearLayout.LayoutParams detailParams = matchWrap();
                detailParams.topMargin = dp(4);
                card.addView(name, matchWrap());
                card.addView(detail, detailParams);
                card.setOnClickListener(v -> {
                    selectedAddress = address;
                    updateAddress();
                    picker.dismiss();
                });
                LinearLayout.LayoutParams cardParams = matchWrap();
                cardParams.topMargin = dp(8);
                list.addView(card, cardParams);
            }
            TextView add = actionText("+  新增收货地址", SURFACE_ELEVATED, ACCENT);
            // Closes the picker and this sheet and clears the outer purchaseDialog before asking
            // the listener to add an address for selectedGoods. Any sheet opened afterward is a
            // new instance.
            add.setOnClickListener(v -> {
                picker.dismiss();
                dismissSafely();
                purchaseDialog = null;
                if (listener != null) {
                    listener.onAddAddress(selectedGoods);
                }
            });
            LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            addParams.topMargin = dp(10);
            list.addView(add, addParams);
            // The list gets a fixed height, the smaller of 390dp and 48% of the screen. For
            // example, density 3 on a 2000 px screen gives min(1170, 960) = 960 px. The height
            // stays the same when there is only one address.
            int maxHeight = Math.min(dp(390), Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.48f));
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
            scrollParams.topMargin = dp(8);
            root.addView(scrollView, scrollParams);
            picker.setContentView(root);
            picker.setCanceledOnTouchOutside(true);
            picker.show();
            // Window setup runs after show(), the same order the panel and the purchase sheet use.
            configureBottomWindow(picker, PANEL, true);
        }

        /**
         * Returns silently while purchasing or when no address is selected. It never sets
         * purchasing itself, so the button only changes when the caller calls setPurchasing.
         */
        private void submitPurchase() {
            if (purchasing || selectedAddress == null) {
                return;
            }
            // A null Editable becomes empty text, which then fails the six-digit check.
            String password = passwordInput.getText() == null
                    ? "" : passwordInput.getText().toString().trim();
            // Surrounding spaces are trimmed first, and then exactly six digits are required. For
            // example, 12345 fails: focus moves to the field and an error is shown there.
            if (!password.matches("^\\d{6}$")) {
                passwordInput.requestFocus();
                passwordInput.setError("请输入6位支付密码");
                return;
            }
            if (listener != null) {
                listener.onPurchase(selectedGoods, quantity, selectedAddress, password);
            }
        }
    }

    /**
     * Pill-shaped label with an 18dp radius, used for every action button.
     */
    private TextView actionText(String value, int background, int color) {
        TextView view = text(value, 13, color, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(roundedBackground(background, 18));
        return view;
    }

    /**
     * Square quantity step control with a thin border.
     */
    private TextView stepText(String value) {
        TextView view = text(value, 20, TEXT_DARK, false);
        view.setGravity(Gravity.CENTER);
        view.setBackground(roundedStrokeBackground(SURFACE_ELEVATED, BORDER, 7, 1));
        return view;
    }

    /**
     * Null becomes empty text. setTextSize(float) takes sp, so sizes scale with the user's font
     * setting.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value == null ? "" : value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLetterSpacing(0f);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Gray pill, sized by the centered() params it is added with.
     */
    private View handle() {
        View view = new View(activity);
        view.setBackground(roundedBackground(Color.rgb(91, 93, 102), 2));
        return view;
    }

    /**
     * Plain block in the DIVIDER color, sized entirely by the layout params it is given.
     */
    private View divider() {
        View view = new View(activity);
        view.setBackgroundColor(DIVIDER);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Full-width, 1dp-high params with the given margins in pixels.
     */
    private LinearLayout.LayoutParams marginMatch(int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * Fixed-size params centered horizontally, with top and bottom margins in pixels.
     */
    private LinearLayout.LayoutParams centered(int width, int height, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Fill with uniform corners. The radius is given in dp and converted here.
     */
    private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable roundedStrokeBackground(int color, int strokeColor, int radiusDp, int strokeDp) {
        GradientDrawable drawable = roundedBackground(color, radiusDp);
        drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Radii come as four x/y pairs in top-left, top-right, bottom-right, bottom-left order, so
     * only the top corners are rounded to fit a sheet anchored at the bottom.
     */
    private GradientDrawable topRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float radius = dp(radiusDp);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        return drawable;
    }

    /**
     * Unit price for the list and the goods card.
     */
    private String priceLabel(LiveCommerceGoods goods) {
        return priceLabel(goods, 1);
    }

    /**
     * Multiplies both prices by quantity as BigDecimal, treating null as zero. Both zero gives the
     * free label, only fuel gives the fuel label, only voucher gives the payment name, and both
     * joins the two. For example, voucher 12.50 with fuel 0 at quantity 2 shows the payment name
     * with 25.
     */
    private String priceLabel(LiveCommerceGoods goods, int quantity) {
        if (goods == null) {
            return "";
        }
        BigDecimal voucher = amount(goods.voucherPrice).multiply(BigDecimal.valueOf(quantity));
        BigDecimal fuel = amount(goods.fuelPrice).multiply(BigDecimal.valueOf(quantity));
        // payMode 1 picks one payment name, and every other value picks the other.
        String payName = goods.payMode == 1 ? "商城券" : "可复投能量肽";
        if (voucher.signum() == 0 && fuel.signum() == 0) {
            return "免费";
        }
        if (voucher.signum() == 0) {
            return "燃料值 " + money(fuel);
        }
        if (fuel.signum() == 0) {
            return payName + " " + money(voucher);
        }
        return payName + " " + money(voucher) + " + 燃料值 " + money(fuel);
    }

    /**
     * The first address with defaultNot 1 wins. Otherwise the first element is used, and nulls are
     * not filtered out.
     */
    private LiveCommerceAddress defaultAddress(List<LiveCommerceAddress> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        for (LiveCommerceAddress address : values) {
            if (address != null && address.defaultNot == 1) {
                return address;
            }
        }
        return values.get(0);
    }

    /**
     * Values shorter than 7 characters come back unmasked, and null becomes empty. Longer ones
     * keep the first 3 and last 4 characters, so abcdefghijk becomes abc****hijk.
     */
    private String maskPhone(String value) {
        if (TextUtils.isEmpty(value) || value.length() < 7) {
            return value == null ? "" : value;
        }
        return value.substring(0, 3) + "****" + value.substring(value.length() - 4);
    }

    private BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Needs stock above 0 and, when a positive per-user limit is set, a remaining allowance above
     * 0. A null entry is never purchasable.
     */
    private boolean canPurchase(LiveCommerceGoods entry) {
        return entry != null && entry.inventoryNum > 0
                && (entry.limitPerUser <= 0 || entry.remainingLimit > 0);
    }

    /**
     * Strips trailing zeros and avoids exponent form. For example, 10.50 prints as 10.5, and 10.0
     * becomes 1E+1 after stripping but prints as 10.
     */
    private String money(BigDecimal value) {
        return amount(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Converts dp to pixels by display density and rounds. For example, 14dp at density 2.75 gives
     * 38.5, which rounds to 39 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Makes the dialog a full-width, wrap-height sheet at the bottom of the screen. Dimming uses
     * 0.42 when it is requested and 0 otherwise.
     */
    private void configureBottomWindow(Dialog dialog, int navigationColor, boolean dimBackground) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background lets the rounded top corners of each root show. The last
        // step passes the window and navigation color to AppUtil.removeBottomSafeArea.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        if (dimBackground) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = dimBackground ? 0.42f : 0f;
        window.setAttributes(params);
        AppUtil.removeBottomSafeArea(window, navigationColor);
    }
}

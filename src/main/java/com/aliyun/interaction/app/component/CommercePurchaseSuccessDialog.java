/*
 * Builds a purchase receipt dialog entirely in code, with no layout file. The constructor stacks a
 * title and a goods row with image, name and optional spec. Below that come a paid line, a
 * balances line, the order number and two equal-width buttons that close the dialog and call the
 * Listener. The amount text comes from parts and money, using the order's voucher and fuel fields.
 * show and dismissSafely check the owning activity first, so the dialog is attached or removed
 * only while that activity is neither finishing nor destroyed.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.auiappserver.model.LiveCommerceGoods;
import com.aliyun.auiappserver.model.LiveCommerceOrder;

import java.math.BigDecimal;

/**
 * Shown after a purchase: the goods, what was paid, the balances left and the order number.
 */
final class CommercePurchaseSuccessDialog extends Dialog {

    /**
     * Both callbacks run after the dialog has been dismissed.
     */
    interface Listener {
        void onContinueWatching();

        void onViewOrder(LiveCommerceOrder order);
    }

    private static final int PANEL = Color.rgb(32, 33, 39);
    private static final int MUTED = Color.rgb(169, 171, 180);
    private static final int ACCENT = Color.rgb(232, 62, 77);

    /**
     * Needed to create views, convert dp to pixels and check state before showing or dismissing.
     */
    private final Activity activity;

    CommercePurchaseSuccessDialog(Activity activity, LiveCommerceOrder order, LiveCommerceGoods goods,
                                  Listener listener) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(18), dp(18), dp(18));
        content.setBackground(rounded(PANEL, 16));
        content.addView(text("购买成功", 20, Color.WHITE, true));

        LinearLayout goodsRow = new LinearLayout(activity);
        goodsRow.setGravity(Gravity.CENTER_VERTICAL);
        goodsRow.setPadding(0, dp(14), 0, dp(10));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // goods must be non-null, since its image, name, spec and payMode are all read here.
        GiftImageLoader.load(image, goods.mainImage, com.aliyun.aliinteraction.app.R.drawable.live_item_bg);
        goodsRow.addView(image, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout names = new LinearLayout(activity);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(10), 0, 0, 0);
        names.addView(text(goods.goodsName, 15, Color.WHITE, true));
        if (!TextUtils.isEmpty(goods.specName)) {
            names.addView(text(goods.specName, 12, MUTED, false));
        }
        goodsRow.addView(names);
        content.addView(goodsRow);

        // Each non-zero part as priceLabel names it: the payMode's currency, then 燃料值.
        String unit = goods.payMode == 1 ? "商城券" : "可复投能量肽";
        // A null or zero amount counts as not paid. signum treats any scale of zero alike: "0.00"
        // has signum 0, though it does not equal BigDecimal.ZERO.
        boolean voucher = order.voucherAmount != null && order.voucherAmount.signum() != 0;
        boolean fuel = order.fuelAmount != null && order.fuelAmount.signum() != 0;
        // For example, voucher 12.50 and fuel 3 give the unit with 12.5, then " + ", then 燃料值 3.
        // When both are absent, the line reads 免费.
        content.addView(text("实付  " + parts(unit, voucher, order.voucherAmount, fuel, order.fuelAmount), 14, Color.WHITE, false));
        // Balances appear only when something was paid. The same flags apply, so a balance is
        // listed only for a part that was paid.
        if (voucher || fuel) {
            content.addView(text("剩余  " + parts(unit, voucher, order.voucherBalance, fuel, order.fuelBalance), 14, MUTED, false));
        }
        content.addView(text("订单号  " + order.orderSn, 13, MUTED, false));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, dp(16), 0, 0);
        TextView keepWatching = button("继续观看", Color.rgb(59, 60, 68));
        // Dismissing first means the listener may open other screens without this dialog still on
        // top.
        keepWatching.setOnClickListener(v -> {
            dismissSafely();
            listener.onContinueWatching();
        });
        TextView viewOrder = button("查看订单", ACCENT);
        viewOrder.setOnClickListener(v -> {
            dismissSafely();
            listener.onViewOrder(order);
        });
        // Width 0 with weight 1 splits the row evenly between the two buttons, and the right
        // margin leaves a gap after the first.
        LinearLayout.LayoutParams keepWatchingParams = new LinearLayout.LayoutParams(0, dp(42), 1);
        keepWatchingParams.rightMargin = dp(10);
        buttons.addView(keepWatching, keepWatchingParams);
        buttons.addView(viewOrder, new LinearLayout.LayoutParams(0, dp(42), 1));
        content.addView(buttons);
        setContentView(content, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            // A transparent window background lets the panel's rounded corners show instead of the
            // default dialog frame.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public void show() {
        // Skips showing on an activity that is finishing or destroyed, where no window should be
        // attached.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            super.show();
        }
    }

    /**
     * Safe when already closed or when the activity is going away.
     */
    void dismissSafely() {
        // Does nothing when the dialog is already hidden or its activity is going away.
        if (isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            dismiss();
        }
    }

    private static String parts(String unit, boolean voucher, BigDecimal voucherValue, boolean fuel, BigDecimal fuelValue) {
        String voucherText = unit + " " + money(voucherValue);
        String fuelText = "燃料值 " + money(fuelValue);
        // Picks the joined text when both parts were paid, otherwise the single paid part,
        // otherwise the free label.
        return voucher && fuel ? voucherText + " + " + fuelText : voucher ? voucherText : fuel ? fuelText : "免费";
    }

    private static String money(BigDecimal value) {
        // stripTrailingZeros with toPlainString gives 12.50 → "12.5" and 100 → "100", not "1E+2";
        // null shows as "0".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private TextView button(String value, int color) {
        TextView button = text(value, 15, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(rounded(color, 21));
        return button;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        if (bold) {
            // Fake bold makes the paint embolden the regular typeface, without needing a bold
            // font.
            text.getPaint().setFakeBoldText(true);
        }
        text.setPadding(0, dp(2), 0, dp(2));
        return text;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding: 18dp at density 2.75 is 49.5, which rounds to 50.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

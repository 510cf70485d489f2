/*
 * Builds a bottom-sheet dialog for one LiveCommerceGoods item. It shows a swipeable square image
 * gallery with thumbnails, a price and sales card, the spec, an optional description, detail
 * images and a single action button. The constructor builds the whole view tree in code, and
 * show() then docks the window at the bottom at 86% of screen height with a dimmed backdrop. In
 * owner mode the button reports an explain toggle to the Listener; otherwise it reports a purchase
 * when canPurchase allows, and either way it then dismisses. Image URLs come from mainImage plus
 * text fields parsed by parseImages, deduplicated in first-seen order.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LiveCommerceGoods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

final class CommerceGoodsDetailDialog extends Dialog {

    /**
     * Palette used by the builders below; each value is a packed ARGB int from Color.rgb, fully
     * opaque.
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

    /**
     * Callbacks fired from handleAction just before the dialog dismisses itself; onExplain
     * receives the requested new state, which is the inverse of the explaining flag given to the
     * constructor.
     */
    interface Listener {
        void onBuy(LiveCommerceGoods goods);

        void onExplain(LiveCommerceGoods goods, boolean start);
    }

    /**
     * All state is fixed at construction, so the labels, badge and button colors keep the values
     * passed in; a changed explaining or stock state needs a new dialog.
     */
    private final Activity activity;
    private final LiveCommerceGoods goods;
    private final boolean ownerMode;
    private final boolean explaining;
    private final Listener listener;

    /**
     * Builds every view eagerly; requestWindowFeature is called before setContentView because the
     * platform only accepts window features before content is set.
     */
    CommerceGoodsDetailDialog(Activity activity, LiveCommerceGoods goods, boolean ownerMode, boolean explaining, Listener listener) {
        super(activity);
        this.activity = activity;
        this.goods = goods;
        this.ownerMode = ownerMode;
        this.explaining = explaining;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), dp(16));
        root.setBackground(topRoundedBackground(PANEL, 20));
        // Drag-handle pill, 36x4dp, centered, with 10dp below it.
        root.addView(handle(), centered(dp(36), dp(4), 0, dp(10)));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(ownerMode ? "商品讲解" : "商品详情", 20, TEXT_DARK, true);
        // Weight 1 with zero width makes the title take all space the 36dp close button leaves,
        // pushing the close button to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = text("×", 28, MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> dismissSafely());
        header.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        root.addView(header, matchWrap());

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view whatever the header, spacer and 46dp
        // action button leave, so the button stays pinned below the scrolling content.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.topMargin = dp(8);
        root.addView(scrollView, scrollParams);

        List<String> images = galleryImages(goods);
        // The gallery is a square as wide as the content: screen width minus 28dp, matching the
        // root's 14dp padding on each side. At 1080px wide and density 3 that is 1080 - 84 =
        // 996px; Math.max keeps it at least 1.
        int galleryHeight = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels - dp(28));
        FrameLayout gallery = new FrameLayout(activity);
        gallery.setBackground(roundedStrokeBackground(SURFACE_ELEVATED, BORDER, 8, 1));
        gallery.setClipToOutline(true);
        RecyclerView imagePager = new RecyclerView(activity);
        LinearLayoutManager imagePagerLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        imagePager.setLayoutManager(imagePagerLayoutManager);
        // With no images the adapter has zero items and only the bordered background box shows at
        // full height.
        imagePager.setAdapter(new GalleryAdapter(images, galleryHeight));
        imagePager.setHasFixedSize(true);
        imagePager.setNestedScrollingEnabled(false);
        imagePager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        imagePager.setHorizontalScrollBarEnabled(false);
        imagePager.setItemAnimator(null);
        // The snap helper makes each fling settle on exactly one page, which is what lets the
        // counter read a single snapped position.
        PagerSnapHelper imagePagerSnapHelper = new PagerSnapHelper();
        imagePagerSnapHelper.attachToRecyclerView(imagePager);
        gallery.addView(imagePager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page counter and its scroll listener exist only when there are at least two images;
        // the counter starts at "1/n".
        if (images.size() > 1) {
            TextView counter = text("1/" + images.size(), 11, SURFACE, true);
            counter.setGravity(Gravity.CENTER);
            counter.setPadding(dp(8), 0, dp(8), 0);
            counter.setBackground(roundedBackground(Color.argb(170, 18, 19, 23), 11));
            FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(22));
            counterParams.gravity = Gravity.END | Gravity.BOTTOM;
            counterParams.rightMargin = dp(8);
            counterParams.bottomMargin = dp(8);
            gallery.addView(counter, counterParams);
            imagePager.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }
                    View snapView = imagePagerSnapHelper.findSnapView(imagePagerLayoutManager);
                    int position = snapView == null ? RecyclerView.NO_POSITION : imagePagerLayoutManager.getPosition(snapView);
                    if (position != RecyclerView.NO_POSITION) {
                        counter.setText((position + 1) + "/" + images.size());
                    }
                }
            });
        }
        content.addView(gallery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryHeight));

        // Thumbnail strip, shown under the same two-or-more condition; each 62dp thumb with a 7dp
        // gap sits in a 66dp-high row.
        if (images.size() > 1) {
            HorizontalScrollView thumbScroll = new HorizontalScrollView(activity);
            thumbScroll.setHorizontalScrollBarEnabled(false);
            thumbScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout thumbContainer = new LinearLayout(activity);
            thumbContainer.setOrientation(LinearLayout.HORIZONTAL);
            thumbScroll.addView(thumbContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(66)));
            for (int i = 0; i < images.size(); i++) {
                String image = images.get(i);
                ImageView thumb = new ImageView(activity);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setBackground(roundedStrokeBackground(SURFACE_ELEVATED, BORDER, 7, 1));
                thumb.setClipToOutline(true);
                GiftImageLoader.load(thumb, image);
                // Copies the loop index into a local so the click lambda captures a fixed value;
                // tapping a thumb smooth-scrolls the pager, and the counter follows when that
                // scroll goes idle.
                int index = i;
                thumb.setOnClickListener(v -> imagePager.smoothScrollToPosition(index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(62), dp(62));
                params.rightMargin = dp(7);
                thumbContainer.addView(thumb, params);
            }
            LinearLayout.LayoutParams thumbParams = matchWrap();
            thumbParams.topMargin = dp(8);
            content.addView(thumbScroll, thumbParams);
        }

        LinearLayout infoCard = new LinearLayout(activity);
        infoCard.setOrientation(LinearLayout.VERTICAL);
        infoCard.setPadding(dp(12), dp(12), dp(12), dp(12));
        infoCard.setBackground(roundedStrokeBackground(SURFACE, BORDER, 8, 1));
        LinearLayout.LayoutParams infoParams = matchWrap();
        infoParams.topMargin = dp(12);
        content.addView(infoCard, infoParams);

        // The "explaining" badge appears only for the owner while explaining, and the goods name
        // gets an 8dp top gap only in that case.
        if (ownerMode && explaining) {
            TextView badge = text("正在讲解", 11, ACCENT, true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(9), 0, dp(9), 0);
            badge.setBackground(roundedStrokeBackground(ACCENT_SOFT, ACCENT, 11, 1));
            infoCard.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(24)));
        }
        // An empty or null goodsName falls back to a generic label; the name is capped at two
        // lines.
        TextView goodsName = text(TextUtils.isEmpty(goods.goodsName) ? "直播商品" : goods.goodsName, 18, TEXT_DARK, true);
        goodsName.setMaxLines(2);
        LinearLayout.LayoutParams nameParams = matchWrap();
        nameParams.topMargin = ownerMode && explaining ? dp(8) : 0;
        infoCard.addView(goodsName, nameParams);
        TextView price = text(priceLabel(goods), 16, PRICE, true);
        LinearLayout.LayoutParams priceParams = matchWrap();
        priceParams.topMargin = dp(7);
        infoCard.addView(price, priceParams);

        // Negative counts are clamped to zero for display, so a soldNum of -3 shows as 0;
        // hotOrderCount is a long, hence 0L.
        StringBuilder stats = new StringBuilder();
        stats.append("热卖 ").append(Math.max(0L, goods.hotOrderCount)).append(" 单")
                .append("  ·  已售 ").append(Math.max(0, goods.soldNum)).append(" 件")
                .append("  ·  库存 ").append(Math.max(0, goods.inventoryNum));
        // The purchase-limit segment appears only when limitPerUser is positive; a remainingLimit
        // of exactly 0 shows the limit-reached text instead of a count.
        if (goods.limitPerUser > 0) {
            if (goods.remainingLimit == 0) {
                stats.append("  ·  已达限购");
            } else {
                stats.append("  ·  剩余可购 ").append(Math.max(0, goods.remainingLimit));
            }
        }
        TextView sales = text(stats.toString(), 12, MUTED, false);
        LinearLayout.LayoutParams salesParams = matchWrap();
        salesParams.topMargin = dp(5);
        infoCard.addView(sales, salesParams);

        LinearLayout.LayoutParams specTitleParams = matchWrap();
        specTitleParams.topMargin = dp(16);
        content.addView(text("规格", 14, TEXT_DARK, true), specTitleParams);
        // The spec chip falls back to a default-spec label when specName is empty.
        TextView spec = text(TextUtils.isEmpty(goods.specName) ? "默认规格" : goods.specName, 13, TEXT_DARK, true);
        spec.setGravity(Gravity.CENTER);
        spec.setPadding(dp(16), 0, dp(16), 0);
        spec.setBackground(roundedStrokeBackground(ACCENT_SOFT, ACCENT, 7, 1));
        LinearLayout.LayoutParams specParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        specParams.topMargin = dp(8);
        content.addView(spec, specParams);

        // The whole description section, title included, is skipped when description is empty or
        // null.
        if (!TextUtils.isEmpty(goods.description)) {
            LinearLayout.LayoutParams descTitleParams = matchWrap();
            descTitleParams.topMargin = dp(18);
            content.addView(text("商品介绍", 14, TEXT_DARK, true), descTitleParams);
            TextView desc = text(goods.description, 13, MUTED, false);
            desc.setLineSpacing(0, 1.25f);
            desc.setPadding(dp(12), dp(11), dp(12), dp(11));
            desc.setBackground(roundedStrokeBackground(SURFACE, BORDER, 8, 1));
            LinearLayout.LayoutParams descParams = matchWrap();
            descParams.topMargin = dp(8);
            content.addView(desc, descParams);
        }

        // Each detail image spans the full width; adjustViewBounds with WRAP_CONTENT height lets
        // its height follow the loaded image's aspect ratio.
        List<String> details = parseImages(goods.detailImages);
        if (!details.isEmpty()) {
            LinearLayout.LayoutParams detailTitleParams = matchWrap();
            detailTitleParams.topMargin = dp(18);
            content.addView(text("图文详情", 14, TEXT_DARK, true), detailTitleParams);
            for (String image : details) {
                ImageView detail = new ImageView(activity);
                detail.setAdjustViewBounds(true);
                detail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                detail.setBackgroundColor(SURFACE_ELEVATED);
                GiftImageLoader.load(detail, image);
                LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                detailParams.topMargin = dp(8);
                content.addView(detail, detailParams);
            }
        }

        // 12dp of bottom space inside the scroll content, and a separate 10dp spacer outside it
        // between the scroll view and the action button.
        View footerSpace = new View(activity);
        content.addView(footerSpace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));
        root.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10)));

        TextView action = text(actionLabel(), 15, Color.WHITE, true);
        action.setGravity(Gravity.CENTER);
        // The owner's button is always enabled; a viewer's button is disabled and drawn at 45%
        // opacity when canPurchase is false, so the sold-out or limit label reads as inactive.
        boolean actionEnabled = ownerMode || canPurchase();
        action.setEnabled(actionEnabled);
        action.setAlpha(actionEnabled ? 1f : 0.45f);
        // While explaining, the owner's button switches to the soft accent, with accent text, to
        // mark the end-explanation state.
        action.setBackground(roundedBackground(ownerMode && explaining ? ACCENT_SOFT : ACCENT, 22));
        action.setTextColor(ownerMode && explaining ? ACCENT : Color.WHITE);
        // The click goes through handleAction, which checks canPurchase again before calling
        // onBuy.
        action.setOnClickListener(v -> handleAction());
        root.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));

        setContentView(root);
        // Tapping the dimmed area outside the sheet cancels the dialog.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Skips showing when the activity is finishing or destroyed, since a dialog cannot be attached
     * to a dead window.
     */
    @Override
    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
        // Window styling is applied after super.show(). The transparent background lets the
        // rounded top corners show, and the height is 86% of the screen, e.g. 2400px gives 2064px.
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.86f);
        params.dimAmount = 0.46f;
        window.setAttributes(params);
        AppUtil.removeBottomSafeArea(window, PANEL);
    }

    /**
     * With no listener the button does nothing and the dialog stays open. Otherwise the owner
     * toggles explaining and a viewer buys only when canPurchase holds; in both modes the dialog
     * then dismisses.
     */
    private void handleAction() {
        if (listener == null) {
            return;
        }
        if (ownerMode) {
            listener.onExplain(goods, !explaining);
        } else if (canPurchase()) {
            listener.onBuy(goods);
        }
        dismissSafely();
    }

    /**
     * Sold-out is checked before the limit, so a zero-stock item shows sold-out even when the
     * purchase limit is also reached.
     */
    private String actionLabel() {
        if (ownerMode) {
            return explaining ? "结束讲解" : "开始讲解";
        }
        if (goods.inventoryNum <= 0) {
            return "商品已售罄";
        }
        return canPurchase() ? "立即购买" : "已达本场限购";
    }

    /**
     * Stock must be positive, and a limitPerUser of zero or below means no limit, so
     * remainingLimit is ignored. With limitPerUser 2 and remainingLimit 0 this is false; with
     * limitPerUser 0 only inventory matters.
     */
    private boolean canPurchase() {
        return goods.inventoryNum > 0 && (goods.limitPerUser <= 0 || goods.remainingLimit > 0);
    }

    /**
     * The trimmed mainImage goes in first, then the parsed gallery entries; the LinkedHashSet
     * drops repeats and keeps first-seen order. Main "a.jpg" with gallery "b.jpg,a.jpg" gives
     * [a.jpg, b.jpg].
     */
    private List<String> galleryImages(LiveCommerceGoods goods) {
        Set<String> values = new LinkedHashSet<>();
        if (goods != null && !TextUtils.isEmpty(goods.mainImage)) {
            values.add(goods.mainImage.trim());
        }
        if (goods != null) {
            values.addAll(parseImages(goods.galleryImages));
        }
        return new ArrayList<>(values);
    }

    /**
     * Accepts either a JSON array or a delimited list. Text starting with "[" is read as JSON and
     * returns early; if that parse throws, the same text falls through to splitting. Splitting
     * uses runs of comma, semicolon, pipe, CR or LF, so "x.png; y.png|x.png" gives [x.png, y.png].
     * Empty or null input gives an empty list.
     */
    private List<String> parseImages(String raw) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (TextUtils.isEmpty(raw)) {
            return new ArrayList<>();
        }
        String text = raw.trim();
        if (text.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    addImage(values, array.optString(i));
                }
                return new ArrayList<>(values);
            } catch (Exception ignored) {
            }
        }
        String[] parts = text.split("[,;|\\r\\n]+");
        for (String part : parts) {
            addImage(values, part);
        }
        return new ArrayList<>(values);
    }

    /**
     * Trims and unwraps the value, then adds it only if something is left; the set silently
     * ignores duplicates. "'a.jpg'" inside double quotes becomes a.jpg, while an unmatched "a.jpg
     * with only a leading quote is kept as is.
     */
    private void addImage(Set<String> values, String value) {
        if (!TextUtils.isEmpty(value)) {
            String next = value.trim();
            // Strip any number of matching surrounding quotes.
            while (next.length() >= 2
                    && ((next.startsWith("\"") && next.endsWith("\""))
                    || (next.startsWith("'") && next.endsWith("'")))) {
                next = next.substring(1, next.length() - 1).trim();
            }
            if (!TextUtils.isEmpty(next)) {
                values.add(next);
            }
        }
    }

    /**
     * Null amounts count as zero. payMode 1 picks one voucher label and any other value picks the
     * other. Both zero gives the free label; otherwise only the nonzero parts are printed, e.g.
     * voucher 12.50 with fuel 0 gives the voucher label plus "12.5".
     */
    private String priceLabel(LiveCommerceGoods goods) {
        BigDecimal voucher = amount(goods.voucherPrice);
        BigDecimal fuel = amount(goods.fuelPrice);
        String voucherLabel = goods.payMode == 1 ? "商城券" : "可复投能量肽";
        if (voucher.signum() == 0 && fuel.signum() == 0) {
            return "免费";
        }
        if (voucher.signum() == 0) {
            return "燃料值 " + money(fuel);
        }
        if (fuel.signum() == 0) {
            return voucherLabel + " " + money(voucher);
        }
        return voucherLabel + " " + money(voucher) + " + 燃料值 " + money(fuel);
    }

    private BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * toPlainString after stripTrailingZeros avoids scientific notation: 100.00 strips to 1E+2 but
     * prints as "100".
     */
    private String money(BigDecimal value) {
        return amount(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The int size goes through setTextSize(float), which treats it as SP; a null value becomes an
     * empty string and non-bold text keeps the default typeface.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value == null ? "" : value);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setLetterSpacing(0);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    private View handle() {
        View view = new View(activity);
        view.setBackground(roundedBackground(Color.rgb(91, 93, 102), 2));
        return view;
    }

    private View divider() {
        View view = new View(activity);
        view.setBackgroundColor(DIVIDER);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams marginMatch(int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

    private LinearLayout.LayoutParams centered(int width, int height, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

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
     * Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
     * only the top two corners are rounded and the bottom stays flat against the screen edge.
     */
    private GradientDrawable topRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float radius = dp(radiusDp);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    /**
     * Rounds to the nearest pixel, e.g. 14dp at density 2.75 is 38.5, which rounds to 39px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Does nothing if the dialog is not showing or the activity is finishing or destroyed;
     * package-private so callers outside this class can close it the same way.
     */
    void dismissSafely() {
        if (!isShowing() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dismiss();
    }

    private static final class GalleryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;

        private GalleryViewHolder(@NonNull ImageView image) {
            super(image);
            this.image = image;
        }
    }

    /**
     * Pages the gallery list shared with the counter; each page is a square pageHeight on each
     * side, and binding loads the URL at that position through GiftImageLoader.
     */
    private final class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
        private final List<String> images;
        private final int pageHeight;

        private GalleryAdapter(List<String> images, int pageHeight) {
            this.images = images;
            this.pageHeight = pageHeight;
        }

        @NonNull
        @Override
        public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(SURFACE_ELEVATED);
            // Width equals height, so one page fills the gallery width and the snap helper moves
            // exactly one image per swipe.
            image.setLayoutParams(new RecyclerView.LayoutParams(pageHeight, pageHeight));
            return new GalleryViewHolder(image);
        }

        @Override
        public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
            GiftImageLoader.load(holder.image, images.get(position));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}

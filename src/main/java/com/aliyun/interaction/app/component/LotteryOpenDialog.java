/*
 * Builds a bottom-sheet confirmation dialog for a lottery. It shows the title, a summary line, an
 * optional description, one row per prize, a fixed note and an action button. Tapping the button
 * sets submitting, dims, disables and relabels the button, then calls OnOpenListener. Later taps
 * are ignored until the caller resets the flag through setSubmitting(false). The dialog never
 * dismisses itself after the callback. show() does nothing while the activity is finishing, and
 * otherwise applies the shared LotteryUi bottom-sheet window setup after super.show(). Null prize
 * lists and null prize entries are handled through safe() and per-row null checks.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.auiappserver.model.Lottery;
import com.aliyun.auiappserver.model.LotteryPrize;

import java.util.Collections;
import java.util.List;

final class LotteryOpenDialog extends Dialog {

    /**
     * Fired from the action button's click handler, at most once per submitting cycle; closing the
     * dialog or calling setSubmitting(false) after a failure is left to the implementer.
     */
    interface OnOpenListener {
        void onOpen();
    }

    /**
     * Used as the Context for every built view, for dp conversion, and for the isFinishing check
     * in show().
     */
    private final Activity activity;
    private final TextView action;
    /**
     * Double-tap guard. The click handler sets it to true, and only setSubmitting can clear it
     * again.
     */
    private boolean submitting;

    LotteryOpenDialog(Activity activity, Lottery lottery, OnOpenListener listener) {
        super(activity);
        this.activity = activity;
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(18));
        // Only the top corners are rounded, so the panel sits flush against the bottom edge when
        // shown as a bottom sheet.
        content.setBackground(LotteryUi.topRounded(activity, LotteryUi.PANEL, 18));

        // Decorative drag-handle bar with no touch handling; dragging does not dismiss the dialog.
        View handle = new View(activity);
        handle.setBackground(LotteryUi.rounded(activity, Color.rgb(88, 90, 99), 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(14);
        content.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.qmag_live_lottery);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(icon, new LinearLayout.LayoutParams(dp(58), dp(58)));
        LinearLayout titleWrap = new LinearLayout(activity);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        titleWrap.setPadding(dp(12), 0, 0, 0);
        titleWrap.addView(LotteryUi.text(activity, lottery.title, 19, Color.WHITE, true));
        // Picks one of two fixed phrases depending on whether eligibleCount is positive, then
        // appends the total prize quantity. For example, prizes with quantities 3 and 1 plus a
        // null entry give 4.
        TextView meta = LotteryUi.text(activity,
                (lottery.eligibleCount > 0
                        ? "\u6307\u5b9a\u7528\u6237\u53c2\u4e0e\u540e\u6bcf\u4eba\u6709\u5956"
                        : "\u6309\u4e2d\u5956\u540d\u989d\u968f\u673a\u5f00\u5956")
                        + " \u00b7 " + prizeCount(lottery.prizes) + " \u4e2a\u4e2d\u5956\u540d\u989d",
                12, LotteryUi.GOLD, false);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.topMargin = dp(6);
        titleWrap.addView(meta, metaParams);
        // Zero width with weight 1 lets the title column take all width left after the 58dp icon.
        header.addView(titleWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        // The description is added only when it is non-blank, and the trimmed text is shown.
        if (lottery.description != null && !lottery.description.trim().isEmpty()) {
            TextView description = LotteryUi.text(activity, lottery.description.trim(), 13, Color.rgb(211, 213, 220), false);
            description.setLineSpacing(0, 1.25f);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descriptionParams.topMargin = dp(14);
            content.addView(description, descriptionParams);
        }

        LinearLayout prizeBox = new LinearLayout(activity);
        prizeBox.setOrientation(LinearLayout.VERTICAL);
        prizeBox.setPadding(dp(14), dp(5), dp(14), dp(5));
        prizeBox.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 9));
        // One row per list entry, in list order. Null entries still get a placeholder row from
        // prizeRow.
        for (LotteryPrize prize : safe(lottery.prizes)) {
            prizeBox.addView(prizeRow(prize));
        }
        LinearLayout.LayoutParams prizeBoxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prizeBoxParams.topMargin = dp(16);
        content.addView(prizeBox, prizeBoxParams);

        TextView note = LotteryUi.text(activity,
                "\u53d1\u51fa\u540e\u6d3b\u52a8\u914d\u7f6e\u5c06\u9501\u5b9a\uff0c\u4e3b\u64ad\u9700\u8981\u5728\u4eba\u5458\u786e\u8ba4\u540e\u624b\u52a8\u5f00\u5956\u3002",
                12, LotteryUi.MUTED, false);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.topMargin = dp(14);
        content.addView(note, noteParams);

        action = LotteryUi.text(activity, "\u786e\u8ba4\u53d1\u51fa\u62bd\u5956", 16, Color.WHITE, true);
        action.setGravity(Gravity.CENTER);
        action.setBackground(LotteryUi.rounded(activity, LotteryUi.ACCENT, 24));
        // The flag is set before the listener runs. A synchronous setSubmitting(false) inside
        // onOpen therefore wins and re-enables the button.
        action.setOnClickListener(view -> {
            if (submitting) return;
            submitting = true;
            updateAction();
            listener.onOpen();
        });
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        actionParams.topMargin = dp(18);
        content.addView(action, actionParams);

        // The whole content is wrapped in a ScrollView so a long prize list can scroll on short
        // screens; fillViewport stretches the content when it is shorter than the viewport.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.addView(content);
        setContentView(scrollView);
        // Cancelling by an outside tap closes the dialog without calling the listener.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Lets the caller re-enable the button after an open attempt fails, or force the busy state;
     * the flag and the button's look always change together here.
     */
    void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        updateAction();
    }

    /**
     * While submitting, the button is disabled, drawn at 0.68 alpha and given the busy label;
     * otherwise it is enabled at full alpha with the confirm label.
     */
    private void updateAction() {
        action.setEnabled(!submitting);
        action.setAlpha(submitting ? 0.68f : 1f);
        action.setText(submitting ? "\u6b63\u5728\u53d1\u51fa\u2026" : "\u786e\u8ba4\u53d1\u51fa\u62bd\u5956");
    }

    /**
     * Three columns: prize name at a fixed 76dp, goods name weighted and single-line, and quantity
     * at 42dp aligned to the end. A null prize shows a fixed placeholder name, empty goods and ×0.
     * The raw quantity is shown, while prizeCount clamps negatives to 0.
     */
    private View prizeRow(LotteryPrize prize) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(9), 0, dp(9));
        TextView level = LotteryUi.text(activity, prize == null ? "\u5956\u9879" : prize.prizeName, 13, Color.WHITE, true);
        row.addView(level, new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView goods = LotteryUi.text(activity, prize == null ? "" : prize.goodsName, 13, Color.rgb(214, 216, 223), false);
        goods.setMaxLines(1);
        row.addView(goods, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView quantity = LotteryUi.text(activity, "\u00d7" + (prize == null ? 0 : prize.quantity), 12, LotteryUi.GOLD, true);
        quantity.setGravity(Gravity.END);
        row.addView(quantity, new LinearLayout.LayoutParams(dp(42), ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void show() {
        // Skips showing entirely when the activity is finishing, so no window is added for an
        // activity that is going away.
        if (activity.isFinishing()) return;
        super.show();
        LotteryUi.configureBottomSheet(this, activity, LotteryUi.PANEL, 0.52f);
    }

    /**
     * Sums prize quantities, counting null entries and negative quantities as 0; a null list gives
     * 0.
     */
    private int prizeCount(List<LotteryPrize> prizes) {
        int count = 0;
        for (LotteryPrize prize : safe(prizes)) count += prize == null ? 0 : Math.max(0, prize.quantity);
        return count;
    }

    /**
     * Returns the shared immutable empty list for null, so callers can iterate without a null
     * check.
     */
    private List<LotteryPrize> safe(List<LotteryPrize> prizes) {
        return prizes == null ? Collections.emptyList() : prizes;
    }

    private int dp(float value) {
        return LotteryUi.dp(activity, value);
    }
}

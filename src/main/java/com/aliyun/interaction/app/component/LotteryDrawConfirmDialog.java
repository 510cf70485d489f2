/*
 * Builds a bottom-sheet dialog in code that asks the host to confirm an irreversible draw. Its
 * cancel button dismisses the sheet, and its confirm button calls Listener.onConfirm. Confirming
 * sets the submitting flag and turns the button into a disabled in-progress label. The dialog
 * stays open after confirming, and the caller ends that state with setSubmitting.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LotteryDrawConfirmDialog extends Dialog {

    interface Listener {
        void onConfirm();
    }

    private final Activity activity;
    private final TextView confirm;
    /**
     * Set by the first confirm click and cleared only through setSubmitting; it blocks repeated
     * onConfirm calls.
     */
    private boolean submitting;

    LotteryDrawConfirmDialog(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        // Must be requested before the setContentView call at the end of this constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp( 20), dp( 12), dp( 20), dp( 18));
        root.setBackground(LotteryUi.topRounded(activity, LotteryUi.PANEL, 18));

        View handle = new View(activity);
        handle.setBackground(LotteryUi.rounded(activity, Color.rgb(88, 90, 99), 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp( 36), dp( 4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp( 18);
        root.addView(handle, handleParams);

        TextView title = LotteryUi.text(activity, "确认立即开奖？", 20, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView message = LotteryUi.text(activity, "开奖结果生成后不可撤销，也不能再次开奖。", 14, Color.rgb(194, 197, 205), false);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp( 10);
        root.addView(message, messageParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = LotteryUi.text(activity, "再等等", 15, Color.WHITE, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(LotteryUi.rounded(activity, Color.rgb(61, 63, 71), 23));
        // Cancel only dismisses; no listener callback reports it.
        cancel.setOnClickListener(v -> dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp( 46), 1));
        confirm = LotteryUi.text(activity, "立即开奖", 15, Color.WHITE, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(LotteryUi.rounded(activity, LotteryUi.ACCENT, 23));
        // The flag check and the disabling in updateState stop a double tap from calling onConfirm
        // twice. The flag is set before the callback, so a callback that calls
        // setSubmitting(false) synchronously leaves the button enabled again.
        confirm.setOnClickListener(v -> {
            if (submitting) return;
            submitting = true;
            updateState();
            listener.onConfirm();
        });
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp( 46), 1);
        confirmParams.leftMargin = dp( 10);
        actions.addView(confirm, confirmParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp( 22);
        root.addView(actions, actionsParams);
        setContentView(root);
        // Tapping outside the sheet also cancels it without notifying the listener.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Clearing the flag re-enables the confirm button and restores its normal label, so the host
     * can confirm again.
     */
    void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        updateState();
    }

    private void updateState() {
        confirm.setEnabled(!submitting);
        confirm.setAlpha(submitting ? 0.68f : 1f);
        confirm.setText(submitting ? "开奖中…" : "立即开奖");
    }

    @Override
    public void show() {
        // Skipped for a finishing activity; the bottom-sheet styling is applied only after
        // super.show().
        if (activity.isFinishing()) return;
        super.show();
        LotteryUi.configureBottomSheet(this, activity, LotteryUi.PANEL, 0.56f);
    }

    /**
     * Converts dp to pixels through LotteryUi.dp, using this dialog's activity.
     */
    private int dp(float value) {
        return LotteryUi.dp(activity, value);
    }
}

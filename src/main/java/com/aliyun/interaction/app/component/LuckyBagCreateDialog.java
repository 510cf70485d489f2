/*
 * Collects and validates the lucky bag's fields in a dialog built in code. submit parses the
 * amount, the winner count and the minutes, then checks them in order and shows one toast for the
 * first rule that fails. Only when every check passes does it lock the button and hand the values
 * to the listener, with minutes converted to seconds. Nothing in this class unlocks the button
 * again; the listener's side must call setSubmitting(false) to allow another try.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

/**
 * The owner's form for a new lucky bag: title, the comment that joins it, the amount (within the
 * reinvest balance), the number of winners and the minutes until the draw.
 */
final class LuckyBagCreateDialog extends Dialog {

    interface OnCreateListener {
        void onCreate(String title, String requiredComment, BigDecimal totalAmount, int winnerCount, int durationSeconds);
    }

    private static final int ACCENT = Color.rgb(232, 62, 77);
    /**
     * Upper bound for the winner count in submit.
     */
    private static final int MAX_WINNERS = 100;

    private final Activity activity;
    private final BigDecimal balance;
    private final OnCreateListener listener;
    private final EditText titleInput;
    private final EditText commentInput;
    private final EditText amountInput;
    private final EditText winnersInput;
    private final EditText minutesInput;
    private final TextView submit;

    LuckyBagCreateDialog(Activity activity, BigDecimal balance, OnCreateListener listener) {
        super(activity);
        this.activity = activity;
        // A null balance becomes zero, and then every positive amount fails the balance check.
        this.balance = balance == null ? BigDecimal.ZERO : balance;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(18));
        root.setBackground(rounded(Color.rgb(27, 28, 34), 14));
        root.addView(text("发福袋", 20, Color.WHITE));
        root.addView(text("可复投能量肽余额  " + this.balance.stripTrailingZeros().toPlainString(), 13,
                Color.rgb(255, 181, 89)));
        titleInput = input(root, "福袋标题", InputType.TYPE_CLASS_TEXT);
        // The title and the minutes start filled in, so a user can leave them as they are.
        titleInput.setText("福袋");
        commentInput = input(root, "参与口令，如：主播好", InputType.TYPE_CLASS_TEXT);
        amountInput = input(root, "福袋总额", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        winnersInput = input(root, "中奖人数", InputType.TYPE_CLASS_NUMBER);
        minutesInput = input(root, "开奖倒计时（分钟）", InputType.TYPE_CLASS_NUMBER);
        minutesInput.setText("3");
        submit = text("发出福袋", 15, Color.WHITE);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(rounded(ACCENT, 21));
        submit.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        submitParams.topMargin = dp(16);
        root.addView(submit, submitParams);
        setContentView(root, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Also serves the listener: while submitting, the button is disabled and its label changes.
     */
    void setSubmitting(boolean submitting) {
        submit.setEnabled(!submitting);
        submit.setText(submitting ? "发放中…" : "发出福袋");
    }

    private void submit() {
        String title = titleInput.getText().toString().trim();
        String comment = commentInput.getText().toString().trim();
        BigDecimal amount;
        int winners;
        int minutes;
        try {
            // An empty or malformed field throws NumberFormatException, so any blank numeric field
            // shows the first toast.
            amount = new BigDecimal(amountInput.getText().toString().trim());
            winners = Integer.parseInt(winnersInput.getText().toString().trim());
            minutes = Integer.parseInt(minutesInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            toast("请填写福袋总额、中奖人数和开奖时间");
            return;
        }
        // Text rules are checked before number rules; only the first failing rule is reported.
        if (title.isEmpty() || comment.isEmpty()) {
            toast("请填写福袋标题和参与口令");
        } else if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
            toast("福袋总额需大于0且不超过余额");
        } else if (winners < 1 || winners > MAX_WINNERS
                || amount.compareTo(new BigDecimal("0.01").multiply(BigDecimal.valueOf(winners))) < 0) {
            toast("中奖人数需在1到100之间，且每人至少0.01");
        } else if (minutes < 1 || minutes > 60) {
            toast("开奖时间需在1到60分钟之间");
        } else {
            setSubmitting(true);
            // Minutes become seconds for the listener: the default 3 becomes 180.
            listener.onCreate(title, comment, amount, winners, minutes * 60);
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private EditText input(LinearLayout root, String hint, int inputType) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(Color.rgb(116, 118, 127));
        input.setTextColor(Color.WHITE);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setInputType(inputType);
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setPadding(0, dp(4), 0, dp(4));
        return text;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding: 20dp at density 2.625 is 52.5, which rounds to 53.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

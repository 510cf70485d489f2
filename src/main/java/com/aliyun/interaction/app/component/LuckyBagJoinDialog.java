/*
 * Builds, in code, a fixed-width dark card for one lucky bag and keeps a countdown to its draw
 * running while the dialog lives. The constructor lays out the rows and corrects the local clock
 * by the bag's server time. It then runs the tick Runnable, which reposts itself on a main-thread
 * Handler every 500 ms until the draw time passes. Dismissing the dialog removes any pending tick.
 * Tapping the join button puts it in the joining state and hands the bag to the OnJoinListener;
 * setJoining lets the caller restore the button.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.auiappserver.model.LuckyBag;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A lucky bag as the room sees it: title, amount, winner count, participants, the comment that
 * joins it and the countdown to the draw. Viewers join with one tap; the owner only reads.
 */
final class LuckyBagJoinDialog extends Dialog {

    /**
     * Called on a tap of the join button, which starts enabled only for a viewer who has not
     * joined yet.
     */
    interface OnJoinListener {
        void onJoin(LuckyBag bag);
    }

    private static final int ACCENT = Color.rgb(232, 62, 77);

    private final Activity activity;
    private final LuckyBag bag;
    /**
     * Server clock minus local clock at construction, in ms. It is 0 when the bag carries no
     * server time, so the countdown then uses the local clock alone.
     */
    private final long serverOffsetMs;
    private final TextView countdown;
    private final TextView join;
    /**
     * Bound to the main looper so ticks touch the TextView on the UI thread, whatever thread
     * builds the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Remaining whole seconds in server time, floored at 0. For example, 90,500 ms left
            // gives 90 and shows 01:30, while anything under 1000 ms already shows 00:00.
            long left = Math.max(0, bag.drawAt - System.currentTimeMillis() - serverOffsetMs) / 1000;
            countdown.setText(String.format(Locale.US, "%02d:%02d 后开奖", left / 60, left % 60));
            // Reposting stops once the count reaches 0, so a finished countdown schedules nothing
            // more.
            if (left > 0) {
                handler.postDelayed(this, 500);
            }
        }
    };

    LuckyBagJoinDialog(Activity activity, LuckyBag bag, boolean owner, OnJoinListener listener) {
        super(activity);
        this.activity = activity;
        this.bag = bag;
        // Estimated once here; every later tick reuses this offset and does not read the server
        // time again.
        serverOffsetMs = bag.serverTime > 0 ? bag.serverTime - System.currentTimeMillis() : 0L;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(22), dp(22), dp(22), dp(18));
        root.setBackground(rounded(Color.rgb(27, 28, 34), 14));
        root.addView(text(TextUtils.isEmpty(bag.title) ? "福袋" : bag.title, 20, Color.WHITE));
        root.addView(text(money(bag.totalAmount) + " 可复投能量肽 · " + bag.winnerCount + " 人中奖", 14,
                Color.rgb(255, 181, 89)));
        root.addView(text(bag.participantCount + " 人已参与", 13, Color.rgb(177, 179, 187)));
        root.addView(text("参与口令：" + (bag.requiredComment == null ? "" : bag.requiredComment), 14, Color.WHITE));
        countdown = text("", 13, Color.rgb(177, 179, 187));
        root.addView(countdown);
        // The owner check comes before joined, so the owner always gets the hint text and a grey,
        // disabled button, even for a bag marked joined.
        join = text(owner ? "观众发送口令即可参与" : bag.joined ? "已参与" : "一键发送口令参与", 15, Color.WHITE);
        join.setGravity(Gravity.CENTER);
        join.setBackground(rounded(owner || bag.joined ? Color.rgb(59, 60, 68) : ACCENT, 21));
        join.setEnabled(!owner && !bag.joined);
        // The button is disabled before the listener is told, so a second tap cannot fire while
        // the join is in flight.
        join.setOnClickListener(v -> {
            setJoining(true);
            listener.onJoin(bag);
        });
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        joinParams.topMargin = dp(16);
        root.addView(join, joinParams);
        setContentView(root, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            // A transparent window background lets the root's rounded corners show in place of the
            // default dialog frame.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Without this the self-reposting tick would keep running, and holding the views, after
        // the dialog is gone.
        setOnDismissListener(dialog -> handler.removeCallbacks(tick));
        // The first tick runs synchronously, so the countdown text is filled before the dialog is
        // shown.
        tick.run();
    }

    /**
     * Passing false re-enables the button with the viewer's join label, whatever state it had
     * before.
     */
    void setJoining(boolean joining) {
        join.setEnabled(!joining);
        join.setText(joining ? "参与中…" : "一键发送口令参与");
    }

    /**
     * Null shows as 0. For example, 10.500 becomes 10.5 and 100.00 becomes 100, because
     * toPlainString avoids the 1E+2 form that stripTrailingZeros produces.
     */
    private static String money(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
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

    /**
     * Converts dp to pixels with the activity's density; at density 2.0, dp(22) is 44 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

/*
 * Builds and shows a centered, dark modal card that reports the result of a lucky-bag draw. The
 * card has a heading based on the viewer's own result, a scrollable ranked list of winners with
 * avatar, nickname and amount, and a button that closes it. The constructor builds the whole view
 * tree once from the result it is given. show() then makes the window transparent, sets its size
 * and dims what is behind it. The helpers text, rounded, money and dp are shared by the
 * constructor and the row builder.
 */
package com.aliyun.interaction.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.auiappserver.model.LuckyBagResult;
import com.aliyun.auiappserver.model.LuckyBagWinner;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

final class LuckyBagResultDialog extends Dialog {
    private final Activity activity;

    /**
     * result must be non-null, because result.winners is always read. When userGenerated is true,
     * the personal branch is skipped and the neutral title and subtitle stay, whatever won or
     * joined hold.
     */
    LuckyBagResultDialog(Activity activity, LuckyBagResult result, boolean userGenerated) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(22), dp(24), dp(22), dp(18));
        root.setBackground(rounded(Color.rgb(27, 28, 34), 14));
        root.addView(text("福袋开奖", 12, Color.rgb(255, 181, 89), true));
        String title = "福袋已开奖";
        String subtitle = "本轮幸运用户已经产生";
        // won is checked before joined. A viewer who neither won nor joined keeps the default
        // title but gets the "missed it" subtitle.
        if (!userGenerated) {
            if (result.won) {
                title = "恭喜中奖";
                // The amount goes through money(), so a prizeAmount of 5.00 shows as "5" and a
                // null one shows as "0".
                subtitle = "获得 " + money(result.prizeAmount) + " 可复投能量肽";
            } else if (result.joined) {
                title = "差一点就中了";
                subtitle = "感谢参与，下一轮继续加油";
            } else {
                subtitle = "本轮未参与，别错过下一个福袋";
            }
        }
        TextView titleView = text(title, 22, Color.WHITE, true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(8);
        root.addView(titleView, titleLp);
        TextView subtitleView = text(subtitle, 13, Color.rgb(177, 179, 187), false);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleLp.topMargin = dp(7);
        root.addView(subtitleView, subtitleLp);

        TextView listTitle = text("幸运用户", 13, Color.WHITE, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(20);
        root.addView(listTitle, titleParams);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // A null winners list is treated as empty, so the placeholder message below is shown
        // instead of rows.
        List<LuckyBagWinner> winners = result.winners == null ? Collections.emptyList() : result.winners;
        if (winners.isEmpty()) {
            TextView empty = text("本轮无人参与，金额已退回主播账户", 13, Color.rgb(153, 156, 165), false);
            empty.setPadding(0, dp(12), 0, dp(12));
            list.addView(empty);
        } else {
            for (int i = 0; i < winners.size(); i++) {
                // Ranks start at 1, so the first winner in the list is shown as "1".
                list.addView(row(i + 1, winners.get(i)));
            }
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setBackground(rounded(Color.rgb(35, 36, 43), 9));
        scrollView.setPadding(dp(12), 0, dp(12), 0);
        scrollView.addView(list);
        int maxListHeight = dp(220);
        // The list gets 52dp per winner, with at least one row's height for the placeholder, and
        // never more than 220dp. For example, 3 winners give 156dp, while 5 winners would need
        // 260dp and are capped at 220dp, so the list scrolls.
        int listHeight = Math.min(maxListHeight, dp(Math.max(1, winners.size()) * 52));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        listParams.topMargin = dp(8);
        root.addView(scrollView, listParams);

        TextView ok = text("知道了", 15, Color.WHITE, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(rounded(Color.rgb(232, 62, 77), 22));
        ok.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        okParams.topMargin = dp(18);
        root.addView(ok, okParams);
        setContentView(root);
        // Taps outside the card do not close it, so the button is the intended way out. The dialog
        // stays cancelable, so the back key still dismisses it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // Nothing is shown when the activity is finishing, so no window is added to an activity
        // that is going away.
        if (activity.isFinishing()) {
            return;
        }
        super.show();
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners of the root drawable show
            // instead of the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width is 340dp, or the screen width minus 18dp on each side if that is smaller.
            // For example, a 360dp-wide screen gives min(340, 324) = 324dp.
            int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - dp(36);
            lp.width = Math.min(dp(340), maxWidth);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.65f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(lp);
        }
    }

    /**
     * Builds one horizontal winner row: rank badge, round avatar, name and amount. A null winner
     * still yields a row, with the fallback avatar drawable, the name "幸运用户" and the amount "0".
     */
    private View row(int rank, LuckyBagWinner winner) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(9), 0, dp(9));
        TextView rankView = text(String.valueOf(rank), 12, Color.rgb(255, 190, 99), true);
        rankView.setGravity(Gravity.CENTER);
        row.addView(rankView, new LinearLayout.LayoutParams(dp(26), dp(26)));

        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval outline, together with setClipToOutline, crops the square 36dp avatar
                // to a circle.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        avatar.setClipToOutline(true);
        GiftImageLoader.load(avatar, winner == null ? null : winner.avatar, R.drawable.avatar_1);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        avatarParams.leftMargin = dp(5);
        row.addView(avatar, avatarParams);

        TextView name = text(winner == null || winner.nick == null ? "幸运用户" : winner.nick, 14, Color.WHITE, false);
        // A zero width with weight 1 makes the name fill the leftover space, which pushes the
        // amount to the right edge.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameParams.leftMargin = dp(9);
        row.addView(name, nameParams);
        row.addView(text(money(winner == null ? null : winner.amount), 14, Color.rgb(255, 190, 99), true));
        return row;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private String money(BigDecimal value) {
        // stripTrailingZeros drops useless decimals, and toPlainString prevents the scientific
        // notation it can produce. For example, 10.50 becomes "10.5" and 100.00 becomes "100", not
        // "1E+2".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds to the nearest pixel. For example, 22dp at density 2.75
        // is 60.5, which rounds to 61px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

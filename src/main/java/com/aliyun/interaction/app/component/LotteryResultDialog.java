/*
 * Builds a bottom-sheet dialog with a lottery's outcome. It has a header with participant and
 * winner counts, then either a card for the viewer's own prize or a fixed message chosen by
 * whether they joined. Below that comes the winner list, grouped by prize level inside a scroll
 * area of fixed height, and a button that dismisses. Winners are copied and sorted by prizeLevel,
 * then nick. A group title is inserted whenever the level changes, so the grouping depends on that
 * sort. safe(String, String) replaces null or blank strings with fixed fallback text. show()
 * mirrors the open dialog's guard and window setup, with a 0.58 dim.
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
import com.aliyun.auiappserver.model.LotteryWinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class LotteryResultDialog extends Dialog {

    /**
     * Context for all built views, dp conversion, image loading and the isFinishing check in
     * show().
     */
    private final Activity activity;

    LotteryResultDialog(Activity activity, Lottery lottery) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(18));
        content.setBackground(LotteryUi.topRounded(activity, LotteryUi.PANEL, 18));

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
        header.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout titleWrap = new LinearLayout(activity);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        titleWrap.setPadding(dp(11), 0, 0, 0);
        titleWrap.addView(LotteryUi.text(activity, "\u62bd\u5956\u7ed3\u679c", 20, Color.WHITE, true));
        // participantCount is shown as-is, while the winner count is the winners list size, with
        // null giving 0. For example, 120 participants and 3 winners render those two numbers
        // around fixed words.
        TextView meta = LotteryUi.text(activity,
                lottery.participantCount + " \u4eba\u53c2\u4e0e \u00b7 " + winnerCount(lottery.winners) + " \u4eba\u4e2d\u5956",
                12, LotteryUi.GOLD, false);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.topMargin = dp(5);
        titleWrap.addView(meta, metaParams);
        header.addView(titleWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        // Only the body scrolls; the header above and the close button below stay fixed.
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(12), 0, dp(4));

        // A non-null myPrize gets the congratulation card. Otherwise one of two fixed messages is
        // picked by the joined flag.
        if (lottery.myPrize != null) {
            body.addView(myPrizeCard(lottery.myPrize), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            TextView noPrize = LotteryUi.text(activity,
                    lottery.joined ? "\u5f88\u9057\u61be\uff0c\u672c\u6b21\u672a\u4e2d\u5956\uff0c\u611f\u8c22\u4f60\u7684\u53c2\u4e0e" : "\u5f00\u5956\u7ed3\u679c\u5df2\u516c\u5e03\uff0c\u611f\u8c22\u4f60\u5173\u6ce8\u672c\u573a\u62bd\u5956",
                    13, Color.rgb(211, 213, 220), false);
            noPrize.setGravity(Gravity.CENTER);
            noPrize.setPadding(dp(12), dp(12), dp(12), dp(12));
            noPrize.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 9));
            body.addView(noPrize, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView winnerTitle = LotteryUi.text(activity, "\u4e2d\u5956\u540d\u5355", 14, Color.WHITE, true);
        LinearLayout.LayoutParams winnerTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        winnerTitleParams.topMargin = dp(17);
        body.addView(winnerTitle, winnerTitleParams);

        LinearLayout winnerBox = new LinearLayout(activity);
        winnerBox.setOrientation(LinearLayout.VERTICAL);
        winnerBox.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 9));
        // A sorted copy is used; a null or empty source yields an empty list and the placeholder
        // text.
        List<LotteryWinner> winners = sortedWinners(lottery.winners);
        if (winners.isEmpty()) {
            TextView empty = LotteryUi.text(activity, "\u6682\u672a\u83b7\u53d6\u5230\u4e2d\u5956\u540d\u5355", 13, LotteryUi.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(18), 0, dp(18));
            winnerBox.addView(empty);
        } else {
            // Integer.MIN_VALUE is the sentinel, so the first winner opens a group unless its own
            // level is exactly Integer.MIN_VALUE.
            int previousPrize = Integer.MIN_VALUE;
            for (LotteryWinner winner : winners) {
                // The group title is built from the first winner of each level in sorted order.
                // For example, levels 1, 1, 2 add titles before the first and third rows only.
                if (winner.prizeLevel != previousPrize) {
                    previousPrize = winner.prizeLevel;
                    winnerBox.addView(prizeGroupTitle(winner));
                }
                winnerBox.addView(winnerRow(winner));
            }
        }
        LinearLayout.LayoutParams winnerBoxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        winnerBoxParams.topMargin = dp(8);
        body.addView(winnerBox, winnerBoxParams);
        scroll.addView(body);

        // Although named maxHeight, this is a fixed height: the scroll area always takes 53% of
        // the screen height, even when the list is shorter. For example, a 2400px tall screen
        // gives 1272px.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.53f);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));

        TextView close = LotteryUi.text(activity, "\u7ee7\u7eed\u770b\u76f4\u64ad", 16, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(LotteryUi.rounded(activity, LotteryUi.ACCENT, 24));
        close.setOnClickListener(view -> dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        closeParams.topMargin = dp(12);
        content.addView(close, closeParams);
        // The content is set directly, unlike the open dialog, because the inner ScrollView
        // already handles overflow.
        setContentView(content);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Outlined card with a fixed heading, the prize name (with fallback), the goods image and
     * name, the spec when present, and a fixed hint. The image is loaded through GiftImageLoader,
     * which is given the lottery icon resource as its last argument.
     */
    private View myPrizeCard(LotteryWinner winner) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(LotteryUi.outlined(activity, Color.rgb(54, 37, 43), 10, Color.rgb(111, 69, 73)));
        card.addView(LotteryUi.text(activity, "\u606d\u559c\u4e2d\u5956", 18, LotteryUi.GOLD, true));
        TextView level = LotteryUi.text(activity, safe(winner.prizeName, "\u5e78\u8fd0\u5956"), 13, Color.WHITE, true);
        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        levelParams.topMargin = dp(5);
        card.addView(level, levelParams);

        LinearLayout goods = new LinearLayout(activity);
        goods.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(LotteryUi.rounded(activity, Color.rgb(43, 44, 51), 8));
        // Clipping to the outline makes the image follow the rounded background's corners.
        image.setClipToOutline(true);
        GiftImageLoader.load(image, winner.goodsImage, R.drawable.qmag_live_lottery);
        goods.addView(image, new LinearLayout.LayoutParams(dp(66), dp(66)));

        LinearLayout goodsText = new LinearLayout(activity);
        goodsText.setOrientation(LinearLayout.VERTICAL);
        goodsText.setPadding(dp(12), 0, 0, 0);
        TextView goodsName = LotteryUi.text(activity, safe(winner.goodsName, "\u76f4\u64ad\u62bd\u5956\u793c\u54c1"), 16, Color.WHITE, true);
        goodsName.setMaxLines(2);
        goodsText.addView(goodsName);
        // The spec line is added only when the spec is non-blank, and the trimmed text is shown.
        if (winner.goodsSpec != null && !winner.goodsSpec.trim().isEmpty()) {
            TextView spec = LotteryUi.text(activity, winner.goodsSpec.trim(), 12, Color.rgb(183, 186, 195), false);
            LinearLayout.LayoutParams specParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            specParams.topMargin = dp(5);
            goodsText.addView(spec, specParams);
        }
        goods.addView(goodsText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams goodsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        goodsParams.topMargin = dp(12);
        card.addView(goods, goodsParams);

        TextView hint = LotteryUi.text(activity, "\u5956\u54c1\u5df2\u653e\u5165\u201c\u6211\u7684\u5956\u54c1\u201d\n\u7a0d\u540e\u53ef\u524d\u5f80\uff1a\u6211\u7684 \u2192 \u5e38\u7528\u529f\u80fd \u2192 \u6211\u7684\u5956\u54c1\u9886\u53d6", 12, Color.rgb(201, 203, 211), false);
        hint.setLineSpacing(0, 1.3f);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(12);
        card.addView(hint, hintParams);
        return card;
    }

    /**
     * One bold gold line joining prize name and goods name. Each part falls back to fixed text
     * when blank.
     */
    private View prizeGroupTitle(LotteryWinner winner) {
        String text = safe(winner.prizeName, "\u5e78\u8fd0\u5956") + " \u00b7 " + safe(winner.goodsName, "\u76f4\u64ad\u793c\u54c1");
        TextView title = LotteryUi.text(activity, text, 12, LotteryUi.GOLD, true);
        title.setPadding(dp(12), dp(11), dp(12), dp(5));
        return title;
    }

    /**
     * Avatar plus nickname row. The oval background and setClipToOutline crop the 34dp image to a
     * circle, and a blank nick falls back to fixed text.
     */
    private View winnerRow(LotteryWinner winner) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(7), dp(12), dp(8));
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(LotteryUi.oval(activity, Color.rgb(58, 60, 68)));
        avatar.setClipToOutline(true);
        GiftImageLoader.load(avatar, winner.avatar, R.drawable.avatar_1);
        row.addView(avatar, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView nick = LotteryUi.text(activity, safe(winner.nick, "\u7528\u6237"), 13, Color.WHITE, true);
        LinearLayout.LayoutParams nickParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nickParams.leftMargin = dp(10);
        row.addView(nick, nickParams);
        return row;
    }

    /**
     * Copies before sorting so the Lottery's own list keeps its order. Collections.sort is stable,
     * so entries with equal level and nick keep their input order.
     */
    private List<LotteryWinner> sortedWinners(List<LotteryWinner> winners) {
        if (winners == null || winners.isEmpty()) return Collections.emptyList();
        ArrayList<LotteryWinner> sorted = new ArrayList<>(winners);
        Collections.sort(sorted, new Comparator<LotteryWinner>() {
            @Override
            public int compare(LotteryWinner left, LotteryWinner right) {
                int byLevel = Integer.compare(left.prizeLevel, right.prizeLevel);
                // Ascending prizeLevel first, then nick by String.compareTo on trimmed values.
                // Null or blank nicks compare as empty and therefore sort first within their
                // level.
                return byLevel != 0 ? byLevel : safe(left.nick, "").compareTo(safe(right.nick, ""));
            }
        });
        return sorted;
    }

    /**
     * Counts list entries, so the header reflects the winners list even when it differs from any
     * server-side total.
     */
    private int winnerCount(List<LotteryWinner> winners) {
        return winners == null ? 0 : winners.size();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    private String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    @Override
    public void show() {
        // Same guard as the open dialog: nothing is shown for a finishing activity, and window
        // setup runs only after a successful super.show().
        if (activity.isFinishing()) return;
        super.show();
        LotteryUi.configureBottomSheet(this, activity, LotteryUi.PANEL, 0.58f);
    }

    private int dp(float value) {
        return LotteryUi.dp(activity, value);
    }
}

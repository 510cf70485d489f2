/*
 * Builds a bottom-sheet dialog in code for one Lottery. It shows the title, participant count,
 * optional description and prize list. Below that it shows either the participant list (when
 * lottery.owner is true) or an audience status line. A single action button at the bottom sends a
 * click to one of the three Listener callbacks, chosen from the lottery's status and its
 * owner/joined flags. The button's label, enabled state and colour come from actionText,
 * actionEnabled and actionColor, which read the same fields. The submitting flag, set on a join
 * click and reset through setSubmitting, greys the button out while a join is pending.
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
import com.aliyun.auiappserver.model.LotteryUser;

import java.util.Collections;
import java.util.List;

final class LotteryDetailDialog extends Dialog {

    /**
     * Callbacks fired by the action button; the dialog neither dismisses itself nor changes its
     * Lottery after calling any of them.
     */
    interface Listener {
        void onJoin(Lottery lottery);

        void onDraw(Lottery lottery);

        void onShowResult(Lottery lottery);
    }

    /**
     * Values of lottery.status the dialog understands: OPEN allows joining or drawing, DRAWN
     * allows viewing results, and any other status leaves the button disabled.
     */
    private static final int STATUS_OPEN = 1;
    private static final int STATUS_DRAWN = 2;

    private final Activity activity;
    private final Lottery lottery;
    private final TextView action;
    /**
     * True from a join click until setSubmitting(false) is called; while set, clicks are ignored
     * and the button shows the in-progress label.
     */
    private boolean submitting;

    LotteryDetailDialog(Activity activity, Lottery lottery, Listener listener) {
        super(activity);
        this.activity = activity;
        this.lottery = lottery;
        // Must be requested before setContentView, which happens at the end of this constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp( 20), dp( 12), dp( 20), dp( 18));
        root.setBackground(LotteryUi.topRounded(activity, LotteryUi.PANEL, 18));

        // Small grey bar centred above the header, drawn as a drag handle; it has no touch
        // behaviour of its own.
        View handle = new View(activity);
        handle.setBackground(LotteryUi.rounded(activity, Color.rgb(88, 90, 99), 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp( 36), dp( 4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp( 12);
        root.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView cover = new ImageView(activity);
        cover.setImageResource(R.drawable.qmag_live_lottery);
        cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(cover, new LinearLayout.LayoutParams(dp( 50), dp( 50)));
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(dp( 10), 0, 0, 0);
        titleBox.addView(LotteryUi.text(activity, lottery.title, 19, Color.WHITE, true));
        // participantCount is concatenated as is, so a count of 3 produces "3 人已参与".
        TextView joined = LotteryUi.text(activity, lottery.participantCount + " 人已参与", 12, LotteryUi.GOLD, false);
        LinearLayout.LayoutParams joinedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        joinedParams.topMargin = dp( 5);
        titleBox.addView(joined, joinedParams);
        // Width 0 with weight 1 lets the title column take all the width left after the 50dp
        // cover.
        header.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp( 12), 0, dp( 6));

        // A null or whitespace-only description skips the block entirely; otherwise the trimmed
        // text is shown.
        if (lottery.description != null && !lottery.description.trim().isEmpty()) {
            TextView description = LotteryUi.text(activity, lottery.description.trim(), 13, Color.rgb(211, 213, 220), false);
            description.setLineSpacing(0, 1.25f);
            description.setPadding(dp( 13), dp( 11), dp( 13), dp( 11));
            description.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 8));
            body.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        body.addView(sectionTitle("本次奖品"), spaceParams(15));
        LinearLayout prizes = new LinearLayout(activity);
        prizes.setOrientation(LinearLayout.VERTICAL);
        prizes.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 9));
        // safePrizes turns a null list into an empty one, so a lottery without prizes still shows
        // the section title above an empty panel.
        for (LotteryPrize prize : safePrizes(lottery.prizes)) {
            prizes.addView(prizeRow(prize));
        }
        body.addView(prizes, spaceParams(8));

        // Owners see who joined; the header count comes from participantCount, not from the size
        // of the participants list.
        if (lottery.owner) {
            body.addView(sectionTitle("已参与用户（" + lottery.participantCount + "）"), spaceParams(16));
            LinearLayout users = new LinearLayout(activity);
            users.setOrientation(LinearLayout.VERTICAL);
            users.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 9));
            List<LotteryUser> participants = safeUsers(lottery.participants);
            if (participants.isEmpty()) {
                TextView empty = LotteryUi.text(activity, "暂时还没有用户参与", 13, LotteryUi.MUTED, false);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, dp( 18), 0, dp( 18));
                users.addView(empty);
            } else {
                for (LotteryUser user : participants) users.addView(userRow(user));
            }
            body.addView(users, spaceParams(8));
        } else {
            // Non-owners get one status line instead of the user list; its text is chosen by
            // audienceState.
            TextView state = LotteryUi.text(activity, audienceState(), 13, stateColor(), true);
            state.setGravity(Gravity.CENTER);
            state.setPadding(dp( 12), dp( 13), dp( 12), dp( 13));
            state.setBackground(LotteryUi.rounded(activity, LotteryUi.PANEL_LIGHT, 9));
            body.addView(state, spaceParams(15));
        }

        scroll.addView(body);
        // The scroll area gets exactly 58% of the screen height rather than at most that. On a
        // 2000px-tall screen it is 1160px even when the body is shorter, and longer content
        // scrolls.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.58f);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));

        action = LotteryUi.text(activity, actionText(), 16, Color.WHITE, true);
        action.setGravity(Gravity.CENTER);
        action.setBackground(LotteryUi.rounded(activity, actionColor(), 24));
        // The initial enabled state and alpha match what updateAction computes. The background
        // colour is chosen once here from actionEnabled and is not changed by updateAction.
        action.setEnabled(actionEnabled());
        action.setAlpha(action.isEnabled() ? 1f : 0.68f);
        // Clicks are routed in the same priority as actionText: a drawn lottery shows results,
        // then an owner draws, then a viewer who has not joined joins. A viewer who already joined
        // matches no branch, and actionEnabled keeps the button disabled in that case anyway.
        action.setOnClickListener(v -> {
            if (submitting) return;
            if (lottery.status == STATUS_DRAWN) listener.onShowResult(lottery);
            else if (lottery.owner) listener.onDraw(lottery);
            else if (!lottery.joined) {
                // The flag is set and the button refreshed before onJoin, so a second tap during
                // the pending join is ignored. Only joining sets this flag; drawing and viewing
                // results do not.
                submitting = true;
                updateAction();
                listener.onJoin(lottery);
            }
        });
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        actionParams.topMargin = dp( 12);
        root.addView(action, actionParams);
        setContentView(root);
        // Tapping outside the sheet cancels it as well.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Lets code outside the dialog set or clear the pending state; clearing it restores the label
     * from actionText and the enabled state from actionEnabled.
     */
    void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        updateAction();
    }

    private void updateAction() {
        // Submitting disables the button regardless of lottery state, and alpha 0.68 marks any
        // disabled state.
        action.setEnabled(!submitting && actionEnabled());
        action.setAlpha(action.isEnabled() ? 1f : 0.68f);
        action.setText(submitting ? "正在参与…" : actionText());
    }

    /**
     * One prize row. A null prize still renders, with the lottery image resource, a generic label,
     * an empty name and, for owners, quantity 0.
     */
    private View prizeRow(LotteryPrize prize) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp( 12), dp( 10), dp( 12), dp( 10));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(LotteryUi.rounded(activity, Color.rgb(46, 47, 55), 7));
        image.setClipToOutline(true);
        GiftImageLoader.load(image, prize == null ? null : prize.goodsImage, R.drawable.qmag_live_lottery);
        row.addView(image, new LinearLayout.LayoutParams(dp( 46), dp( 46)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp( 11), 0, 0, 0);
        text.addView(LotteryUi.text(activity, prize == null ? "奖项" : prize.prizeName, 12, LotteryUi.GOLD, true));
        TextView name = LotteryUi.text(activity, prize == null ? "" : prize.goodsName, 14, Color.WHITE, true);
        name.setMaxLines(1);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp( 4);
        text.addView(name, nameParams);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only owners see the per-prize quantity, shown as "×" followed by the number, e.g. "×3".
        if (lottery.owner) {
            TextView quantity = LotteryUi.text(activity, "×" + (prize == null ? 0 : prize.quantity), 12, Color.rgb(191, 194, 202), true);
            row.addView(quantity);
        }
        return row;
    }

    /**
     * A null user or a null nick falls back to a generic label; setClipToOutline clips the avatar
     * image to the oval background.
     */
    private View userRow(LotteryUser user) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp( 12), dp( 9), dp( 12), dp( 9));
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(LotteryUi.oval(activity, Color.rgb(58, 60, 68)));
        avatar.setClipToOutline(true);
        GiftImageLoader.load(avatar, user == null ? null : user.avatar, R.drawable.avatar_1);
        row.addView(avatar, new LinearLayout.LayoutParams(dp( 34), dp( 34)));
        TextView nick = LotteryUi.text(activity, user == null || user.nick == null ? "用户" : user.nick, 13, Color.WHITE, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp( 10);
        row.addView(nick, params);
        return row;
    }

    private TextView sectionTitle(String text) {
        return LotteryUi.text(activity, text, 13, Color.rgb(229, 230, 235), true);
    }

    /**
     * Picks the audience line in priority order: drawn (split by whether myPrize is set), then
     * joined, then not joined. Example: status 1, joined false, restrictedWinners true and
     * winnerEligible false return the "only designated users can win" text.
     */
    private String audienceState() {
        if (lottery.status == STATUS_DRAWN) {
            return lottery.myPrize == null ? "开奖结果已公布" : "恭喜中奖，点击查看奖品";
        }
        if (lottery.joined) {
            return lottery.restrictedWinners && !lottery.winnerEligible
                    ? "已参与，本次仅指定用户可中奖" : "已参与，等待主播开奖";
        }
        if (lottery.restrictedWinners) {
            return lottery.winnerEligible ? "你在指定中奖名单内，参与后每人有奖" : "可参与互动，本次仅指定用户可中奖";
        }
        return "所有参与用户均有中奖机会，按奖品名额随机开奖";
    }

    private int stateColor() {
        return lottery.owner ? LotteryUi.MUTED : LotteryUi.GOLD;
    }

    /**
     * Follows the same priority as the click handler: drawn, then owner, then joined, otherwise
     * the join prompt.
     */
    private String actionText() {
        if (lottery.status == STATUS_DRAWN) return "查看开奖结果";
        if (lottery.owner) return "立即开奖";
        if (lottery.joined) return "已参与，等待主播开奖";
        return "立即参与";
    }

    private int actionColor() {
        return actionEnabled() ? LotteryUi.ACCENT : Color.rgb(70, 72, 80);
    }

    /**
     * Drawn lotteries can always be viewed. For an open lottery, an owner may draw only with at
     * least one participant, and a viewer may act only before joining. Example: status 1, owner,
     * participantCount 0 gives false, so the button is greyed out.
     */
    private boolean actionEnabled() {
        if (lottery.status == STATUS_DRAWN) return true;
        if (lottery.status != STATUS_OPEN) return false;
        if (lottery.owner) return lottery.participantCount > 0;
        return !lottery.joined;
    }

    @Override
    public void show() {
        // Showing is skipped when the activity is finishing, so callers need not check first. The
        // bottom-sheet styling is applied only after super.show().
        if (activity.isFinishing()) return;
        super.show();
        LotteryUi.configureBottomSheet(this, activity, LotteryUi.PANEL, 0.52f);
    }

    /**
     * Returns the given list itself when it is non-null; safeUsers below does the same for users.
     */
    private List<LotteryPrize> safePrizes(List<LotteryPrize> prizes) {
        return prizes == null ? Collections.emptyList() : prizes;
    }

    private List<LotteryUser> safeUsers(List<LotteryUser> users) {
        return users == null ? Collections.emptyList() : users;
    }

    private LinearLayout.LayoutParams spaceParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp( topDp);
        return params;
    }

    /**
     * Converts dp to pixels through LotteryUi.dp, using this dialog's activity.
     */
    private int dp(float value) {
        return LotteryUi.dp(activity, value);
    }
}

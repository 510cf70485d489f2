/*
 * Builds a bottom-sheet moderation menu for one live-room user entirely in code and reports the
 * chosen action back through a callback. The constructor lays out a header with avatar, name,
 * admin badge and role line, then a column of action rows whose labels and action strings flip on
 * the user's muted, blacklisted and admin flags. Each row sends its action string and the user to
 * the listener and then dismisses the dialog. show() applies the full-width, bottom-anchored,
 * dimmed window styling after super.show().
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LiveModerationUser;

final class ModerationUserDialog extends Dialog {

    /**
     * Receives one of MUTE, UNMUTE, KICK, BLACKLIST, UNBLACKLIST, GRANT_ADMIN or REVOKE_ADMIN
     * together with the user the dialog was built for.
     */
    interface OnActionListener {
        void onAction(String action, LiveModerationUser user);
    }

    /**
     * Serves as the Context for every child view and for the density lookup in dp(), and is
     * checked in show() so that no dialog appears over a finishing activity.
     */
    private final Activity activity;
    private final LiveModerationUser user;
    private final OnActionListener listener;

    /**
     * The user's flags are read once while the layout is built here, so later changes to the user
     * object do not relabel the rows; hostViewer decides whether the admin toggle row appears.
     */
    ModerationUserDialog(Activity activity, LiveModerationUser user, boolean hostViewer,
            OnActionListener listener) {
        super(activity);
        this.activity = activity;
        this.user = user;
        this.listener = listener;
        // Must come before setContentView, because window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(10));
        // Only the top corners are rounded, so the sheet sits flush against the bottom edge where
        // show() anchors it.
        root.setBackground(topRounded(Color.rgb(20, 21, 25), 18));

        View handle = new View(activity);
        handle.setBackground(rounded(Color.rgb(88, 90, 98), 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(18);
        root.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(rounded(Color.rgb(56, 58, 64), 24));
        // Clips the image to its 24dp-radius background, which makes the 48dp avatar a circle.
        avatar.setClipToOutline(true);
        // The bundled placeholder shows first and stays when the avatar URL is empty; otherwise
        // the URL is handed to GiftImageLoader for this view.
        avatar.setImageResource(R.drawable.avatar_1);
        if (!TextUtils.isEmpty(user.avatar)) GiftImageLoader.load(avatar, user.avatar);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout headerText = new LinearLayout(activity);
        headerText.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the space to the right of the
        // avatar and its 12dp margin.
        LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(0,
                dp(48), 1);
        headerTextParams.leftMargin = dp(12);
        header.addView(headerText, headerTextParams);

        LinearLayout nameRow = new LinearLayout(activity);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        // An empty nick falls back to a fixed label followed by userId, so userId 42 shows that
        // label plus "42".
        TextView name = text(TextUtils.isEmpty(user.nick) ? "用户" + user.userId : user.nick,
                17, Color.WHITE, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(25)));
        ImageView adminBadge = new ImageView(activity);
        adminBadge.setImageResource(R.drawable.qmag_live_admin_badge);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(17), dp(17));
        badgeParams.leftMargin = dp(6);
        nameRow.addView(adminBadge, badgeParams);
        // GONE rather than INVISIBLE, so non-admins leave no 23dp gap (17dp badge plus 6dp margin)
        // after the name.
        adminBadge.setVisibility(user.admin ? View.VISIBLE : View.GONE);
        headerText.addView(nameRow);
        headerText.addView(text(user.admin ? "直播间管理员" : "直播间观众", 12,
                Color.rgb(140, 143, 153), false));
        root.addView(header);

        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(46, 47, 53));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(16);
        dividerParams.bottomMargin = dp(12);
        root.addView(divider, dividerParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        root.addView(actions);
        // Label and action string come from the same flag, so the row always offers the opposite
        // of the current state; for example, a muted user gets UNMUTE.
        actions.addView(actionButton(user.muted ? "解除禁言" : "禁言",
                user.muted ? "UNMUTE" : "MUTE", false));
        actions.addView(actionButton("踢出直播间", "KICK", false));
        // danger is true only when the action is BLACKLIST, so only that row is red and the
        // un-blacklist row stays white.
        actions.addView(actionButton(user.blacklisted ? "解除拉黑" : "拉黑用户",
                user.blacklisted ? "UNBLACKLIST" : "BLACKLIST", !user.blacklisted));
        // A host gets the admin toggle row with nothing disabled. A non-host viewing an admin gets
        // the tip and all three rows disabled. A non-host viewing a non-admin gets just the three
        // rows.
        if (hostViewer) {
            actions.addView(actionButton(user.admin ? "取消管理员" : "设为管理员",
                    user.admin ? "REVOKE_ADMIN" : "GRANT_ADMIN", false));
        } else if (user.admin) {
            TextView noAdminTip = text("管理员不能操作其他管理员", 13,
                    Color.rgb(136, 139, 148), false);
            noAdminTip.setGravity(Gravity.CENTER);
            noAdminTip.setPadding(0, dp(12), 0, dp(8));
            // Added to root after the actions column, so the tip appears under the greyed-out
            // rows.
            root.addView(noAdminTip);
            // Disabled rows do not fire their click listeners, so no action can reach the listener
            // in this branch.
            setActionsEnabled(actions, false);
        }
        setContentView(root);
        // Touching outside cancels without calling the listener; only row clicks report an action.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        if (activity.isFinishing()) return;
        super.show();
        // Styling is applied once the dialog has been shown; a null window leaves the default
        // layout.
        Window window = getWindow();
        if (window == null) return;
        // A transparent window background lets the sheet's own top-rounded drawable show its
        // corners.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The 0.45 dim level takes effect only together with FLAG_DIM_BEHIND, which is set next.
        params.dimAmount = 0.45f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);
        AppUtil.removeBottomSafeArea(window, Color.rgb(20, 21, 25));
    }

    /**
     * Builds one full-width row, 48dp high with 8dp below it; danger switches the text to red.
     */
    private TextView actionButton(String title, String action, boolean danger) {
        TextView button = text(title, 15, danger ? Color.rgb(245, 92, 105) : Color.WHITE,
                false);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setBackground(rounded(Color.rgb(31, 32, 38), 7));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.bottomMargin = dp(8);
        button.setLayoutParams(params);
        button.setOnClickListener(view -> {
            // The listener is optional; with none set, a click still closes the dialog.
            if (listener != null) listener.onAction(action, user);
            dismiss();
        });
        return button;
    }

    /**
     * Applies to every child of actions, at 35% opacity when disabled; the tip lives in root, so
     * it stays fully opaque.
     */
    private void setActionsEnabled(LinearLayout actions, boolean enabled) {
        for (int index = 0; index < actions.getChildCount(); index++) {
            View child = actions.getChildAt(index);
            child.setEnabled(enabled);
            child.setAlpha(enabled ? 1f : 0.35f);
        }
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color);
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable topRounded(int color, int radiusDp) {
        GradientDrawable drawable = rounded(color, radiusDp);
        float radius = dp(radiusDp);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. This
        // replaces the uniform radius set by rounded() and leaves the bottom corners square.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    /**
     * Converts dp to pixels and rounds to the nearest int; for example, 18dp at density 2.75 is
     * 49.5, which rounds to 50.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

/*
 * Shows a bottom sheet that lists audience members, each with avatar, name, admin badge and status
 * label, and reports the tapped user through OnUserSelectedListener. The constructor builds the
 * sheet around a RecyclerView bound to AudienceAdapter, and the list starts empty. replaceUsers
 * overwrites the users list that the adapter reads on every bind, then redraws all rows, so it can
 * be called before or after show. show() pins the window to the bottom at full width with a dim,
 * and then passes the window to AppUtil.removeBottomSafeArea with the sheet's background color.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LiveModerationUser;

import java.util.ArrayList;
import java.util.List;

final class ModerationAudienceDialog extends Dialog {
    /**
     * Receives the same LiveModerationUser object that was bound to the tapped row. If the
     * listener is null, taps do nothing.
     */
    interface OnUserSelectedListener {
        void onSelected(LiveModerationUser user);
    }

    private final Activity activity;
    private final OnUserSelectedListener listener;
    /**
     * This is the adapter's only data source. Only replaceUsers changes it, and it holds
     * references to the caller's user objects, not copies of them.
     */
    private final List<LiveModerationUser> users = new ArrayList<>();
    private final AudienceAdapter adapter = new AudienceAdapter();

    ModerationAudienceDialog(Activity activity, OnUserSelectedListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(10));
        // Only the top corners are rounded, so the sheet sits flush against the bottom of the
        // screen.
        root.setBackground(topRounded(Color.rgb(20, 21, 25), 18));
        // A small grey bar at the top that is only visual; this code attaches no drag handling to
        // it.
        View handle = new View(activity);
        handle.setBackground(rounded(Color.rgb(88, 90, 98), 2));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(14);
        root.addView(handle, handleLp);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("在线观众", 18, Color.WHITE, true);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1));
        root.addView(header);

        TextView hint = text("点击用户进行禁言、踢出或权限管理", 12, Color.rgb(132, 135, 145), false);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(3);
        hintLp.bottomMargin = dp(10);
        root.addView(hint, hintLp);

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The list height is fixed at the smaller of 390dp and 52% of the screen height, instead
        // of wrapping its content. For example, a 1920px screen at density 3 gives min(1170px,
        // 998px) = 998px.
        int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.52f);
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(390), maxHeight)));
        setContentView(root);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Copies the new items into the shared list, so later changes to the caller's list do not show
     * until this is called again. Passing null clears the sheet. notifyDataSetChanged rebinds
     * every visible row.
     */
    void replaceUsers(List<LiveModerationUser> newUsers) {
        users.clear();
        if (newUsers != null) {
            users.addAll(newUsers);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Bottom gravity combined with the MATCH_PARENT width below makes the dialog behave as
            // a full-width bottom sheet.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.4f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(lp);
            // Runs after setAttributes and passes the same color as the root background, so the
            // bottom area matches the sheet.
            AppUtil.removeBottomSafeArea(window, Color.rgb(20, 21, 25));
        }
    }

    private class AudienceAdapter extends RecyclerView.Adapter<UserHolder> {
        @NonNull
        @Override
        public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Builds each row in code at a fixed 62dp height. The "管理" label has no click handler
            // of its own; a tap anywhere on the row is handled in onBindViewHolder. The child
            // views are passed to UserHolder so binding does not need to look them up again.
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(2), dp(7), dp(2), dp(7));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));
            ImageView avatar = new ImageView(activity);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackground(rounded(Color.rgb(55, 57, 64), 20));
            row.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout textGroup = new LinearLayout(activity);
            textGroup.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textGroupLp = new LinearLayout.LayoutParams(0, dp(44), 1);
            textGroupLp.leftMargin = dp(11);
            row.addView(textGroup, textGroupLp);
            LinearLayout nameRow = new LinearLayout(activity);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text("", 15, Color.WHITE, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            nameRow.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(23)));
            ImageView admin = new ImageView(activity);
            admin.setImageResource(R.drawable.qmag_live_admin_badge);
            LinearLayout.LayoutParams adminLp = new LinearLayout.LayoutParams(dp(16), dp(16));
            adminLp.leftMargin = dp(5);
            nameRow.addView(admin, adminLp);
            textGroup.addView(nameRow);
            TextView status = text("", 12, Color.rgb(139, 142, 151), false);
            textGroup.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(19)));
            TextView manage = text("管理", 13, Color.rgb(140, 231, 255), false);
            manage.setGravity(Gravity.CENTER);
            row.addView(manage, new LinearLayout.LayoutParams(dp(46), dp(32)));
            return new UserHolder(row, avatar, name, admin, status);
        }

        @Override
        public void onBindViewHolder(@NonNull UserHolder holder, int position) {
            LiveModerationUser user = users.get(position);
            // An empty or null nickname falls back to "用户" followed by the user id. For example,
            // userId 42 shows as "用户42".
            holder.name.setText(TextUtils.isEmpty(user.nick) ? "用户" + user.userId : user.nick);
            holder.admin.setVisibility(user.admin ? View.VISIBLE : View.GONE);
            // Status precedence is blacklisted, then muted, then online, then left. For example, a
            // user who is both muted and online shows "已禁言". Only the blacklisted status is drawn
            // in red.
            String status = user.blacklisted ? "已拉黑" : user.muted ? "已禁言" : user.online ? "在线" : "已离开";
            holder.status.setText(status);
            holder.status.setTextColor(user.blacklisted ? Color.rgb(232, 98, 108) : Color.rgb(139, 142, 151));
            // The avatar is reset to the default before the optional load. Holders are recycled,
            // so without this a user with no avatar could keep the previous user's image.
            holder.avatar.setImageResource(R.drawable.avatar_1);
            if (!TextUtils.isEmpty(user.avatar)) {
                GiftImageLoader.load(holder.avatar, user.avatar);
            }
            // The click listener is set again on every bind and captures this position's user, so
            // a recycled row reports the user it currently shows.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelected(user);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * Keeps direct references to the views created in onCreateViewHolder so each bind can update
     * them.
     */
    private static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final ImageView admin;
        final TextView status;

        UserHolder(@NonNull View itemView, ImageView avatar, TextView name, ImageView admin, TextView status) {
            super(itemView);
            this.avatar = avatar;
            this.name = name;
            this.admin = admin;
            this.status = status;
        }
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

    private GradientDrawable topRounded(int color, int radiusDp) {
        GradientDrawable drawable = rounded(color, radiusDp);
        float radius = dp(radiusDp);
        // The corner radii array holds x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. The first four values round the top corners, and the zeros keep the bottom
        // square. This replaces the uniform radius set by rounded.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    private int dp(float value) {
        // Multiplies by the display density and rounds. For example, 16dp at density 1.5 is
        // exactly 24px, and 390dp at density 3 is 1170px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

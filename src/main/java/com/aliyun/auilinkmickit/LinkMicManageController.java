/*
 * Keeps one BottomSheetDialog whose vertical list is cleared and rebuilt from the latest
 * MeetingInfo snapshot, with the guest list taken from the render component. Every button only
 * forwards to that component. Anchor invitations are left out of both the badge count and the
 * application list, so the badge matches the rows the sheet shows.
 */
package com.aliyun.auilinkmickit;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.auiappserver.model.LinkMicApplicationModel;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The anchor's link-mic sheet: opens or closes audience link-mic, answers applications, and mutes,
 * kicks or puts a guest in the main view. Each snapshot refreshes it and the pending-application
 * badge ("UpdateManageCounter").
 */
class LinkMicManageController {

    private final Context context;
    private final LiveLinkMicRenderComponent render;
    private final BottomSheetDialog dialog;
    private final LinearLayout content;
    /**
     * Null until the first applySnapshot; until then rebuild treats link-mic as closed.
     */
    private MeetingInfo snapshot;

    LinkMicManageController(Context context, LiveLinkMicRenderComponent render) {
        this.context = context;
        this.render = render;
        dialog = new BottomSheetDialog(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AppUtil.dp(16), AppUtil.dp(16), AppUtil.dp(16), AppUtil.dp(24));
        content.setBackgroundColor(Color.rgb(32, 33, 39));
        // The ScrollView keeps long application and guest lists reachable inside the sheet.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        dialog.setContentView(scroll);
    }

    void show() {
        rebuild();
        dialog.show();
        AppUtil.removeBottomSafeArea(dialog.getWindow(), Color.rgb(32, 33, 39));
    }

    void applySnapshot(MeetingInfo info) {
        snapshot = info;
        int pending = 0;
        if (info != null && info.applications != null) {
            for (LinkMicApplicationModel application : info.applications) {
                // For example, applications [viewer applied, anchor invitation, null] give a badge
                // of 1.
                if (application != null && !LinkMicApplicationModel.SOURCE_ANCHOR_INVITATION.equals(application.source)) {
                    pending++;
                }
            }
        }
        // The badge updates on every snapshot, but the list is rebuilt only while the sheet is
        // showing. show rebuilds the list before opening, so a sheet that was closed never opens
        // with stale rows.
        render.postManageCounter(pending);
        if (dialog.isShowing()) {
            rebuild();
        }
    }

    private void rebuild() {
        content.removeAllViews();
        // Captured once per rebuild, so the toggle asks for the opposite of the state it was drawn
        // from.
        boolean enabled = snapshot != null && snapshot.enabled;
        content.addView(text("连线管理", 18, Color.WHITE));
        content.addView(button(enabled ? "关闭观众连线" : "开启观众连线", v -> render.setSessionOpen(!enabled)));
        // When link-mic is closed, the sheet shows only the title and the open button. Past this
        // point snapshot is non-null, because enabled requires it.
        if (!enabled) {
            return;
        }
        content.addView(button("邀请观众连线", v -> render.showInviteList()));
        content.addView(text("连线申请", 14, Color.rgb(169, 171, 180)));
        if (snapshot.applications != null) {
            for (LinkMicApplicationModel application : snapshot.applications) {
                if (application == null || LinkMicApplicationModel.SOURCE_ANCHOR_INVITATION.equals(application.source)) {
                    continue;
                }
                LinearLayout row = row(name(application.userNick, application.userId));
                // Each lambda captures its own row's application object, not an index, so a tap
                // acts on the entry it was drawn for.
                row.addView(button("同意", v -> render.approveApplication(application, true)));
                row.addView(button("拒绝", v -> render.approveApplication(application, false)));
                content.addView(row);
            }
        }
        content.addView(text("连线中", 14, Color.rgb(169, 171, 180)));
        // An empty guest list leaves just the 连线中 header.
        for (LinkMicItemModel guest : render.getGuests()) {
            LinearLayout row = row(name(guest.userNick, guest.userId));
            // 静音 and 关摄像头 call the same muteMember, passing true and false respectively.
            row.addView(button("静音", v -> render.muteMember(guest, true)));
            row.addView(button("关摄像头", v -> render.muteMember(guest, false)));
            row.addView(button("设为主画面", v -> render.setMainUser(guest.userId)));
            row.addView(button("断开", v -> render.kick(guest)));
            content.addView(row);
        }
    }

    /**
     * Returns the nick when it is non-empty, otherwise the user id.
     */
    private static String name(String nick, String userId) {
        return TextUtils.isEmpty(nick) ? userId : nick;
    }

    private LinearLayout row(String name) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(name, 14, Color.WHITE);
        // Zero width with weight 1 gives the name all the space the buttons leave, which pushes
        // the buttons to the row's end.
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private TextView button(String value, View.OnClickListener listener) {
        TextView button = text(value, 13, Color.rgb(255, 77, 106));
        button.setPadding(AppUtil.dp(8), AppUtil.dp(8), AppUtil.dp(8), AppUtil.dp(8));
        button.setOnClickListener(listener);
        return button;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setPadding(0, AppUtil.dp(6), 0, AppUtil.dp(6));
        return text;
    }
}

/*
 * Runs the anchor's bottom-sheet dialog for inviting online audience members to link mic or
 * approving their applications. While the dialog shows, fetchAudience polls the server every three
 * seconds through a main-looper handler, filters the result and hands it to the adapter, and
 * fetchInFlight keeps at most one request outstanding. applySnapshot supplies the latest meeting
 * info, which stateFor combines with pendingUserIds to choose each row's label and button. A click
 * marks the user pending and calls the Callback; the user stays pending until operationFinished
 * runs or a snapshot shows them as a member or invitee. After destroy, show does nothing.
 */
package com.aliyun.auilinkmickit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.BottomSheetDialogUtil;
import com.aliyun.aliinteraction.uikit.uibase.view.NetworkImageView;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LinkMicApplicationModel;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LiveBusinessRequest;
import com.aliyun.auiappserver.model.LiveModerationUser;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LinkMicInviteAudienceController {

    interface Callback {
        String getLiveId();

        String getAnchorUserId();

        void onInviteUser(LiveModerationUser user);

        void onApproveApplication(LinkMicApplicationModel application);
    }

    /**
     * Counts guests other than the anchor; with a value of one, any single non-anchor member fills
     * the stage, which blocks show and turns invite rows into the full state.
     */
    private static final int MAX_GUESTS = 1;
    private static final long REFRESH_INTERVAL_MS = 3000L;

    private final Context context;
    private final Callback callback;
    private final BottomSheetDialog dialog;
    private final RecyclerView recyclerView;
    private final TextView emptyView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudienceAdapter adapter;
    /**
     * Users whose invite or approval was clicked but not yet resolved; stateFor gives them a
     * disabled processing row, so the button cannot fire twice.
     */
    private final Set<String> pendingUserIds = new HashSet<>();
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchAudience();
        }
    };
    private MeetingInfo meetingInfo;
    private boolean fetchInFlight;
    private boolean destroyed;

    LinkMicInviteAudienceController(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        dialog = BottomSheetDialogUtil.create(context, R.layout.ilr_layout_linkmic_invite_audience);
        recyclerView = dialog.findViewById(R.id.link_mic_invite_list);
        emptyView = dialog.findViewById(R.id.link_mic_invite_empty);
        adapter = new AudienceAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        dialog.findViewById(R.id.link_mic_invite_close).setOnClickListener(view -> dialog.dismiss());
        // Dismissing by any path stops polling and clears the in-flight flag, so a later show can
        // fetch at once.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacks(refreshRunnable);
            fetchInFlight = false;
        });
    }

    void show(MeetingInfo meetingInfo) {
        // A full stage keeps the dialog closed; for example, the anchor plus one guest gives a
        // count of 1, which reaches MAX_GUESTS.
        if (destroyed || guestCount(meetingInfo) >= MAX_GUESTS) return;
        this.meetingInfo = meetingInfo;
        emptyView.setText("正在加载在线观众...");
        emptyView.setVisibility(View.VISIBLE);
        // Insets and sizing are configured only when the dialog goes from hidden to shown; a show
        // while it is already visible just refetches.
        if (!dialog.isShowing()) {
            dialog.show();
            configureBottomSheet();
        }
        fetchAudience();
    }

    void applySnapshot(MeetingInfo meetingInfo) {
        this.meetingInfo = meetingInfo;
        // A missing or disabled meeting, or a full stage, closes the dialog; if the dialog is
        // already hidden, pending users are still reconciled against the snapshot.
        if (meetingInfo == null || !meetingInfo.enabled || guestCount(meetingInfo) >= MAX_GUESTS) {
            if (!dialog.isShowing()) {
                clearResolvedOperations();
                adapter.notifyDataSetChanged();
                return;
            }
            dialog.dismiss();
            return;
        }
        // Drops pending users that the snapshot now shows as members or as invited, then rebinds
        // so every row reflects the new meeting info.
        clearResolvedOperations();
        adapter.notifyDataSetChanged();
    }

    void operationFinished(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            pendingUserIds.remove(userId);
            adapter.notifyDataSetChanged();
        }
    }

    void dismiss() {
        handler.removeCallbacks(refreshRunnable);
        if (dialog.isShowing()) dialog.dismiss();
    }

    void destroy() {
        destroyed = true;
        dismiss();
        // Marking the controller destroyed first makes later fetches and shows return early, and
        // scheduleRefresh posts nothing more.
        adapter.replace(new ArrayList<>());
        pendingUserIds.clear();
    }

    private void configureBottomSheet() {
        Window window = dialog.getWindow();
        AppUtil.removeBottomSafeArea(window, Color.rgb(0x1D, 0x1E, 0x23));
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setFitsSystemWindows(false);
            // Consuming all insets on the decor view keeps system bars from adding padding to the
            // dialog window.
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> WindowInsetsCompat.CONSUMED);
            ViewCompat.requestApplyInsets(decorView);
        }
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) return;
        final int paddingLeft = sheet.getPaddingLeft();
        final int paddingTop = sheet.getPaddingTop();
        final int paddingRight = sheet.getPaddingRight();
        sheet.setFitsSystemWindows(false);
        // Keeps the sheet's original left, top and right padding but forces the bottom padding to
        // zero each time insets are applied.
        ViewCompat.setOnApplyWindowInsetsListener(sheet, (v, insets) -> {
            v.setPadding(paddingLeft, paddingTop, paddingRight, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        sheet.setPadding(paddingLeft, paddingTop, paddingRight, 0);
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        // Height is 74% of the screen, clamped between dp(460) and dp(620); for example, a screen
        // 800 dp tall gives 592 dp, which is inside the range.
        params.height = Math.min(AppUtil.dp(620), Math.max(AppUtil.dp(460), Math.round(AppUtil.getScreenHeight() * 0.74f)));
        sheet.setLayoutParams(params);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        // A peek equal to the full height, together with skipCollapsed, opens the sheet fully
        // expanded with no half state.
        behavior.setPeekHeight(params.height);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void fetchAudience() {
        // Clearing any queued tick first keeps only one refresh timer pending.
        handler.removeCallbacks(refreshRunnable);
        // When the dialog is hidden, the controller is destroyed or a request is in flight, this
        // only reschedules, and scheduleRefresh posts nothing unless the dialog is showing and not
        // destroyed.
        if (destroyed || !dialog.isShowing() || fetchInFlight) {
            scheduleRefresh();
            return;
        }
        fetchInFlight = true;
        LiveBusinessRequest request = new LiveBusinessRequest();
        request.id = callback.getLiveId();
        AppServerApi.instance().fetchModerationAudience(request).invoke(new InteractionCallback<List<LiveModerationUser>>() {
            @Override
            public void onSuccess(List<LiveModerationUser> users) {
                // Posting through recyclerView applies results on the UI thread, whatever thread
                // the callback arrives on.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchInFlight = false;
                        List<LiveModerationUser> visibleUsers = new ArrayList<>();
                        if (users != null) {
                            for (LiveModerationUser user : users) {
                                // Keeps only online users on a supported client type who have a
                                // user id, and excludes the anchor.
                                if (user != null
                                        && user.online
                                        && supportsLinkMic(user.clientType)
                                        && !TextUtils.isEmpty(user.userId)
                                        && !TextUtils.equals(callback.getAnchorUserId(), user.userId)) {
                                    visibleUsers.add(user);
                                }
                            }
                        }
                        adapter.replace(visibleUsers);
                        emptyView.setText("暂无可邀请的在线观众");
                        emptyView.setVisibility(visibleUsers.isEmpty() ? View.VISIBLE : View.GONE);
                        scheduleRefresh();
                    }
                });
            }

            @Override
            public void onError(InteractionError error) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchInFlight = false;
                        // On failure the current list is kept, and the retry message appears only
                        // when the list is empty.
                        if (adapter.getItemCount() == 0) {
                            emptyView.setText("在线观众加载失败，正在重试...");
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        scheduleRefresh();
                    }
                });
            }
        });
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        if (!destroyed && dialog.isShowing()) handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    /**
     * Case-insensitive match against the only two client types that are listed as invitable.
     */
    private boolean supportsLinkMic(String clientType) {
        return "android-app".equalsIgnoreCase(clientType) || "h5".equalsIgnoreCase(clientType);
    }

    /**
     * Counts non-null members whose user id differs from the anchor's; a null info or member list
     * counts as 0.
     */
    private int guestCount(MeetingInfo info) {
        if (info == null || info.members == null) return 0;
        int count = 0;
        for (LinkMicItemModel item : info.members) {
            if (item != null && !TextUtils.equals(callback.getAnchorUserId(), item.userId)) count++;
        }
        return count;
    }

    private LinkMicItemModel findMember(String userId) {
        if (meetingInfo == null || meetingInfo.members == null) return null;
        for (LinkMicItemModel item : meetingInfo.members) {
            if (item != null && TextUtils.equals(userId, item.userId)) return item;
        }
        return null;
    }

    /**
     * Matches both user id and source, treating an empty source as an audience application, so a
     * blank-source entry is found when looking up SOURCE_AUDIENCE_APPLICATION.
     */
    private LinkMicApplicationModel findApplication(String userId, String source) {
        if (meetingInfo == null || meetingInfo.applications == null) return null;
        for (LinkMicApplicationModel item : meetingInfo.applications) {
            // Applications without a source count as audience applications.
            if (item != null
                    && TextUtils.equals(userId, item.userId)
                    && TextUtils.equals(source, TextUtils.isEmpty(item.source) ? LinkMicApplicationModel.SOURCE_AUDIENCE_APPLICATION : item.source)) {
                return item;
            }
        }
        return null;
    }

    private void clearResolvedOperations() {
        // Resolved ids are collected first because removing from the set while iterating it would
        // throw ConcurrentModificationException.
        List<String> resolved = new ArrayList<>();
        for (String userId : pendingUserIds) {
            // Only membership or a recorded anchor invitation resolves a pending user; an audience
            // application alone does not.
            if (findMember(userId) != null || findApplication(userId, LinkMicApplicationModel.SOURCE_ANCHOR_INVITATION) != null) {
                resolved.add(userId);
            }
        }
        pendingUserIds.removeAll(resolved);
    }

    /**
     * Checks run in priority order: invalid user, pending click, existing member, audience
     * application, sent invitation, full stage, and only then a plain invite; only the application
     * and invite cases enable the button.
     */
    private AudienceState stateFor(LiveModerationUser user) {
        AudienceState state = new AudienceState();
        if (user == null || TextUtils.isEmpty(user.userId)) {
            state.label = "不可邀请";
            state.action = "不可邀请";
            return state;
        }
        if (pendingUserIds.contains(user.userId)) {
            state.label = "操作处理中";
            state.action = "处理中";
            return state;
        }
        LinkMicItemModel member = findMember(user.userId);
        if (member != null) {
            // The connecting label appears if either the member state or the network state reads
            // CONNECTING.
            if ("CONNECTING".equals(member.state) || "CONNECTING".equals(member.networkState)) {
                state.label = "正在建立连线";
                state.action = "连接中";
            } else {
                state.label = "已在当前连线中";
                state.action = "连麦中";
            }
            return state;
        }
        LinkMicApplicationModel application = findApplication(user.userId, LinkMicApplicationModel.SOURCE_AUDIENCE_APPLICATION);
        if (application != null) {
            state.label = "该观众已主动申请";
            state.action = "同意连麦";
            state.enabled = true;
            // Carrying the application means a click approves it instead of sending a new invite.
            state.application = application;
            return state;
        }
        if (findApplication(user.userId, LinkMicApplicationModel.SOURCE_ANCHOR_INVITATION) != null) {
            state.label = "邀请已发送，30秒内有效";
            state.action = "等待回应";
            return state;
        }
        if (guestCount(meetingInfo) >= MAX_GUESTS) {
            state.label = "连线席位已满";
            state.action = "已满员";
            return state;
        }
        state.label = "在线，可邀请连麦";
        state.action = "邀请";
        state.enabled = true;
        return state;
    }

    private static class AudienceState {
        String label;
        String action;
        boolean enabled;
        LinkMicApplicationModel application;
    }

    private class AudienceAdapter extends RecyclerView.Adapter<AudienceHolder> {

        private final List<LiveModerationUser> users = new ArrayList<>();

        /**
         * Copies the elements into the adapter's own list, so later changes to the source list do
         * not change the rows.
         */
        void replace(List<LiveModerationUser> source) {
            users.clear();
            if (source != null) users.addAll(source);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AudienceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ilr_item_linkmic_invite_audience, parent, false);
            return new AudienceHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AudienceHolder holder, int position) {
            LiveModerationUser user = users.get(position);
            AudienceState state = stateFor(user);
            holder.nick.setText(TextUtils.isEmpty(user.nick) ? "示例用户" : user.nick);
            holder.status.setText(state.label);
            // Resets to the default avatar before any load, so a recycled holder with an empty URL
            // does not keep the previous user's image.
            holder.avatar.setImageResource(R.drawable.ilr_linkmic_manager_default_avatar);
            if (!TextUtils.isEmpty(user.avatar)) holder.avatar.setImageUrl(user.avatar);
            holder.action.setText(state.action);
            holder.action.setEnabled(state.enabled);
            holder.action.setAlpha(state.enabled ? 1f : 0.58f);
            // Disabled rows get a null listener, so a recycled holder never keeps an earlier click
            // handler.
            holder.action.setOnClickListener(state.enabled ? view -> {
                // Marking the user pending and rebinding before the callback switches the row to
                // processing at once; operationFinished or a resolving snapshot clears it.
                pendingUserIds.add(user.userId);
                notifyDataSetChanged();
                if (state.application != null) {
                    callback.onApproveApplication(state.application);
                } else {
                    callback.onInviteUser(user);
                }
            } : null);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    private static class AudienceHolder extends RecyclerView.ViewHolder {

        final NetworkImageView avatar;
        final TextView nick;
        final TextView status;
        final TextView action;

        AudienceHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.link_mic_invite_avatar);
            nick = itemView.findViewById(R.id.link_mic_invite_nick);
            status = itemView.findViewById(R.id.link_mic_invite_status);
            action = itemView.findViewById(R.id.link_mic_invite_action);
        }
    }
}

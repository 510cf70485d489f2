/*
 * A view that stays invisible and hosts a live-room moderation component. After the user enters a
 * room that is not a playback, it polls the app server for the user's moderation state every four
 * seconds on the main thread. If the user is blacklisted or newly kicked, it shows a removal
 * dialog that cannot be cancelled and that finishes the activity. When the state allows
 * management, it loads the room audience, posts the admin ids as an event, and opens an audience
 * list or a per-user dialog where moderation actions can be run. A successful action patches the
 * local audience cache and is broadcast to the group as a moderation-type message. Receiving
 * clients treat that message only as a cue to fetch again from the server. Shared flags keep
 * requests from overlapping and stop work after the activity is destroyed.
 */
package com.aliyun.interaction.app.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alivc.auicommon.core.base.MessageModel;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveBusinessRequest;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveModerationActionRequest;
import com.aliyun.auiappserver.model.LiveModerationActionResponse;
import com.aliyun.auiappserver.model.LiveModerationState;
import com.aliyun.auiappserver.model.LiveModerationUser;
import com.aliyun.auipusher.LiveContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 直播间管理组件。
 *
 * 职责：轮询 AppServer 管理状态、展示被踢/拉黑弹窗、维护直播间观众列表及管理操作。
 */
public class LiveModerationComponent extends View implements ComponentHolder {

    /**
     * Message type tag written on outgoing moderation broadcasts and checked on incoming raw
     * messages, so both sides depend on the same value.
     */
    private static final int MODERATION_MESSAGE_TYPE = 10009;
    /**
     * Delay between state polls. Because of the stateLoading guard, a response slower than this
     * makes later ticks skip their request rather than queue up.
     */
    private static final long POLL_INTERVAL_MS = 4000L;

    private final Component component = new Component();
    /**
     * Handler on the main looper, so poll ticks and their fetches run on the UI thread.
     * onActivityDestroy clears all of its pending callbacks in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleOnMessageListener messageListener;
    /**
     * Audience cache for managers. Each fetch replaces it as a whole, and applyActionToCache
     * patches single entries in it.
     */
    private final List<LiveModerationUser> audience = new ArrayList<>();
    private ModerationAudienceDialog audienceDialog;
    private LiveModerationState currentState;
    /**
     * The kickedAt value from the last handled state. A later state with a larger value counts as
     * a new kick. Null means no kick has been recorded.
     */
    private Long lastKickAt;
    /**
     * True until the first state after entering the room is handled, so a kick that happened
     * before entry becomes the baseline and is not shown.
     */
    private boolean initialState = true;
    private boolean polling;
    private boolean destroyed;
    /**
     * This flag and audienceLoading allow only one request of each kind at a time. Calls made
     * while one is pending return at once and are dropped, not queued.
     */
    private boolean stateLoading;
    private boolean audienceLoading;
    /**
     * Makes the removal dialog and its events fire at most once per room entry. onEnterRoomSuccess
     * resets it.
     */
    private boolean removalShown;

    /**
     * Self-rescheduling poll. Each run fetches state and posts itself again after
     * POLL_INTERVAL_MS. Once polling is cleared or the component is destroyed, a run does nothing
     * and does not repost.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (polling && !destroyed) {
                component.fetchState();
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    public LiveModerationComponent(Context context) {
        this(context, null);
    }

    public LiveModerationComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveModerationComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // INVISIBLE rather than GONE, so the view is still laid out while showing nothing. It
        // exists to carry the component.
        setVisibility(INVISIBLE);
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    /**
     * Lifecycle hooks from BaseComponent (onInit, onEnterRoomSuccess, onEvent, onActivityDestroy)
     * drive all of the logic. The base class also supplies the live id, user id, activity, message
     * service and event posting.
     */
    private class Component extends BaseComponent {

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            // Accepts only raw messages of the moderation type with non-empty data. A parse
            // failure is swallowed, so a malformed broadcast is simply ignored.
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onRawMessageReceived(AUIMessageModel<String> message) {
                    if (message == null || message.type != MODERATION_MESSAGE_TYPE || TextUtils.isEmpty(message.data)) {
                        return;
                    }
                    try {
                        LiveModerationActionResponse action = JSON.parseObject(
                                message.data, LiveModerationActionResponse.class);
                        handleRemoteAction(action);
                    } catch (Exception ignored) {
                    }
                }
            };
            // Registered once per init and removed again in onActivityDestroy.
            getMessageService().addMessageListener(messageListener);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // 回放不应主动拉起管理状态轮询。
            polling = !needPlayback();
            // Resets per-room tracking, so the first state after this entry sets the kick baseline
            // and a removal can be shown again.
            initialState = true;
            removalShown = false;
            lastKickAt = null;
            // Clearing pending ticks before posting keeps a second entry from starting a second,
            // parallel poll chain.
            handler.removeCallbacks(pollTask);
            if (polling) {
                handler.post(pollTask);
            }
        }

        /**
         * Request holding the live id and current user id, shared by the state fetch and the
         * audience fetch.
         */
        private LiveBusinessRequest businessRequest() {
            LiveBusinessRequest request = new LiveBusinessRequest();
            request.id = getLiveId();
            request.userId = getUserId();
            return request;
        }

        private void fetchState() {
            if (stateLoading || destroyed) {
                return;
            }
            stateLoading = true;
            AppServerApi.instance().fetchModerationState(businessRequest())
                    .invoke(new InteractionCallback<LiveModerationState>() {
                        @Override
                        public void onSuccess(LiveModerationState moderationState) {
                            // Cleared first on both the success and error paths, so the next poll
                            // tick can send a new request.
                            stateLoading = false;
                            if (destroyed || moderationState == null) {
                                return;
                            }
                            handleState(moderationState);
                        }

                        @Override
                        public void onError(InteractionError error) {
                            stateLoading = false;
                            // Only an error whose message contains the blacklist keyword triggers
                            // removal. Other errors are ignored, and the next tick tries again.
                            if (error != null && !TextUtils.isEmpty(error.msg)
                                    && error.msg.contains("拉黑")) {
                                showRemoval("你已被主播拉黑", "无法继续观看该直播间");
                            }
                        }
                    });
        }

        private void handleState(LiveModerationState moderationState) {
            // Stored before any checks, so fetchAudience, showUserDialog and onEvent see the
            // latest canManage and owner flags.
            currentState = moderationState;
            postEvent(LiveSessionActions.MODERATION_STATE_CHANGED, moderationState);

            // Blacklisting takes priority and skips both kick detection and the audience refresh.
            if (moderationState.blacklisted) {
                showRemoval("你已被主播拉黑", "无法继续观看该直播间");
                return;
            }

            // Worked example: the first state after entry has kickedAt=1000, which becomes the
            // baseline with no dialog. A later 1000 is not greater, so nothing is shown. A later
            // 1500 is greater, so removal is shown. With a null baseline, any non-null kickedAt
            // counts as new.
            if (initialState) {
                initialState = false;
                lastKickAt = moderationState.kickedAt;
            } else if (moderationState.kickedAt != null
                    && (lastKickAt == null || moderationState.kickedAt > lastKickAt)) {
                lastKickAt = moderationState.kickedAt;
                showRemoval("你已被移出直播间", "你仍可以稍后再次进入");
                return;
            } else {
                // Also follows the server when kickedAt goes back to null or decreases, so the
                // baseline always matches the latest state.
                lastKickAt = moderationState.kickedAt;
            }

            // Managers refresh the audience on every successful poll. Non-managers clear the cache
            // and post an empty admin list.
            if (moderationState.canManage) {
                fetchAudience(false, null);
            } else {
                audience.clear();
                postEvent(LiveSessionActions.ADMIN_IDS_CHANGED, Collections.EMPTY_LIST);
            }
        }

        /**
         * openDialog shows the audience list once loading finishes. A non-empty openUserId opens
         * that user's dialog, or shows a toast if the user is not in the list. While a load is
         * pending, or when the user cannot manage, the method returns without loading or opening
         * anything.
         */
        private void fetchAudience(boolean openDialog, String openUserId) {
            if (audienceLoading || destroyed || currentState == null || !currentState.canManage) {
                return;
            }
            audienceLoading = true;
            AppServerApi.instance().fetchModerationAudience(businessRequest())
                    .invoke(new InteractionCallback<List<LiveModerationUser>>() {
                        @Override
                        public void onSuccess(List<LiveModerationUser> users) {
                            audienceLoading = false;
                            if (destroyed) {
                                return;
                            }
                            // Replaces the whole cache. A null list leaves the audience empty.
                            audience.clear();
                            if (users != null) {
                                audience.addAll(users);
                            }
                            // Posted before any dialog opens, so admin-id listeners and an open
                            // audience list already reflect the new data.
                            publishAdminIds();
                            if (openDialog) {
                                showAudienceDialog();
                            }
                            if (!TextUtils.isEmpty(openUserId)) {
                                LiveModerationUser target = findUser(openUserId);
                                if (target != null) {
                                    showUserDialog(target);
                                } else {
                                    showToast("该用户已不在直播间");
                                }
                            }
                        }

                        @Override
                        public void onError(InteractionError error) {
                            audienceLoading = false;
                            // Errors are shown to the user only for an explicit open request.
                            // Background refreshes fail without a message.
                            if (openDialog) {
                                showToast(error != null && !TextUtils.isEmpty(error.msg)
                                        ? error.msg : "观众列表加载失败");
                            }
                        }
                    });
        }

        /**
         * Collects the ids of users flagged as admin, skipping null entries and empty ids. It
         * posts them and updates the audience dialog only if that dialog is showing.
         */
        private void publishAdminIds() {
            List<String> adminUserIds = new ArrayList<>();
            for (LiveModerationUser user : audience) {
                if (user != null && user.admin && !TextUtils.isEmpty(user.userId)) {
                    adminUserIds.add(user.userId);
                }
            }
            postEvent(LiveSessionActions.ADMIN_IDS_CHANGED, adminUserIds);
            if (audienceDialog != null && audienceDialog.isShowing()) {
                audienceDialog.replaceUsers(audience);
            }
        }

        private void showAudienceDialog() {
            // No dialog is shown when the host activity is missing or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Created once and reused. onActivityDestroy dismisses it and sets it back to null.
            if (audienceDialog == null) {
                audienceDialog = new ModerationAudienceDialog(activity,
                        new ModerationAudienceDialog.OnUserSelectedListener() {
                            @Override
                            public void onSelected(LiveModerationUser user) {
                                showUserDialog(user);
                            }
                        });
            }
            audienceDialog.replaceUsers(audience);
            audienceDialog.show();
        }

        private void showUserDialog(LiveModerationUser user) {
            if (activity == null || activity.isFinishing() || user == null) {
                return;
            }
            // The third argument is the owner flag from the last state, or false if no state has
            // arrived yet.
            ModerationUserDialog dialog = new ModerationUserDialog(activity, user,
                    currentState != null && currentState.owner,
                    new ModerationUserDialog.OnActionListener() {
                        @Override
                        public void onAction(String action, LiveModerationUser target) {
                            performAction(action, target);
                        }
                    });
            dialog.show();
        }

        /**
         * Sends the chosen action for the target. On success it patches the cache, broadcasts the
         * response, and shows a toast made of actionLabel plus a success suffix.
         */
        private void performAction(String action, LiveModerationUser target) {
            LiveModerationActionRequest request = new LiveModerationActionRequest();
            request.liveId = getLiveId();
            request.userId = getUserId();
            request.targetUserId = target.userId;
            request.action = action;
            AppServerApi.instance().performModerationAction(request)
                    .invoke(new InteractionCallback<LiveModerationActionResponse>() {
                        @Override
                        public void onSuccess(LiveModerationActionResponse response) {
                            // After destruction, or when the response body is null, nothing is
                            // applied or broadcast.
                            if (destroyed || response == null) {
                                return;
                            }
                            applyActionToCache(response);
                            publishModerationMessage(response);
                            showToast(actionLabel(response.action) + "成功");
                        }

                        @Override
                        public void onError(InteractionError error) {
                            // Shows the server's error message when there is one, otherwise a
                            // generic retry prompt.
                            showToast(error != null && !TextUtils.isEmpty(error.msg)
                                    ? error.msg : "操作失败，请重试");
                        }
                    });
        }

        /**
         * Broadcasts the server's action response as JSON in a moderation-type group message, so
         * other clients in the room re-fetch. The request sets skipAudit, skipMuteCheck and
         * noStorage.
         */
        private void publishModerationMessage(LiveModerationActionResponse response) {
            SendMessageToGroupRequest request = new SendMessageToGroupRequest();
            request.groupId = getGroupId();
            request.msgType = MODERATION_MESSAGE_TYPE;
            request.msgLevel = 1;
            request.data = JSON.toJSONString(response);
            request.skipAudit = true;
            request.skipMuteCheck = true;
            request.noStorage = true;
            // Both callbacks are empty, so the result of sending is not used. Clients that miss
            // the message catch up only through their own polling.
            getMessageService().getMessageService().sendMessageToGroup(request,
                    new InteractionCallback<SendMessageToGroupResponse>() {
                        @Override
                        public void onSuccess(SendMessageToGroupResponse response) {
                        }

                        @Override
                        public void onError(InteractionError error) {
                        }
                    });
        }

        private void handleRemoteAction(LiveModerationActionResponse response) {
            // Messages for another live room, or with no body, are ignored.
            if (response == null || !TextUtils.equals(getLiveId(), response.liveId)) {
                return;
            }
            // 群消息仅作为刷新通知，实际状态以 AppServer 返回为准。
            if (TextUtils.equals(getUserId(), response.targetUserId)) {
                // If this user is the target, the state is fetched again, which may show removal.
                // Otherwise a manager refreshes the audience.
                fetchState();
            } else if (currentState != null && currentState.canManage) {
                fetchAudience(false, null);
            }
        }

        /**
         * Upserts targetState into the cache by userId. It replaces the first matching entry or
         * appends a new one, then posts admin ids again. Nothing changes if the server returned no
         * target state.
         */
        private void applyActionToCache(LiveModerationActionResponse response) {
            if (response.targetState == null) {
                return;
            }
            for (int i = 0; i < audience.size(); i++) {
                if (TextUtils.equals(audience.get(i).userId, response.targetUserId)) {
                    audience.set(i, response.targetState);
                    publishAdminIds();
                    return;
                }
            }
            audience.add(response.targetState);
            publishAdminIds();
        }

        /**
         * Linear scan that skips null entries and returns the first match, or null.
         */
        private LiveModerationUser findUser(String userId) {
            for (LiveModerationUser user : audience) {
                if (user != null && TextUtils.equals(user.userId, userId)) {
                    return user;
                }
            }
            return null;
        }

        @Override
        public void onEvent(String key, Object... values) {
            // The audience manager opens only when the last state allows management, and it always
            // loads a fresh list first.
            if (LiveSessionActions.SHOW_AUDIENCE_MANAGER.equals(key)) {
                if (currentState != null && currentState.canManage) {
                    fetchAudience(true, null);
                }
                return;
            }
            // For the sender of a selected chat message, the user dialog opens from the cache if
            // the sender is there. Otherwise the audience is loaded first and the dialog opens
            // afterwards.
            if (LiveSessionActions.MODERATION_USER_SELECTED.equals(key)
                    && values.length > 0
                    && values[0] instanceof MessageModel
                    && currentState != null
                    && currentState.canManage) {
                MessageModel message = (MessageModel) values[0];
                LiveModerationUser cached = findUser(message.userId);
                if (cached != null) {
                    showUserDialog(cached);
                } else {
                    fetchAudience(false, message.userId);
                }
            }
        }

        @Override
        public void onActivityDestroy() {
            // Setting destroyed makes pending callbacks drop their results.
            // removeCallbacksAndMessages(null) removes every queued poll tick.
            destroyed = true;
            polling = false;
            handler.removeCallbacksAndMessages(null);
            if (audienceDialog != null) {
                audienceDialog.dismiss();
                audienceDialog = null;
            }
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
                messageListener = null;
            }
        }

        /**
         * Maps action codes to the labels used in success toasts. Unknown or null codes fall back
         * to a generic label.
         */
        private String actionLabel(String action) {
            if ("MUTE".equals(action)) {
                return "禁言";
            }
            if ("UNMUTE".equals(action)) {
                return "解除禁言";
            }
            if ("KICK".equals(action)) {
                return "踢出";
            }
            if ("BLACKLIST".equals(action)) {
                return "拉黑";
            }
            if ("UNBLACKLIST".equals(action)) {
                return "解除拉黑";
            }
            if ("GRANT_ADMIN".equals(action)) {
                return "设置管理员";
            }
            if ("REVOKE_ADMIN".equals(action)) {
                return "取消管理员";
            }
            return "操作";
        }

        private void showRemoval(String title, String message) {
            // Runs only once per entry and only while the activity is alive. The flag is set
            // before the dialog is built.
            if (removalShown || activity == null || activity.isFinishing()) {
                return;
            }
            removalShown = true;
            // Stops polling, so no further state checks run behind the dialog.
            polling = false;
            handler.removeCallbacks(pollTask);
            // Posts "KickLinkMic" and FORCE_REMOVED so other components can react before the
            // dialog appears.
            postEvent("KickLinkMic");
            postEvent(LiveSessionActions.FORCE_REMOVED);

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            panel.setPadding(dp(24), dp(24), dp(24), dp(20));
            panel.setBackground(rounded(Color.rgb(27, 28, 33), 12));

            panel.addView(text(title, 19, Color.WHITE, true));

            TextView messageView = text(message, 13, Color.rgb(159, 162, 171), false);
            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            messageLp.topMargin = dp(8);
            panel.addView(messageView, messageLp);

            TextView confirm = text("我知道了", 15, Color.WHITE, true);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackground(rounded(Color.rgb(232, 62, 77), 22));
            LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(44));
            confirmLp.topMargin = dp(22);
            panel.addView(confirm, confirmLp);

            dialog.setContentView(panel);
            // Cannot be cancelled, so the only way out is the confirm button, which dismisses the
            // dialog and finishes the activity.
            dialog.setCancelable(false);
            confirm.setOnClickListener(v -> {
                dialog.dismiss();
                activity.finish();
            });
            dialog.show();

            // Window attributes are set after show(). Width is 320dp unless the screen minus 40dp
            // is narrower: on a 340dp-wide screen, min(320, 300) gives 300dp.
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent window background, so the panel's rounded corners are visible.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = Math.min(dp(320), activity.getResources().getDisplayMetrics().widthPixels - dp(40));
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.dimAmount = 0.65f;
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setAttributes(lp);
            }
        }

        /**
         * setTextSize with no unit interprets the size as sp. Bold is applied only when requested.
         */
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

        /**
         * Converts dp to pixels with rounding. At density 2.75, dp(24)=66 and
         * dp(44)=round(121.0)=121.
         */
        private int dp(float value) {
            return Math.round(value * LiveModerationComponent.this.getResources().getDisplayMetrics().density);
        }
    }
}

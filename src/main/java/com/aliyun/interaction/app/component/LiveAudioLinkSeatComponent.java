/*
 * Shows one audio co-host seat for a live room and keeps it in step on every client. The view
 * stays hidden until a guest is known. The inner component fills it from the app server's meeting
 * member list after room entry (with up to three retries), from link-mic join, leave and
 * mic-status messages, and from custom group messages that carry JSON seat events. The anchor
 * rebroadcasts the seat state to newcomers and on changes. A linked guest turns its own microphone
 * volume into throttled level events, which other clients draw as a pulse. The outer current-guest
 * fields are the shared state that the handlers and UI methods both read and write.
 */
package com.aliyun.interaction.app.component;

import android.content.Context;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.alivc.auimessage.model.lwp.SendMessageToGroupRequest;
import com.alivc.auimessage.model.lwp.SendMessageToGroupResponse;
import com.alivc.auimessage.model.message.JoinGroupMessage;
import com.alivc.auimessage.model.message.LeaveGroupMessage;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.roompaas.message.model.JoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.LeaveLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.MicStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.StopLiveModel;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.uibase.view.NetworkImageView;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.GetMeetingInfoRequest;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auiappserver.model.UpdateMeetingInfoRequest;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.config.LiveEvent;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LiveAudioLinkSeatComponent extends FrameLayout implements ComponentHolder {
    /**
     * The same type is used when sending seat messages and when filtering raw incoming messages,
     * so all clients must agree on it.
     */
    private static final int AUDIO_SEAT_MESSAGE_TYPE = 10010;
    /**
     * Volumes at or above this value, after clamping to 0..100, count as speaking. Lower volumes
     * are shown and sent as 0.
     */
    private static final int SPEAKING_THRESHOLD = 8;
    /**
     * Minimum gap between two level broadcasts while the guest keeps speaking.
     */
    private static final long LEVEL_SEND_INTERVAL_MS = 400L;
    /**
     * While speaking, a level is sent again after this long even if its bucket has not changed.
     */
    private static final long LEVEL_HEARTBEAT_MS = 800L;
    /**
     * Delays before retry attempts 1, 2 and 3 of the meeting-info fetch. The array length caps
     * retries at three after the first attempt.
     */
    private static final long[] MEETING_RETRY_DELAYS_MS = new long[] {500L, 1400L, 3000L};

    /**
     * Created at field initialization, so the constructor's click listener and getComponent share
     * this one instance.
     */
    private final Component component = new Component();
    private final NetworkImageView avatar;
    private final TextView nickname;
    private final VoicePulseView pulse;
    private final ImageView mutedBadge;
    private final ImageView disconnect;

    /**
     * Id of the seated guest, or null when the seat is empty. It decides visibility and which
     * incoming messages apply.
     */
    private String currentGuestId;
    private String currentGuestNick;
    private String currentGuestAvatar;
    /**
     * Reset to true on clear, so a guest is treated as unmuted until told otherwise.
     */
    private boolean currentMicOpened = true;

    public LiveAudioLinkSeatComponent(Context context) {
        this(context, null);
    }

    public LiveAudioLinkSeatComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveAudioLinkSeatComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.qmag_view_audio_link_seat, this);
        avatar = findViewById(R.id.audio_link_avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The outline uses the view's current size, so the avatar is clipped to a circle or oval
        // matching its bounds.
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        avatar.setClipToOutline(true);
        nickname = findViewById(R.id.audio_link_nickname);
        pulse = findViewById(R.id.audio_link_pulse);
        mutedBadge = findViewById(R.id.audio_link_muted);
        disconnect = findViewById(R.id.audio_link_disconnect);
        // Hidden until showGuest seats someone.
        setVisibility(GONE);
        // The click goes to the inner component, which checks owner status and in-flight state
        // before kicking.
        disconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                component.disconnectCurrentGuest();
            }
        });
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    /**
     * Ignores an empty id. For the same guest, an empty nick or avatar keeps the previous value.
     * For a different guest, every field is replaced. For example, a new guest with an empty nick
     * shows the fixed placeholder label instead of the old nick.
     */
    private void showGuest(String userId, String userNick, String userAvatar, boolean micOpened) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        final boolean sameGuest = TextUtils.equals(currentGuestId, userId);
        currentGuestId = userId;
        // For the same guest, keep the known nick/avatar when the update carries none
        if (!sameGuest || !TextUtils.isEmpty(userNick)) {
            currentGuestNick = userNick;
        }
        if (!sameGuest || !TextUtils.isEmpty(userAvatar)) {
            currentGuestAvatar = userAvatar;
        }
        currentMicOpened = micOpened;
        nickname.setText(TextUtils.isEmpty(currentGuestNick) ? "\u793a\u4f8b\u7528\u6237" : currentGuestNick);
        // Resets to the default avatar first, so an absent URL does not leave the previous guest's
        // picture.
        avatar.setImageResource(R.drawable.avatar_1);
        if (!TextUtils.isEmpty(currentGuestAvatar)) {
            avatar.setImageUrl(currentGuestAvatar);
        }
        updateMicState();
        // Only the owner sees the disconnect button. It is re-enabled and undimmed here because a
        // previous kick may have left it disabled at 0.45 alpha.
        disconnect.setVisibility(component.isOwner() ? VISIBLE : GONE);
        disconnect.setEnabled(true);
        disconnect.setAlpha(1f);
        // Fades and scales in only when the seat appears or the guest changes. Repeated state
        // updates for the same guest do not restart the animation.
        if (getVisibility() != VISIBLE || !sameGuest) {
            // Cancelling stops a running fade-out from clearGuest before it ends, so its hide
            // action does not fire on the reshown seat.
            animate().cancel();
            setVisibility(VISIBLE);
            setAlpha(0f);
            setScaleX(0.9f);
            setScaleY(0.9f);
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180L).start();
        }
    }

    /**
     * A muted mic forces the pulse to zero. Unmuting leaves the pulse unchanged until the next
     * level arrives.
     */
    private void updateMicState() {
        mutedBadge.setVisibility(currentMicOpened ? GONE : VISIBLE);
        if (!currentMicOpened) {
            pulse.setAudioLevel(0);
        }
    }

    /**
     * An empty id clears whoever is seated, as on stop-live. A non-matching id is ignored, so a
     * leave by someone else does not hide the current guest.
     */
    private void clearGuest(String userId) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.equals(userId, currentGuestId)) {
            return;
        }
        // Captured so the end action can tell whether the seat was refilled during the 150 ms
        // fade.
        final String clearingId = currentGuestId;
        currentGuestId = null;
        currentGuestNick = null;
        currentGuestAvatar = null;
        currentMicOpened = true;
        pulse.setAudioLevel(0);
        animate().cancel();
        animate()
                .alpha(0f)
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(150L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Stay visible if another guest took the seat meanwhile
                        if (currentGuestId == null || TextUtils.equals(clearingId, currentGuestId)) {
                            setVisibility(GONE);
                        }
                    }
                })
                .start();
    }

    /**
     * Lifecycle order: onInit registers the volume callback and message listener,
     * onEnterRoomSuccess fetches the current guest, and onActivityDestroy unregisters both and
     * stops pending retries.
     */
    private class Component extends BaseComponent {
        private LiveLinkMicPushManager pushManager;
        private SimpleOnMessageListener messageListener;
        private LiveLinkMicPushManager.Callback volumeCallback;
        /**
         * True only on a guest client between its own join and leave events. It gates local volume
         * handling.
         */
        private boolean localGuestLinked;
        /**
         * Whether the last processed local sample was at or above the threshold. It lets exactly
         * one zero-level message go out when speech stops.
         */
        private boolean localSpeaking;
        private boolean destroyed;
        private long lastLevelSentAt;
        /**
         * Starting at -1 means the first speaking sample never matches the last bucket. With
         * lastLevelSentAt at 0, that first sample is always sent.
         */
        private int lastLevelBucket = -1;

        @Override
        public void onInit(LiveContext context) {
            super.onInit(context);
            // In rooms without link mic, or in playback, the seat stays hidden and nothing is
            // registered. That leaves pushManager, volumeCallback and messageListener null, which
            // onActivityDestroy checks.
            if (!supportLinkMic() || needPlayback()) {
                LiveAudioLinkSeatComponent.this.setVisibility(GONE);
                return;
            }
            pushManager = getLiveLinkMicPushManager();
            volumeCallback = new LiveLinkMicPushManager.Callback() {
                @Override
                public void onMicrophoneVolumeUpdate(int volume) {
                    // Posted to the view's queue so handleLocalVolume reads the views and guest
                    // fields from the UI thread.
                    LiveAudioLinkSeatComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            handleLocalVolume(volume);
                        }
                    });
                }

                @Override
                public void onEvent(LiveEvent event, Map<String, Object> ext) {
                }
            };
            pushManager.setCallback(volumeCallback);
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onJoinLinkMic(AUIMessageModel<JoinLinkMicModel> msg) {
                    // The anchor's own join is skipped, so the anchor never fills the guest seat.
                    if (msg == null || msg.senderInfo == null || TextUtils.equals(getAnchorId(), msg.senderInfo.userId)) {
                        return;
                    }
                    showGuest(msg.senderInfo.userId, msg.senderInfo.userNick, msg.senderInfo.userAvatar, true);
                    if (isOwner()) {
                        publishSeatState("started", msg.senderInfo.userId, msg.senderInfo.userNick, msg.senderInfo.userAvatar, true, 0);
                    }
                }

                @Override
                public void onLeaveLinkMic(AUIMessageModel<LeaveLinkMicModel> msg) {
                    if (msg == null || msg.senderInfo == null) {
                        return;
                    }
                    // The ended event is published before clearGuest because clearGuest nulls the
                    // nick, avatar and mic fields the message copies.
                    if (isOwner() && TextUtils.equals(currentGuestId, msg.senderInfo.userId)) {
                        publishSeatState("ended", currentGuestId, currentGuestNick, currentGuestAvatar, currentMicOpened, 0);
                    }
                    clearGuest(msg.senderInfo.userId);
                }

                @Override
                public void onJoinGroup(AUIMessageModel<JoinGroupMessage> msg) {
                    if (!isOwner() || TextUtils.isEmpty(currentGuestId)) {
                        return;
                    }
                    // Tell newcomers who is currently on the seat
                    LiveAudioLinkSeatComponent.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            publishCurrentSeat("started");
                        }
                    }, 160L);
                }

                @Override
                public void onLeaveGroup(AUIMessageModel<LeaveGroupMessage> msg) {
                    if (msg == null || msg.senderInfo == null) {
                        return;
                    }
                    // Leaving the group is treated like leaving the seat, with the same ended
                    // broadcast and clear.
                    if (isOwner() && TextUtils.equals(currentGuestId, msg.senderInfo.userId)) {
                        publishSeatState("ended", currentGuestId, currentGuestNick, currentGuestAvatar, currentMicOpened, 0);
                    }
                    clearGuest(msg.senderInfo.userId);
                }

                @Override
                public void onMicStatusUpdate(AUIMessageModel<MicStatusUpdateModel> msg) {
                    // Only mic status from the seated guest applies.
                    if (msg == null || msg.senderInfo == null || msg.data == null || !TextUtils.equals(currentGuestId, msg.senderInfo.userId)) {
                        return;
                    }
                    currentMicOpened = msg.data.micOpened;
                    updateMicState();
                    if (isOwner()) {
                        publishCurrentSeat("state");
                    }
                }

                @Override
                public void onStopLive(AUIMessageModel<StopLiveModel> msg) {
                    // A null id clears the seat unconditionally.
                    clearGuest(null);
                }

                @Override
                public void onRawMessageReceived(AUIMessageModel<String> msg) {
                    // Every raw message goes to the seat parser, which drops anything not of the
                    // seat message type.
                    handleSeatMessage(msg);
                }
            };
            getMessageService().addMessageListener(messageListener);
        }

        @Override
        public void onEnterRoomSuccess(LiveModel model) {
            // The seat that onInit hid stays hidden: no guest is fetched for it.
            if (supportLinkMic() && !needPlayback()) {
                // Same guard as onInit, so a hidden seat never starts fetching.
                fetchCurrentGuest(0);
            }
        }

        /**
         * Attempt 0 is the first call. The first non-anchor member is shown. An empty list, a null
         * result or an error schedules the next attempt. For example, if every call fails, retries
         * run after 500, 1400 and 3000 ms, and then attempt 4 exceeds the array length and stops.
         */
        private void fetchCurrentGuest(final int attempt) {
            GetMeetingInfoRequest request = new GetMeetingInfoRequest();
            request.id = getLiveId();
            AppServerApi.instance().getMeetingInfo(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    if (info != null && info.members != null) {
                        for (LinkMicItemModel item : info.members) {
                            if (item == null || TextUtils.equals(getAnchorId(), item.userId)) {
                                continue;
                            }
                            showGuest(item.userId, item.userNick, item.userAvatar, item.micOpened);
                            // Only one seat exists, so later members in the list are ignored.
                            return;
                        }
                        scheduleMeetingRetry(attempt + 1);
                        return;
                    }
                    scheduleMeetingRetry(attempt + 1);
                }

                @Override
                public void onError(InteractionError error) {
                    scheduleMeetingRetry(attempt + 1);
                }
            });
        }

        private void scheduleMeetingRetry(final int attempt) {
            // Stops when the component is destroyed or a message has already seated someone.
            if (destroyed || !TextUtils.isEmpty(currentGuestId)) {
                return;
            }
            if (attempt <= 0 || attempt > MEETING_RETRY_DELAYS_MS.length) {
                return;
            }
            LiveAudioLinkSeatComponent.this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because either condition can change during the delay.
                    if (!destroyed && TextUtils.isEmpty(currentGuestId)) {
                        fetchCurrentGuest(attempt);
                    }
                }
            }, MEETING_RETRY_DELAYS_MS[attempt - 1]);
        }

        /**
         * Handles JSON seat events. ended clears the seat, started and state show the guest, and
         * level moves the pulse. Messages for another live id or from an unauthorized sender are
         * dropped, and parse errors are swallowed.
         */
        private void handleSeatMessage(AUIMessageModel<String> msg) {
            if (msg == null || msg.type != AUDIO_SEAT_MESSAGE_TYPE || TextUtils.isEmpty(msg.data)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(msg.data);
                if (!TextUtils.equals(getLiveId(), json.optString("live_id"))) {
                    return;
                }
                String userId = json.optString("user_id");
                if (!isSeatMessageSender(msg, userId)) {
                    return;
                }
                String event = json.optString("event");
                if ("ended".equals(event)) {
                    clearGuest(userId);
                    return;
                }
                if ("started".equals(event) || "state".equals(event)) {
                    // mic_opened defaults to true when absent. Empty nick or avatar strings keep
                    // known values for the same guest.
                    showGuest(userId, json.optString("user_nick"), json.optString("user_avatar"), json.optBoolean("mic_opened", true));
                    return;
                }
                // Levels from anyone but the seated guest, or sent while muted, are dropped.
                if ("level".equals(event) && TextUtils.equals(currentGuestId, userId) && currentMicOpened) {
                    pulse.setAudioLevel(json.optInt("level", 0));
                }
            } catch (Exception ignored) {
            }
        }

        // Seat messages come from the anchor or from the guest they describe
        private boolean isSeatMessageSender(AUIMessageModel<String> msg, String userId) {
            // A message with no sender id is rejected.
            if (msg.senderInfo == null || TextUtils.isEmpty(msg.senderInfo.userId)) {
                return false;
            }
            String senderId = msg.senderInfo.userId;
            // The anchor may describe any user. A guest may describe only itself.
            return TextUtils.equals(getAnchorId(), senderId) || TextUtils.equals(userId, senderId);
        }

        // Guest side: shows the local mic level and throttles level broadcasts to the room
        private void handleLocalVolume(int volume) {
            // Runs only on a linked, non-owner client whose own id is seated and whose mic is
            // open.
            if (isOwner() || !localGuestLinked || !TextUtils.equals(currentGuestId, getUserId()) || !currentMicOpened) {
                return;
            }
            int normalized = Math.max(0, Math.min(100, volume));
            boolean speaking = normalized >= SPEAKING_THRESHOLD;
            pulse.setAudioLevel(speaking ? normalized : 0);
            long now = System.currentTimeMillis();
            // Buckets coarsen the level for change detection. For example, 47 gives 1 + 47/20 = 3,
            // 8 gives 1, and 100 gives 6, clamped to 5. Silence is 0.
            int bucket = speaking ? Math.max(1, Math.min(5, 1 + normalized / 20)) : 0;
            if (!speaking) {
                // When speech stops, one zero-level message lets remote pulses drop. It sets the
                // bucket and time so the next send is throttled from here.
                if (localSpeaking) {
                    publishSeatEvent("level", getUserId(), 0);
                    lastLevelSentAt = now;
                    lastLevelBucket = 0;
                }
                localSpeaking = false;
                return;
            }
            // Within 400 ms of the last send, the sample is only shown locally.
            if (now - lastLevelSentAt < LEVEL_SEND_INTERVAL_MS) {
                localSpeaking = true;
                return;
            }
            // Example: after a send in bucket 3 at t=0, a bucket-3 sample at t=450 is not sent, a
            // bucket-4 sample at t=450 is sent, and a bucket-3 sample still at t=800 is sent as a
            // heartbeat.
            if (bucket != lastLevelBucket || now - lastLevelSentAt >= LEVEL_HEARTBEAT_MS) {
                publishSeatEvent("level", getUserId(), normalized);
                lastLevelSentAt = now;
                lastLevelBucket = bucket;
            }
            localSpeaking = true;
        }

        private void publishSeatEvent(String event, String userId, int level) {
            // Copies the seated guest's nick, avatar and mic state into the message.
            publishSeatState(event, userId, currentGuestNick, currentGuestAvatar, currentMicOpened, level);
        }

        private void publishCurrentSeat(String event) {
            if (TextUtils.isEmpty(currentGuestId)) {
                return;
            }
            publishSeatState(event, currentGuestId, currentGuestNick, currentGuestAvatar, currentMicOpened, 0);
        }

        /**
         * Builds the JSON keys that handleSeatMessage reads. A null nick or avatar becomes an
         * empty string. Level events use msgLevel 0 and all others use 1. Send results and JSON
         * errors are ignored.
         */
        private void publishSeatState(String event, String userId, String nick, String avatar, boolean micOpened, int level) {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("live_id", getLiveId());
                json.put("user_id", userId);
                json.put("user_nick", nick == null ? "" : nick);
                json.put("user_avatar", avatar == null ? "" : avatar);
                json.put("mic_opened", micOpened);
                json.put("event", event);
                json.put("level", level);
                // handleSeatMessage does not read sent_at.
                json.put("sent_at", System.currentTimeMillis());
                SendMessageToGroupRequest request = new SendMessageToGroupRequest();
                request.groupId = getGroupId();
                request.msgType = AUDIO_SEAT_MESSAGE_TYPE;
                request.msgLevel = "level".equals(event) ? 0 : 1;
                request.data = json.toString();
                request.skipAudit = true;
                request.skipMuteCheck = true;
                request.noStorage = true;
                getMessageService().getMessageService().sendMessageToGroup(request, new InteractionCallback<SendMessageToGroupResponse>() {
                    @Override
                    public void onSuccess(SendMessageToGroupResponse response) {
                    }

                    @Override
                    public void onError(InteractionError error) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        /**
         * Owner-only. The disabled button acts as an in-flight guard, so a double tap sends one
         * kick.
         */
        private void disconnectCurrentGuest() {
            if (!isOwner() || TextUtils.isEmpty(currentGuestId) || !disconnect.isEnabled()) {
                return;
            }
            final String targetUserId = currentGuestId;
            disconnect.setEnabled(false);
            disconnect.setAlpha(0.45f);
            getMessageService().kickUserFromLinkMic(targetUserId, new InteractionCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // Order on success: notify other components, broadcast ended while the fields
                    // still hold the guest's details, update the server member list, then clear
                    // locally.
                    postEvent("KickLinkMic", targetUserId);
                    publishSeatEvent("ended", targetUserId, 0);
                    removeGuestFromMeeting(targetUserId);
                    clearGuest(targetUserId);
                    showToast("\u5df2\u65ad\u5f00\u8bed\u97f3\u8fde\u9ea6");
                }

                @Override
                public void onError(InteractionError error) {
                    // Failure restores the button so the owner can retry.
                    disconnect.setEnabled(true);
                    disconnect.setAlpha(1f);
                    showToast(error == null ? "\u65ad\u5f00\u8fde\u9ea6\u5931\u8d25" : error.msg);
                }
            });
        }

        /**
         * Read-modify-write of the server member list without the target. If the read fails
         * nothing is written, and the update's result is not observed.
         */
        private void removeGuestFromMeeting(final String targetUserId) {
            GetMeetingInfoRequest request = new GetMeetingInfoRequest();
            request.id = getLiveId();
            AppServerApi.instance().getMeetingInfo(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    List<LinkMicItemModel> members = new ArrayList<>();
                    if (info != null && info.members != null) {
                        for (LinkMicItemModel item : info.members) {
                            if (item != null && !TextUtils.equals(targetUserId, item.userId)) {
                                members.add(item);
                            }
                        }
                    }
                    UpdateMeetingInfoRequest updateMeetingInfoRequest = new UpdateMeetingInfoRequest();
                    updateMeetingInfoRequest.id = getLiveId();
                    updateMeetingInfoRequest.members = members;
                    AppServerApi.instance().updateMeetingInfo(updateMeetingInfoRequest).invoke(null);
                }

                @Override
                public void onError(InteractionError error) {
                }
            });
        }

        /**
         * Guest-side events on a non-owner client. On join, the local user is seated from the live
         * context and announced. On leave or kick, ended is announced first, while the fields
         * still hold the local guest, then the flags reset and the seat clears.
         */
        @Override
        public void onEvent(String cmd, Object... values) {
            if ("JoinLinMic".equals(cmd) && !isOwner()) {
                localGuestLinked = true;
                showGuest(getUserId(), liveContext.getNick(), liveContext.getAvatar(), true);
                // Must follow showGuest, because publishCurrentSeat reads the fields that
                // showGuest sets.
                publishCurrentSeat("started");
            } else if (("LeaveLinkMic".equals(cmd) || "KickLinkMic".equals(cmd)) && !isOwner()) {
                publishCurrentSeat("ended");
                localGuestLinked = false;
                localSpeaking = false;
                clearGuest(getUserId());
            }
        }

        @Override
        public void onActivityDestroy() {
            super.onActivityDestroy();
            // Set before unregistering so any retry already posted sees it and does not fetch.
            destroyed = true;
            if (pushManager != null && volumeCallback != null) {
                pushManager.removeCallback(volumeCallback);
            }
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
            }
            pulse.release();
        }
    }
}

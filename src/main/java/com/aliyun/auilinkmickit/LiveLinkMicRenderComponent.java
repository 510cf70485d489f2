/*
 * Runs audience link-mic for a live room: it applies server meeting snapshots, draws the anchor
 * and one guest side by side on a stage, binds the local preview and remote pulls to views, and
 * drives the local guest's publish, confirm, heartbeat and departure calls. Snapshots arrive from
 * a timed poll, from refetches that room messages trigger, and from the reply to each write, and
 * all of them pass through applyMeetingInfo on the main thread. That method drops older revisions,
 * rebuilds or refreshes the seats, aligns the local guest's state machine and reschedules the mix
 * and the next poll. The inner Component takes room lifecycle and UI events, and the anchor's
 * sheets reach it through package-private methods. Per-user maps keyed by userId hold pull URLs,
 * bind tasks, frame versions and retry counts, and version counters let delayed runnables see that
 * they are stale.
 */
package com.aliyun.auilinkmickit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.alivc.auicommon.common.base.log.Logger;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.AUIMessageModel;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.roompaas.message.AUIMessageService;
import com.aliyun.aliinteraction.roompaas.message.listener.SimpleOnMessageListener;
import com.aliyun.aliinteraction.roompaas.message.model.ApplyJoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.CameraStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.CancelApplyJoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.CommandUpdateCameraModel;
import com.aliyun.aliinteraction.roompaas.message.model.CommandUpdateMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.HandleApplyJoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.JoinLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.KickUserFromLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.LeaveLinkMicModel;
import com.aliyun.aliinteraction.roompaas.message.model.LinkMicNetworkStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.LinkMicSessionUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.LinkMicSpeakingUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.MicStatusUpdateModel;
import com.aliyun.aliinteraction.roompaas.message.model.StopLiveModel;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.ExStatusBarUtils;
import com.aliyun.aliinteraction.uikit.uibase.view.NetworkImageView;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.GetMeetingInfoRequest;
import com.aliyun.auiappserver.model.LinkMicApplicationModel;
import com.aliyun.auiappserver.model.LinkMicApplyRequest;
import com.aliyun.auiappserver.model.LinkMicHandleRequest;
import com.aliyun.auiappserver.model.LinkMicInviteRequest;
import com.aliyun.auiappserver.model.LinkMicInviteRespondRequest;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.LinkMicMemberRequest;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.LiveModerationUser;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auiappserver.model.UpdateMeetingInfoRequest;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.config.LiveEvent;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Renders link-mic seats for the anchor and one guest on a stage FrameLayout. It rebuilds seats
 * only when the member structure changes and otherwise just refreshes their states. UI mutation is
 * kept on the main thread by applyMeetingInfo.
 * <p>
 * Hosts the link-mic seats. Each connected remote member gets one media container keyed by userId,
 * the local member shares localPreviewContainer, and per-user sets track connect, first-frame and
 * retry state for the seat overlays.
 * <p>
 * Link-mic state for the local member. Every server callback is posted back onto this view's queue
 * before it reads or writes these plain fields.
 */
public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {
    /**
     * The only IComponent this view exposes; it receives room lifecycle and UI events and reads
     * and writes the outer fields directly, so all link-mic logic shares one set of state.
     */
    private final Component component = new Component();

    private static final String TAG = LiveLinkMicRenderComponent.class.getSimpleName();

    /**
     * Backoff before re-binding a remote pull. The stored attempt count stops at the array length,
     * so the first retry waits 1 s, the second 2 s and every later one 4 s.
     */
    private static final long[] PULL_RETRY_DELAYS_MS = {1000L, 2000L, 4000L};

    /**
     * Offsets at which one departure task fires its leave or cancel call: at once, then at 1.2 s
     * and 2.6 s. All three fall before the 4.2 s timeout that ends the task.
     */
    private static final long[] DEPARTURE_REQUEST_DELAYS_MS = {0L, 1200L, 2600L};

    /**
     * Microphone volume at or above this value counts as speaking, so a report of 17 is silent and
     * 18 is speaking; both the owner and a joined guest use it.
     */
    private static final int VOLUME_THRESHOLD = 18;

    /**
     * Below any real revision, so the first snapshot passes the revision check in applyMeetingInfo
     * even when its revision is 0.
     */
    private static final long INITIAL_MEETING_REVISION = -1;

    /**
     * scheduleMixUpdate reads the first entry, 300 ms, as the delay before the owner's mix layout
     * is pushed, which folds a burst of changes into one update.
     */
    private static final long[] MIX_RETRY_DELAYS_MS = {300L, 1000L, 3000L};

    /**
     * Waits between sendLocalDeparture attempts after an unconfirmed result. The index is clamped,
     * so the third and every later retry waits 4 s.
     */
    private static final long[] DEPARTURE_RETRY_DELAYS_MS = {1000L, 2000L, 4000L};

    /**
     * Waits before each restart of the local publish. The array length, three, is also the number
     * of restarts allowed before the connection is given up.
     */
    private static final long[] LOCAL_TRANSPORT_RETRY_DELAYS_MS = {1000L, 2000L, 4000L};

    /**
     * Full-size child that holds the seats. It starts GONE and renderMembers shows it only while a
     * stage is drawn or a preview target must be kept.
     */
    private final FrameLayout stage;

    /**
     * Anchor's manage sheet; it acts on members through the package-private methods below.
     */
    private final LinkMicManageController linkMicManageController;

    /**
     * Anchor's invite sheet; its callback forwards invites and approvals into the Component.
     */
    private final LinkMicInviteAudienceController inviteAudienceController;

    /**
     * Phase of the local viewer's link-mic. transition feeds it events, while restore sets a state
     * directly when a server snapshot says where the viewer stands.
     */
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();

    /**
     * Members of the last applied snapshot in server order, with nulls dropped. The anchor is one
     * entry and every other entry counts as a guest, whatever its state.
     */
    private final List<LinkMicItemModel> members = new ArrayList<>();

    /**
     * Seat views keyed by userId. A binding survives re-renders, so its media and overlays are
     * swapped in place and not rebuilt from nothing.
     */
    private final Map<String, SeatBinding> seatBindings = new HashMap<>();

    /**
     * Set in onInit only when link-mic is supported; renderMembers does nothing while this or
     * pushManager is null.
     */
    private LiveContext sessionContext;

    /**
     * Push manager from the live context; it publishes, previews, pulls remote streams and sets
     * the mix. Null until onInit succeeds.
     */
    private LiveLinkMicPushManager pushManager;

    /**
     * Anchor's userId from the live model; isOwnerAnchor, isAnchorMessage and the seat layout
     * compare against it.
     */
    private String anchorId;

    /**
     * Set to anchorId on init and by every snapshot, and fed into both signatures and the mix
     * layout.
     */
    private String mainUserId;

    /**
     * Whether the anchor has opened audience link-mic, copied from each snapshot.
     */
    private boolean sessionEnabled;

    /**
     * Request id of the local viewer's current application or membership. Local async replies
     * compare against it through isCurrentLocalRequest, so a reply for an older request is ignored
     * once this changes or is cleared.
     */
    private String pendingRequestId;

    /**
     * Last applied snapshot, read when the invite sheet opens and for own-application lookups
     * outside applyMeetingInfo.
     */
    private MeetingInfo currentMeetingInfo;

    /**
     * Set once by cleanup. Runnables and callbacks check it and stop rendering or scheduling
     * afterwards.
     */
    private boolean destroyed;

    /**
     * Invite tile placed in an outside overlay host; stage.removeAllViews does not reach it, so it
     * is tracked here for clearInviteSeatOverlay.
     */
    private View inviteSeatOverlay;

    /**
     * Layout from the last snapshot after normalizeLayout; part of both signatures and passed to
     * the mix.
     */
    private String sessionLayout = MeetingInfo.LAYOUT_FLOATING;

    /**
     * Last mix key; the owner's mix is rescheduled only when session, layout, main user or the set
     * of connected member ids changes.
     */
    private String mixSignature = "";

    /**
     * Last seat key. While it is unchanged a snapshot only refreshes seat overlays;
     * finishLocalSession clears it to force a full render.
     */
    private String structureSignature = "";

    /**
     * Revision of the last applied snapshot. Older snapshots are dropped against it, and outgoing
     * messages carry it.
     */
    private long meetingRevision = INITIAL_MEETING_REVISION;

    /**
     * One media container per remote member with a pull URL, created on demand by getMediaView and
     * removed by stopRemotePlayer.
     */
    private final Map<String, FrameLayout> remoteMediaContainers = new LinkedHashMap<>();

    /**
     * URL each user's container was last bound to. The binding policy compares it with the
     * member's current URL to decide whether to bind again.
     */
    private final Map<String, String> remotePullUrls = new HashMap<>();

    /**
     * Retry attempts scheduled per user, capped at the delay table's length; cleared when the pull
     * starts or a first frame arrives.
     */
    private final Map<String, Integer> remotePullRetryCounts = new HashMap<>();

    /**
     * Per-user counter bumped on each bind, clear and first frame. A delayed first-frame check
     * acts only if the counter still equals the value it captured.
     */
    private final Map<String, Integer> remoteFrameVersions = new HashMap<>();

    /**
     * At most one pending bind task per user; a task learns it was replaced when this map no
     * longer points to it.
     */
    private final Map<String, RemoteBindTask> remoteBindTasks = new HashMap<>();

    /**
     * Users whose remote video has drawn a frame since the last bind; until then a camera-on seat
     * keeps its placeholder over the container.
     */
    private final Set<String> remoteFirstFrameReady = new HashSet<>();

    /**
     * Users whose pull is being retried; their seats show the reconnecting status and keep the
     * placeholder.
     */
    private final Set<String> localPullReconnecting = new HashSet<>();

    /**
     * Users shown as speaking; each entry is dropped 1.5 s after its last speaking update unless a
     * newer one arrived.
     */
    private final Set<String> speakingUserIds = new HashSet<>();

    /**
     * Pull URLs stopped on purpose within the last 1.5 s; the stop report for such a URL is
     * consumed here instead of starting a retry.
     */
    private final Set<String> suppressedPullStops = new HashSet<>();

    /**
     * Keys of user, request and URL with a retry already queued, so repeated stop reports queue
     * only one retry.
     */
    private final Set<String> remotePullRetryScheduled = new HashSet<>();

    /**
     * Single container for the local camera preview, reused by whichever seat belongs to the
     * signed-in user.
     */
    private final FrameLayout localPreviewContainer;

    /**
     * True while the audio mode and speakerphone state from before link-mic are saved and not yet
     * restored.
     */
    private boolean speakerRouteCaptured;

    /**
     * Saved by enableLinkMicSpeakerRoute and written back by restoreLinkMicSpeakerRoute.
     */
    private boolean previousSpeakerphoneOn;

    private int previousAudioMode = AudioManager.MODE_NORMAL;

    /**
     * Users whose remote pull was bound and whose first frame is awaited; their seats show the
     * connecting status.
     */
    private final Set<String> localPullConnecting = new HashSet<>();

    /**
     * Live model from the context; supplies anchorId and the link info with the RTC push and pull
     * URLs.
     */
    private LiveModel liveModel;

    /**
     * Kept so cleanup can unregister the same callback instance.
     */
    private LiveLinkMicPushManager.Callback pushCallback;

    /**
     * Kept so cleanup can remove the same listener instance from the message service.
     */
    private SimpleOnMessageListener messageListener;

    /**
     * True once the push manager reports or a bind confirms a running local preview; reset
     * whenever the transport stops.
     */
    private boolean localPreviewStarted;

    /**
     * Whether the departure in progress withdraws an application rather than leaving a joined
     * session. finishLocalSession also reads it to choose the rejection event.
     */
    private boolean departureApplication;

    /**
     * Only one meeting fetch runs at a time; a call made meanwhile only re-arms the periodic poll.
     */
    private boolean fetchInFlight;

    /**
     * True once the server lists the local member past CONNECTING or a confirm call succeeded.
     */
    private boolean localServerConfirmed;

    /**
     * Camera state the viewer wants; taken from the request, the snapshot or the permission check,
     * and used when the preview or publish starts.
     */
    private boolean desiredCameraOpened = true;

    /**
     * Container the push manager's preview is drawn into now, either localPreviewContainer or the
     * anchor's own preview view.
     */
    private FrameLayout boundLocalPreviewContainer;

    /**
     * The one pending local preview bind, or null; a new bind cancels the old one.
     */
    private LocalPreviewBindTask localPreviewBindTask;

    /**
     * Periodic poll body. scheduleRefresh posts it, and fetchMeetingInfo removes it first, so at
     * most one is queued.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            component.fetchMeetingInfo(false);
        }
    };

    /**
     * Microphone state the viewer wants; applied with setMute when the publish starts.
     */
    private boolean desiredMicOpened = true;

    /**
     * True from the start of startLocalPush until the first pushed frame is confirmed or the
     * transport stops; it blocks a second start.
     */
    private boolean localPushStarting;

    /**
     * True once startPublishRequest accepted the publish URL.
     */
    private boolean localTransportStarted;

    /**
     * True while a delayed restart is queued; startLocalPush and further recovery calls do nothing
     * until it clears.
     */
    private boolean localTransportRecoveryScheduled;

    /**
     * True after this transport pushed its first frame; needed before a confirm reply or a network
     * recovery counts.
     */
    private boolean localFirstFrameObserved;

    /**
     * Keeps a single confirm call to the server per transport.
     */
    private boolean localConfirmInFlight;

    /**
     * True while a departure for a leftover server entry of this viewer is running;
     * reconcileLocalState is skipped meanwhile.
     */
    private boolean staleLocalCleanupInFlight;

    /**
     * Whether the current departure ends a failed connection; passed on when the session finishes.
     */
    private boolean departureFailed;

    /**
     * Request id of the leftover entry being cleaned up; replies for another id are ignored.
     */
    private String staleLocalRequestId;

    /**
     * Heartbeat body; a single instance so each scheduling can remove the earlier one first.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            component.sendMemberHeartbeat();
        }
    };

    /**
     * While a mic or camera update waits for the server, newer requests are stored in
     * queuedMicOpened and queuedCameraOpened.
     */
    private boolean localMediaMutationInFlight;

    /**
     * Only one network state update is in flight; later states wait in queuedNetworkState.
     */
    private boolean networkUpdateInFlight;

    /**
     * Keeps one heartbeat request outstanding at a time.
     */
    private boolean heartbeatInFlight;

    /**
     * Consecutive transient heartbeat failures; sets the retry delay to 3 s, 6 s, then 9 s for the
     * third and later ones.
     */
    private int heartbeatFailureCount;

    /**
     * True only for the stopPublish call in stopLocalPushTransport, so connection events fired
     * during that call do not start recovery.
     */
    private boolean tearingDownLocalPush;

    /**
     * PUSH_STOPPED arriving before this wall-clock time, 1.5 s after a deliberate stop, is
     * ignored.
     */
    private long suppressPushStoppedUntilMs;

    /**
     * Newest network state waiting behind the in-flight update; a later state overwrites an
     * earlier one.
     */
    private String queuedNetworkState;

    /**
     * Mic target waiting behind the in-flight media update; null means no change asked.
     */
    private Boolean queuedMicOpened;

    /**
     * Camera target waiting behind the in-flight media update; null means no change asked.
     */
    private Boolean queuedCameraOpened;

    /**
     * Last published speaking state of this user; only changes are published.
     */
    private boolean localSpeaking;

    /**
     * Per-user counter so the 1.5 s expiry of an older speaking update cannot clear a newer one.
     */
    private final Map<String, Integer> speakingVersions = new HashMap<>();

    /**
     * Request ids being approved or rejected by the anchor; a second tap on the same one is
     * dropped.
     */
    private final Set<String> pendingApplicationOperations = new HashSet<>();

    /**
     * On the anchor it holds the target userIds of pending invites; on a viewer it holds the
     * request ids of pending invitation answers.
     */
    private final Set<String> pendingInvitationOperations = new HashSet<>();

    // User ids with an owner operation (mute, kick) still waiting for the server
    private final Set<String> pendingMemberOperations = new HashSet<>();

    /**
     * Keeps one session open, close or main-user change in flight for the owner.
     */
    private boolean sessionMutationInFlight;

    /**
     * Reset to 0 by scheduleMixUpdate.
     */
    private int mixRetryIndex;

    /**
     * Restarts used since the last recovery; when it reaches three, the next failure ends the
     * connection.
     */
    private int localTransportRecoveryCount;

    /**
     * Request id the departure is for; sendLocalDeparture stops once it no longer equals
     * pendingRequestId.
     */
    private String departureRequestId;

    /**
     * Index into DEPARTURE_RETRY_DELAYS_MS, clamped to the last entry.
     */
    private int departureRetryIndex;

    /**
     * A single instance so each retry can remove an earlier queued one first.
     */
    private final Runnable departureRetryRunnable = () -> component.sendLocalDeparture();

    /**
     * Activity finish held back until the local departure completes or 4.5 s pass.
     */
    private Runnable pendingActivityFinish;

    /**
     * Keeps requestLifecycleDeparture to one request, since both finish and destroy call it.
     */
    private boolean lifecycleDepartureRequested;

    /**
     * Makes the session started and ended events fire once each per session.
     */
    private boolean localPlaybackSwitchedToRtc;

    /**
     * Runs the held activity finish after the 4.5 s wait if the departure has not completed.
     */
    private final Runnable activityDepartureTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            component.completePendingActivityFinish();
        }
    };

    /** Guests on the stage besides the anchor; the stage draws one. */
    private static final int MAX_STAGE_GUESTS = 1;

    /**
     * Posted 15 s after the publish starts; a pushed frame cancels it, otherwise it starts a
     * recovery.
     */
    private final Runnable connectTimeoutRunnable = () -> component.scheduleLocalTransportRecovery("connect timeout");

    /**
     * Posted 20 s after the connection drops; a recovery event cancels it, otherwise the session
     * ends.
     */
    private final Runnable reconnectTimeoutRunnable = () -> component.failLocalConnection("连线网络中断，本次连线已结束");

    /**
     * Posted by scheduleMixUpdate to push the owner's mix layout.
     */
    private final Runnable mixRetryRunnable = () -> component.updateMixStreamLayout();

    /**
     * Clears the flag before restarting, because startLocalPush returns early while it is set.
     */
    private final Runnable localTransportRecoveryRunnable = () -> {
        localTransportRecoveryScheduled = false;
        component.startLocalPush();
    };

    /**
     * Code constructor; delegates with no attributes.
     */
    public LiveLinkMicRenderComponent(Context context) {
        this(context, null);
    }

    /**
     * Inflation constructor; delegates with default style 0.
     */
    public LiveLinkMicRenderComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The stage is the only direct child and fills this view. The local preview container and both
     * controllers are created once here and kept for the view's life.
     */
    public LiveLinkMicRenderComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stage = new FrameLayout(context);
        stage.setVisibility(GONE);
        addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        localPreviewContainer = new FrameLayout(context);
        linkMicManageController = new LinkMicManageController(context, this);
        // Invite sheet approvals become a member holding only userId and requestId, which is all
        // handleApplication reads.
        inviteAudienceController = new LinkMicInviteAudienceController(context, new LinkMicInviteAudienceController.Callback() {
            @Override
            public String getLiveId() {
                return component.getLiveId();
            }

            @Override
            public String getAnchorUserId() {
                return anchorId;
            }

            @Override
            public void onInviteUser(LiveModerationUser user) {
                component.inviteAudience(user);
            }

            @Override
            public void onApproveApplication(LinkMicApplicationModel application) {
                LinkMicItemModel item = new LinkMicItemModel();
                item.userId = application.userId;
                item.requestId = application.requestId;
                component.handleApplication(item, true);
            }
        });
    }

    /**
     * Exposes the single inner component to the holder.
     */
    @Override
    public List<IComponent> getComponents() {
        return Collections.singletonList(component);
    }

    // The anchor's sheet (LinkMicManageController) acts through these.

    void approveApplication(LinkMicApplicationModel application, boolean agree) {
        // Converts a manage-sheet application into the minimal member handleApplication needs;
        // unlike the invite sheet's callback this path can also reject.
        LinkMicItemModel item = new LinkMicItemModel();
        item.userId = application.userId;
        item.requestId = application.requestId;
        component.handleApplication(item, agree);
    }

    /**
     * Only switching a member's media off is offered; microphone picks the mic, false picks the
     * camera.
     */
    void muteMember(LinkMicItemModel member, boolean microphone) {
        component.forceMemberMediaOff(member, microphone);
    }

    /**
     * Kicks the member through the Component, which guards against a second operation on the same
     * user.
     */
    void kick(LinkMicItemModel member) {
        component.kickMember(member);
    }

    /**
     * Opening uses the floating layout with the anchor as main user; closing also kicks every
     * listed guest by message.
     */
    void setSessionOpen(boolean open) {
        if (open) {
            component.openSession("manage");
        } else {
            component.closeSession();
        }
    }

    /**
     * Applied only for a connected member while the session is open, and only by the owner.
     */
    void setMainUser(String userId) {
        component.changeMainUser(userId);
    }

    /**
     * Opens the invite list with the last applied snapshot.
     */
    void showInviteList() {
        inviteAudienceController.show(currentMeetingInfo);
    }

    /**
     * Forwards the manage sheet's pending count as an UpdateManageCounter event.
     */
    void postManageCounter(int pending) {
        component.postEvent("UpdateManageCounter", pending);
    }

    /**
     * Every member except the anchor, in any state; its size limits the invite seat and invites.
     */
    List<LinkMicItemModel> getGuests() {
        List<LinkMicItemModel> guests = new ArrayList<>();
        for (LinkMicItemModel member : members) {
            if (!isOwnerAnchor(member)) {
                guests.add(member);
            }
        }
        return guests;
    }

    /**
     * Guests past CONNECTING; a non-empty list is what makes scheduleMixUpdate push a mix.
     */
    private List<LinkMicItemModel> getConnectedGuests() {
        List<LinkMicItemModel> connected = new ArrayList<>();
        for (LinkMicItemModel guest : getGuests()) {
            if (isConnectedMember(guest)) {
                connected.add(guest);
            }
        }
        return connected;
    }

    /** Guests still connecting are drawn too, with their connecting state. */
    private List<LinkMicItemModel> getRenderableGuests() {
        return getGuests();
    }

    /**
     * True while any guest is listed, connected or not.
     */
    private boolean hasRenderableStageMembers() {
        return !getRenderableGuests().isEmpty();
    }

    /** Any state but CONNECTING counts as connected; no member is not connected. */
    private boolean isConnectedMember(LinkMicItemModel member) {
        return member != null && !"CONNECTING".equals(member.state);
    }

    /**
     * Matches the member to the signed-in user, so for the anchor it is their own seat and for a
     * guest their own.
     */
    private boolean isLocalPreviewMember(LinkMicItemModel member) {
        return member != null && TextUtils.equals(member.userId, component.getUserId());
    }

    /**
     * True for the entry whose userId equals anchorId; a null member is never the anchor.
     */
    private boolean isOwnerAnchor(LinkMicItemModel member) {
        return member != null && TextUtils.equals(member.userId, anchorId);
    }

    /**
     * Own entry in members, or null when this user is not listed.
     */
    private LinkMicItemModel findLocalMember() {
        return findMember(component.getUserId());
    }

    /**
     * Linear scan where the first match wins; a null userId matches nothing.
     */
    private LinkMicItemModel findMember(String userId) {
        for (LinkMicItemModel member : members) {
            if (member != null && userId != null && userId.equals(member.userId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Push manager callbacks name streams only by URL, so they are mapped back to members here;
     * the first match wins and a null URL matches nothing.
     */
    private LinkMicItemModel findMemberByPullUrl(String pullUrl) {
        for (LinkMicItemModel member : members) {
            if (member != null && pullUrl != null && pullUrl.equals(member.rtcPullUrl)) {
                return member;
            }
        }
        return null;
    }

    /** This user's own application; an invitation from the anchor is not one. */
    private LinkMicApplicationModel findOwnApplication(MeetingInfo info) {
        return findOwnEntry(info, false);
    }

    /**
     * The anchor's invitation addressed to this user, if the snapshot has one.
     */
    private LinkMicApplicationModel findOwnInvitation(MeetingInfo info) {
        return findOwnEntry(info, true);
    }

    /**
     * An entry is an invitation when its source equals SOURCE_ANCHOR_INVITATION; the flag picks
     * which kind to return, and the first entry of that kind for this user wins.
     */
    private LinkMicApplicationModel findOwnEntry(MeetingInfo info, boolean invitation) {
        if (info == null || info.applications == null) {
            return null;
        }
        for (LinkMicApplicationModel application : info.applications) {
            if (application != null && TextUtils.equals(application.userId, component.getUserId())
                    && invitation == LinkMicApplicationModel.SOURCE_ANCHOR_INVITATION.equals(application.source)) {
                return application;
            }
        }
        return null;
    }

    /**
     * Clears and refills in place so other holders of the list see the new members; null input
     * leaves it empty.
     */
    private void replaceMembers(List<LinkMicItemModel> next) {
        members.clear();
        if (next != null) {
            for (LinkMicItemModel member : next) {
                if (member != null) {
                    members.add(member);
                }
            }
        }
    }

    /**
     * Taken before replaceMembers so the next step can compare old and new camera flags per user.
     */
    private Map<String, Boolean> snapshotCameraStates() {
        Map<String, Boolean> states = new HashMap<>();
        for (LinkMicItemModel member : members) {
            states.put(member.userId, member.cameraOpened);
        }
        return states;
    }

    /** A remote camera turned back on waits for its first frame again. */
    private void reconcileRemoteCameraStates(Map<String, Boolean> previous) {
        for (LinkMicItemModel member : members) {
            // Only an off-to-on change resets readiness; a user absent before has no entry and is
            // skipped.
            if (Boolean.FALSE.equals(previous.get(member.userId)) && member.cameraOpened) {
                remoteFirstFrameReady.remove(member.userId);
            }
        }
    }

    /**
     * With MAX_STAGE_GUESTS at 1, the invite seat shows only while the owner has an open session
     * and no guest at all is listed.
     */
    private boolean shouldShowInviteSeat() {
        return component.isOwner() && sessionEnabled && getGuests().size() < MAX_STAGE_GUESTS;
    }

    /**
     * Single entry point for server snapshots; each step below reads what the previous one set.
     */
    private void applyMeetingInfo(final MeetingInfo meetingInfo) {
        if (destroyed) {
            return;
        }
        // Network replies may call this off the main thread; it re-posts itself, so every field
        // below is touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    applyMeetingInfo(meetingInfo);
                }
            });
            return;
        }
        // Snapshots older than the applied one are dropped and an equal revision is applied again:
        // revision 7 after 7 passes, 6 after 7 does not.
        if (meetingInfo == null || meetingInfo.revision < meetingRevision) {
            return;
        }
        currentMeetingInfo = meetingInfo;
        meetingRevision = meetingInfo.revision;
        sessionEnabled = meetingInfo.enabled;
        sessionLayout = normalizeLayout(meetingInfo.layout);
        mainUserId = anchorId;
        Map<String, Boolean> previousCameraStates = snapshotCameraStates();
        // Only a non-owner viewer with an active push keeps a copy of its own entry, so a snapshot
        // taken before the server listed it cannot hide a seat that is already pushing.
        LinkMicItemModel preservedLocalMember = component.isOwner() || !connectionState.hasActivePush()
                ? null
                : findLocalMember();
        replaceMembers(meetingInfo.members);
        // The copy is re-added only when the new snapshot lacks it and its request id is still the
        // pending one, so an entry from another request is not brought back.
        if (preservedLocalMember != null && findLocalMember() == null && TextUtils.equals(preservedLocalMember.requestId, pendingRequestId)) {
            // Keep the actively pushing local member while its request is still pending.
            members.add(preservedLocalMember);
            Logger.w(TAG, "preserve active local RTC member until lease endpoint confirms departure, requestId=" + pendingRequestId);
        }
        reconcileRemoteCameraStates(previousCameraStates);
        mainUserId = anchorId;
        // Runs before the controllers and signatures read members, because it may remove a
        // leftover own entry from the list.
        component.discardStaleLocalSnapshotIfNeeded(meetingInfo);
        // The anchor's sheets get the full snapshot; a viewer only learns whether an invitation
        // targets it, null when none does.
        if (component.isOwner()) {
            linkMicManageController.applySnapshot(meetingInfo);
            inviteAudienceController.applySnapshot(meetingInfo);
        } else {
            component.postEvent("LinkMicInvitationChanged", findOwnInvitation(meetingInfo));
        }
        component.postEvent("LinkMicSessionChanged", sessionEnabled, sessionLayout, mainUserId);
        // The structure key covers ids, states, nicknames and avatars; mic, camera and network
        // changes leave it equal and only refresh the overlays.
        String newStructureSignature = buildStructureSignature();
        boolean structureChanged = !TextUtils.equals(structureSignature, newStructureSignature);
        if (structureChanged) {
            structureSignature = newStructureSignature;
            renderMembers();
        } else {
            refreshAllSeatStates();
        }
        // The viewer's state machine is aligned after seats are drawn; this may start the publish
        // or end the session.
        component.reconcileLocalState(meetingInfo);
        // A changed mix key reschedules the mix; scheduleMixUpdate itself decides between pushing
        // and clearing.
        String newMixSignature = buildMixSignature();
        if (!TextUtils.equals(mixSignature, newMixSignature)) {
            mixSignature = newMixSignature;
            component.scheduleMixUpdate();
        }
        // Every applied snapshot restarts the poll timer, so polling waits while updates keep
        // arriving.
        component.scheduleRefresh();
    }

    /**
     * Key for seat rebuilding: session flag, layout, main user, then userId@state:nick:avatar per
     * member. For example true|L|a|a@S:nick:avatar|g@CONNECTING:nick:avatar changes as soon as g
     * leaves CONNECTING, which forces renderMembers.
     */
    private String buildStructureSignature() {
        StringBuilder builder = new StringBuilder();
        builder.append(sessionEnabled).append('|').append(sessionLayout).append('|').append(mainUserId);
        for (LinkMicItemModel member : members) {
            builder.append('|')
                    .append(member.userId).append('@').append(member.state).append(':')
                    .append(member.userNick).append(':')
                    .append(member.userAvatar);
        }
        return builder.toString();
    }

    /**
     * Key for the owner's mix: only connected members' ids count, so a guest still CONNECTING
     * leaves it as true|L|a|a, and it becomes true|L|a|a|g when g connects.
     */
    private String buildMixSignature() {
        StringBuilder builder = new StringBuilder();
        builder.append(sessionEnabled).append('|').append(sessionLayout).append('|').append(mainUserId);
        for (LinkMicItemModel member : members) {
            if (isConnectedMember(member)) {
                builder.append('|').append(member.userId);
            }
        }
        return builder.toString();
    }

    /**
     * Every input, null included, maps to the floating layout, so the layout part of both
     * signatures stays constant.
     */
    private String normalizeLayout(String layout) {
        return MeetingInfo.LAYOUT_FLOATING;
    }

    /**
     * Chooses between a two-seat stage and no stage, then puts media into seats and stops pulls no
     * longer needed. It needs the context and push manager, so it does nothing before onInit.
     */
    private void renderMembers() {
        if (sessionContext == null || pushManager == null) {
            return;
        }
        clearInviteSeatOverlay();
        List<LinkMicItemModel> guests = getRenderableGuests();
        boolean hasGuest = hasRenderableStageMembers();
        // Inputs: whether this user is on the RTC stage, whether the session is open and whether
        // any guest is listed; the last argument is false in this call.
        boolean shouldRenderStage = LinkMicLayoutPolicy.shouldRenderStage(
                component.isRtcStageParticipant(),
                sessionEnabled,
                hasGuest,
                false
        );
        // No stage to draw: a guest whose preview is still bound to the shared container keeps the
        // stage up through a snapshot gap instead of tearing it down.
        if (!shouldRenderStage) {
            if (component.shouldPreserveLocalPreviewTarget()) {
                stage.setVisibility(VISIBLE);
                return;
            }
            // If the owner's preview cannot move back to its big view yet, the stage stays visible
            // and a later render tries again.
            if (!component.restoreOwnerPreviewTarget()) {
                stage.setVisibility(VISIBLE);
                return;
            }
            // Only after the preview is back are seats, bindings and every remote pull with its
            // tracking state dropped.
            stage.removeAllViews();
            seatBindings.clear();
            stage.setBackgroundColor(Color.TRANSPARENT);
            stage.setVisibility(GONE);
            stopAllRemotePlayers();
            if (component.isOwner()) {
                // The owner's preview returns to its big container, and the standalone invite tile
                // may show.
                sessionContext.getAnchorPreviewHolder().returnBigContainer();
                showStandaloneInviteSeat();
            }
            return;
        }
        stage.setVisibility(VISIBLE);
        // While seats are shown the stage draws over a black background.
        stage.setBackgroundColor(0xFF000000);
        renderSplitLayout(guests);
        // After binding, containers of users who are no longer connected remote members are
        // stopped.
        cleanupRemotePlayers();
    }

    /**
     * Places the anchor left and the first guest right, each 16:9 portrait and capped to the space
     * between top and bottom padding. On a 1080x2340 stage at 3 px per dp with a 90 px status bar:
     * gap 3, seatWidth max(360, 538) = 538, seatHeight 956; topPadding 90 + 384 = 474,
     * bottomPadding 750, maxHeight 1116, so 956 stays; totalWidth 1079 and startLeft 0.
     */
    private void renderSplitLayout(List<LinkMicItemModel> guests) {
        LinkMicItemModel anchor = findMember(anchorId);
        LinkMicItemModel guest = guests.isEmpty() ? null : guests.get(0);
        // Without both an anchor entry and a guest nothing is placed, and existing seats are left
        // as they are.
        if (anchor == null || guest == null) {
            return;
        }
        Set<String> activeSeatIds = new HashSet<>();
        // Before the first layout the stage reports zero size, so the screen size is used.
        int width = stage.getWidth() > 0 ? stage.getWidth() : AppUtil.getScreenWidth();
        int height = stage.getHeight() > 0 ? stage.getHeight() : AppUtil.getScreenHeight();
        int gap = AppUtil.dp(1.0f);
        int seatWidth = Math.max(AppUtil.dp(120.0f), (width - gap) / 2);
        int seatHeight = Math.round(seatWidth * 16.0f / 9.0f);
        int topPadding = ExStatusBarUtils.getStatusBarHeight(getContext()) + AppUtil.dp(128.0f);
        int bottomPadding = AppUtil.dp(250.0f);
        int maxHeight = height - topPadding - bottomPadding;
        if (maxHeight > 0) {
            seatHeight = Math.min(seatHeight, maxHeight);
        }
        int totalWidth = seatWidth * 2 + gap;
        int startLeft = Math.max(0, (width - totalWidth) / 2);

        LayoutParams anchorParams = new LayoutParams(seatWidth, seatHeight, Gravity.TOP | Gravity.START);
        anchorParams.leftMargin = startLeft;
        anchorParams.topMargin = topPadding;
        positionSeat(anchor, false, anchorParams, 0.0f);
        activeSeatIds.add(anchor.userId);

        LayoutParams guestParams = new LayoutParams(seatWidth, seatHeight, Gravity.TOP | Gravity.START);
        guestParams.leftMargin = startLeft + seatWidth + gap;
        guestParams.topMargin = topPadding;
        positionSeat(guest, false, guestParams, 0.0f);
        activeSeatIds.add(guest.userId);
        // Seats of members not placed in this pass are detached and forgotten.
        removeUnusedSeatBindings(activeSeatIds);
    }

    /**
     * Small invite tile, 76x82 dp, anchored bottom-right 8 dp from the edge and 102 dp above the
     * bottom; shown only when no stage is drawn.
     */
    private void showStandaloneInviteSeat() {
        if (!shouldShowInviteSeat()) {
            return;
        }
        LayoutParams params = new LayoutParams(AppUtil.dp(76.0f), AppUtil.dp(82.0f), Gravity.BOTTOM | Gravity.END);
        params.rightMargin = AppUtil.dp(8.0f);
        params.bottomMargin = AppUtil.dp(102.0f);
        addInviteSeat(params);
    }

    /**
     * Creates a seat on the first sight of a userId; later calls reuse it, swapping media if
     * needed and rebuilding the overlays in place. Then it attaches or re-lays out the seat, binds
     * the local preview for the user's own seat and schedules a remote bind for others.
     */
    private void positionSeat(LinkMicItemModel member, boolean mainSeat, LayoutParams params, float translationZ) {
        if (member == null || TextUtils.isEmpty(member.userId)) {
            return;
        }
        SeatBinding binding = seatBindings.get(member.userId);
        if (binding == null) {
            createSeat(member, mainSeat);
            binding = seatBindings.get(member.userId);
        } else {
            ensureSeatMedia(binding, member);
            applySeatPresentation(binding, member, mainSeat);
        }
        if (binding == null || binding.seat == null) {
            return;
        }
        // addView throws if the view already has a parent, so a seat held elsewhere is detached
        // first; a seat already on the stage only gets new params.
        if (binding.seat.getParent() != stage) {
            detachFromParent(binding.seat);
            stage.addView(binding.seat, params);
        } else {
            binding.seat.setLayoutParams(params);
        }
        binding.seat.setTranslationZ(translationZ);
        // Seat media sits at the normal surface layer, not the media overlay layer.
        configureMediaLayer(binding.media, false);
        if (isLocalPreviewMember(member)) {
            component.ensureLocalPreviewTarget(member);
        }
        ensureRemotePlayerBound(binding, member);
    }

    /**
     * Ids are gathered first because removing from the map while iterating its key set would
     * throw.
     */
    private void removeUnusedSeatBindings(Set<String> activeSeatIds) {
        List<String> removable = new ArrayList<>();
        for (String memberId : seatBindings.keySet()) {
            if (!activeSeatIds.contains(memberId)) {
                removable.add(memberId);
            }
        }
        for (String memberId : removable) {
            SeatBinding binding = seatBindings.remove(memberId);
            if (binding != null && binding.seat != null) {
                detachFromParent(binding.seat);
            }
        }
    }

    /**
     * Prefers a FrameLayout in this window tagged as the overlay host; otherwise the tile goes on
     * the stage, where it is removed with the stage's children and not tracked.
     */
    private void addInviteSeat(LayoutParams params) {
        View seat = createInviteSeat();
        seat.setTranslationZ(AppUtil.dp(2.0f));
        View root = getRootView();
        View overlayHost = root == null ? null : root.findViewWithTag("qmag_linkmic_invite_overlay_host");
        if (overlayHost instanceof FrameLayout) {
            ((FrameLayout) overlayHost).addView(seat, params);
            inviteSeatOverlay = seat;
        } else {
            stage.addView(seat, params);
        }
    }

    /**
     * Called at the start of every render so the overlay host never collects more than one tile.
     */
    private void clearInviteSeatOverlay() {
        if (inviteSeatOverlay == null) {
            return;
        }
        ViewParent parent = inviteSeatOverlay.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(inviteSeatOverlay);
        }
        inviteSeatOverlay = null;
    }

    /**
     * Builds a tile with a plus badge and a label. Touches dim it to 0.78 alpha while pressed and
     * return false, so the click listener still fires.
     */
    private View createInviteSeat() {
        FrameLayout seat = new FrameLayout(getContext());
        seat.setBackgroundResource(R.drawable.qmag_linkmic_invite_seat_overlay);
        seat.setClipToOutline(false);
        seat.setElevation(0.0f);
        seat.setContentDescription("邀请观众连麦");
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        seat.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView plus = new TextView(getContext());
        plus.setText("+");
        plus.setTextColor(Color.WHITE);
        plus.setTextSize(22.0f);
        plus.setIncludeFontPadding(false);
        plus.setGravity(Gravity.CENTER);
        plus.setBackgroundResource(R.drawable.qmag_linkmic_invite_plus_bg);
        int plusSize = AppUtil.dp(32.0f);
        content.addView(plus, new LinearLayout.LayoutParams(plusSize, plusSize));
        TextView text = new TextView(getContext());
        text.setText("邀请连麦");
        text.setTextColor(Color.WHITE);
        text.setTextSize(9.0f);
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                AppUtil.dp(16.0f)
        );
        textParams.topMargin = AppUtil.dp(2.0f);
        content.addView(text, textParams);
        seat.setClickable(true);
        seat.setFocusable(true);
        seat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.animate().alpha(0.78f).setDuration(70L).start();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.animate().alpha(1.0f).setDuration(100L).start();
                }
                return false;
            }
        });
        seat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time because the snapshot may have changed since the tile
                // was drawn.
                if (shouldShowInviteSeat()) {
                    inviteAudienceController.show(currentMeetingInfo);
                } else {
                    component.showToast("当前没有可用的连麦席位");
                }
            }
        });
        return seat;
    }

    /**
     * Registers the binding before filling it, because applySeatPresentation ends in
     * refreshSeatState, which looks the binding up by userId.
     */
    private View createSeat(LinkMicItemModel member, boolean mainSeat) {
        FrameLayout seat = new FrameLayout(getContext());
        SeatBinding binding = new SeatBinding();
        binding.memberId = member.userId;
        binding.seat = seat;
        seatBindings.put(member.userId, binding);
        ensureSeatMedia(binding, member);
        applySeatPresentation(binding, member, mainSeat);
        return seat;
    }

    /**
     * Keeps the seat's first child equal to the member's media view: the shared local container, a
     * remote container, or none. Media always goes in at index 0 so overlays added later draw
     * above it.
     */
    private void ensureSeatMedia(SeatBinding binding, LinkMicItemModel member) {
        if (binding == null || binding.seat == null) {
            return;
        }
        View expectedMedia = getMediaView(member);
        // Same view as before: it is only re-attached when something took it away, for example
        // stopLocalPushTransport detaching the shared local container.
        if (binding.media == expectedMedia) {
            if (expectedMedia != null && expectedMedia.getParent() != binding.seat) {
                detachFromParent(expectedMedia);
                binding.seat.addView(expectedMedia, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            return;
        }
        // A different old view is removed only if this seat still holds it.
        if (binding.media != null && binding.media.getParent() == binding.seat) {
            binding.seat.removeView(binding.media);
        }
        binding.media = expectedMedia;
        if (expectedMedia != null) {
            detachFromParent(expectedMedia);
            binding.seat.addView(expectedMedia, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Rebuilds every overlay of the seat from scratch while leaving the media child in place, then
     * applies the member's current state. The order of addView sets the stacking: placeholder,
     * divider, name and mic, status on top.
     */
    private void applySeatPresentation(SeatBinding binding, LinkMicItemModel member, boolean mainSeat) {
        FrameLayout seat = binding.seat;
        binding.mainSeat = mainSeat;
        seat.setClipToOutline(false);
        seat.setElevation(0.0f);
        if (mainSeat) {
            seat.setBackgroundColor(Color.TRANSPARENT);
        } else {
            seat.setBackgroundColor(Color.rgb(35, 36, 40));
        }
        // Iterating backwards keeps indices valid while children are removed.
        for (int index = seat.getChildCount() - 1; index >= 0; index--) {
            View child = seat.getChildAt(index);
            if (child != binding.media) {
                seat.removeViewAt(index);
            }
        }

        CameraOffViews cameraOffViews = createCameraOffView(member, mainSeat);
        binding.cameraOff = cameraOffViews.holder;
        binding.pulse = cameraOffViews.pulse;
        seat.addView(binding.cameraOff, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        if (!mainSeat) {
            View divider = new View(getContext());
            divider.setBackgroundColor(Color.argb(54, 0, 0, 0));
            LayoutParams dividerParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtil.dp(1.0f),
                    Gravity.TOP
            );
            seat.addView(divider, dividerParams);
        }

        ImageView mic = new ImageView(getContext());
        binding.micOff = mic;
        mic.setImageResource(R.drawable.ilr_icon_grid_mic_closed);
        TextView name = null;
        // The anchor on a main seat gets no name label; every other seat does, with a default
        // nickname when none is set.
        if (!mainSeat || !TextUtils.equals(member.userId, anchorId)) {
            name = new TextView(getContext());
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setText(TextUtils.isEmpty(member.userNick) ? "青禾用户" : member.userNick);
            name.setTextColor(Color.WHITE);
            name.setIncludeFontPadding(false);
        }
        if (mainSeat) {
            if (name != null) {
                name.setTextSize(13.0f);
                name.setBackgroundResource(R.drawable.qmag_linkmic_name_bg);
                name.setPadding(AppUtil.dp(4.0f), AppUtil.dp(1.0f), AppUtil.dp(4.0f), AppUtil.dp(1.0f));
                name.setMaxWidth(AppUtil.dp(220.0f));
                LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
                nameParams.setMargins(AppUtil.dp(6.0f), AppUtil.dp(6.0f), AppUtil.dp(6.0f), AppUtil.dp(6.0f));
                seat.addView(name, nameParams);
            }
            mic.setBackgroundResource(R.drawable.qmag_linkmic_mic_off_badge);
            mic.setPadding(AppUtil.dp(4.0f), AppUtil.dp(4.0f), AppUtil.dp(4.0f), AppUtil.dp(4.0f));
            LayoutParams micParams = new LayoutParams(AppUtil.dp(28.0f), AppUtil.dp(28.0f), Gravity.TOP | Gravity.END);
            micParams.topMargin = AppUtil.dp(5.0f);
            micParams.rightMargin = AppUtil.dp(5.0f);
            seat.addView(mic, micParams);
        } else {
            LinearLayout footer = new LinearLayout(getContext());
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            footer.setPadding(AppUtil.dp(5.0f), AppUtil.dp(2.0f), AppUtil.dp(5.0f), AppUtil.dp(2.0f));
            footer.setBackgroundResource(R.drawable.qmag_linkmic_footer_scrim);
            LayoutParams footerParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtil.dp(28.0f),
                    Gravity.BOTTOM
            );
            seat.addView(footer, footerParams);
            mic.setBackgroundColor(Color.TRANSPARENT);
            mic.setPadding(AppUtil.dp(2.0f), AppUtil.dp(2.0f), AppUtil.dp(2.0f), AppUtil.dp(2.0f));
            LinearLayout.LayoutParams micParams = new LinearLayout.LayoutParams(AppUtil.dp(20.0f), AppUtil.dp(20.0f));
            footer.addView(mic, micParams);
            if (name != null) {
                name.setTextSize(11.0f);
                name.setShadowLayer(AppUtil.dp(1.0f), 0.0f, AppUtil.dp(1.0f), Color.argb(190, 0, 0, 0));
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
                nameParams.leftMargin = AppUtil.dp(2.0f);
                footer.addView(name, nameParams);
            }
        }

        TextView status = new TextView(getContext());
        binding.status = status;
        status.setTextColor(Color.WHITE);
        status.setTextSize(mainSeat ? 12.0f : 10.0f);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundResource(R.drawable.qmag_linkmic_name_bg);
        status.setPadding(
                AppUtil.dp(mainSeat ? 6.0f : 4.0f),
                AppUtil.dp(1.0f),
                AppUtil.dp(mainSeat ? 6.0f : 4.0f),
                AppUtil.dp(1.0f)
        );
        LayoutParams statusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        statusParams.topMargin = AppUtil.dp(mainSeat ? 6.0f : 4.0f);
        seat.addView(status, statusParams);

        // Only the local viewer's own seat is tappable, and a tap opens the self controls only
        // while joined.
        if (!component.isOwner() && isLocalPreviewMember(member)) {
            seat.setClickable(true);
            seat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (connectionState.isJoined()) {
                        component.postEvent("LinkMicSelfControlClick");
                    }
                }
            });
        } else {
            seat.setClickable(false);
            seat.setOnClickListener(null);
        }
        // Refreshing last lets the new overlays start from the member's current state.
        refreshSeatState(member);
    }

    /**
     * Placeholder shown while video is not usable: a dark fill, a circle-clipped avatar and a ring
     * behind it that stays hidden until refreshSeatState starts it. The ring is 1.35 times the
     * avatar, 82 dp or 64 dp.
     */
    private CameraOffViews createCameraOffView(LinkMicItemModel member, boolean mainSeat) {
        CameraOffViews views = new CameraOffViews();
        FrameLayout holder = new FrameLayout(getContext());
        holder.setBackgroundColor(mainSeat ? Color.rgb(25, 26, 30) : Color.rgb(91, 92, 98));
        views.holder = holder;
        int avatarSize = AppUtil.dp(mainSeat ? 82.0f : 64.0f);
        // The pulse ring is drawn somewhat larger than the avatar it surrounds.
        int pulseSize = Math.round(avatarSize * 1.35f);
        View pulse = new View(getContext());
        pulse.setBackgroundResource(R.drawable.qmag_linkmic_pulse_ring);
        pulse.setVisibility(GONE);
        holder.addView(pulse, new LayoutParams(pulseSize, pulseSize, Gravity.CENTER));
        views.pulse = pulse;
        NetworkImageView avatar = new NetworkImageView(getContext());
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The default avatar is set first, so the seat has an image while the URL loads or when
        // none is given.
        avatar.setImageResource(R.drawable.ilr_linkmic_manager_default_avatar);
        if (!TextUtils.isEmpty(member.userAvatar)) {
            avatar.setImageUrl(member.userAvatar);
        }
        avatar.setBackgroundResource(R.drawable.qmag_linkmic_avatar_bg);
        avatar.setClipToOutline(true);
        holder.addView(avatar, new LayoutParams(avatarSize, avatarSize, Gravity.CENTER));
        return views;
    }

    /**
     * Overlay refresh for every listed member, used when the seat structure did not change.
     */
    private void refreshAllSeatStates() {
        for (LinkMicItemModel member : members) {
            refreshSeatState(member);
        }
    }

    /**
     * Maps member and local tracking state onto the seat's overlays without rebuilding them;
     * members with no seat are skipped.
     */
    private void refreshSeatState(LinkMicItemModel member) {
        if (member == null) {
            return;
        }
        SeatBinding binding = seatBindings.get(member.userId);
        if (binding == null) {
            return;
        }
        boolean connected = isConnectedMember(member);
        // The anchor's media counts as showable in any state, guests' only once connected.
        boolean showMedia = connected || isOwnerAnchor(member);
        boolean connecting = localPullConnecting.contains(member.userId) || localPullReconnecting.contains(member.userId);
        boolean connectedButNoFirstFrame = connected
                && member.cameraOpened
                && !isLocalPreviewMember(member)
                && !remoteFirstFrameReady.contains(member.userId);
        // The placeholder hides only when the camera is on and the video is usable. For example, a
        // connected remote guest with the camera on but no first frame keeps the placeholder over
        // its visible container until handleFirstRemoteVideoFrameDrawn adds the guest to
        // remoteFirstFrameReady.
        boolean cameraOffHidden = showMedia && member.cameraOpened && !connecting && !connectedButNoFirstFrame;
        if (binding.media != null) {
            // INVISIBLE, not GONE, keeps the container's size, so a pending bind can still find it
            // laid out.
            binding.media.setVisibility(showMedia && member.cameraOpened ? View.VISIBLE : View.INVISIBLE);
        }
        binding.cameraOff.setVisibility(cameraOffHidden ? View.GONE : View.VISIBLE);
        binding.micOff.setVisibility(member.micOpened ? View.GONE : View.VISIBLE);
        String text = seatStatus(member);
        binding.status.setText(text);
        binding.status.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // The speaking pulse only shows over the camera-off placeholder
        if (!connected || !member.micOpened || cameraOffHidden || !speakingUserIds.contains(member.userId)) {
            binding.pulse.clearAnimation();
            binding.pulse.setVisibility(View.GONE);
            return;
        }
        // The animation starts only on the hidden-to-visible change, so repeated refreshes do not
        // restart it.
        if (binding.pulse.getVisibility() != View.VISIBLE) {
            binding.pulse.setVisibility(View.VISIBLE);
            startPulse(binding.pulse);
        }
    }

    /**
     * Priority: connecting, then reconnecting, then poor network; the anchor never shows a status.
     * A member in CONNECTING whose networkState is POOR shows the connecting text.
     */
    private String seatStatus(LinkMicItemModel member) {
        if (member == null) {
            return "";
        }
        if (isOwnerAnchor(member)) {
            return "";
        }
        if ("CONNECTING".equals(member.state) || localPullConnecting.contains(member.userId)) {
            return "连接中";
        }
        if (localPullReconnecting.contains(member.userId) || "RECONNECTING".equals(member.networkState)) {
            return "重连中";
        }
        if ("POOR".equals(member.networkState)) {
            return "网络较差";
        }
        return "";
    }

    /**
     * Endless 850 ms ring that grows from 72% to 108% of its size about its centre while fading
     * from 0.85 to 0.18 alpha.
     */
    private void startPulse(final View pulse) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(
                0.72f, 1.08f,
                0.72f, 1.08f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(0.85f, 0.18f);
        set.addAnimation(scale);
        set.addAnimation(alpha);
        set.setDuration(850L);
        set.setRepeatCount(Animation.INFINITE);
        set.setRepeatMode(Animation.RESTART);
        pulse.startAnimation(set);
    }

    /**
     * The local user always gets the shared preview container. A remote member gets its own
     * container only once connected with a pull URL, created on first request; a guest still
     * CONNECTING gets null, so its seat shows only the placeholder.
     */
    private View getMediaView(LinkMicItemModel member) {
        if (member == null || TextUtils.isEmpty(member.userId)) {
            return null;
        }
        if (isLocalPreviewMember(member)) {
            return localPreviewContainer;
        }
        if (!isConnectedMember(member)) {
            return null;
        }
        if (TextUtils.isEmpty(member.rtcPullUrl)) {
            return null;
        }
        FrameLayout container = remoteMediaContainers.get(member.userId);
        if (container == null) {
            container = new SurfaceLayerFrameLayout(getContext());
            remoteMediaContainers.put(member.userId, container);
        }
        return container;
    }

    /**
     * Only SurfaceLayerFrameLayout containers carry a layer setting; other views are left alone.
     */
    private void configureMediaLayer(View view, boolean remote) {
        if (view instanceof SurfaceLayerFrameLayout) {
            ((SurfaceLayerFrameLayout) view).setMediaOverlay(remote);
        }
    }

    /**
     * The mode and speakerphone state from before link-mic are saved only on the first call, so
     * later calls cannot overwrite them with link-mic values.
     */
    private void enableLinkMicSpeakerRoute() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (!speakerRouteCaptured) {
            previousAudioMode = audioManager.getMode();
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            speakerRouteCaptured = true;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Does nothing unless a route was saved, then writes the saved values back and forgets them.
     */
    private void restoreLinkMicSpeakerRoute() {
        if (!speakerRouteCaptured) {
            return;
        }
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
            audioManager.setMode(previousAudioMode);
        }
        speakerRouteCaptured = false;
    }

    /**
     * Schedules a bind only when the seat's media is this member's remote container and the policy
     * finds the bound URL or pending task out of date; a new task cancels and replaces the old
     * one.
     */
    private void ensureRemotePlayerBound(SeatBinding binding, LinkMicItemModel member) {
        if (binding == null || member == null || destroyed) {
            return;
        }
        FrameLayout container = remoteMediaContainers.get(member.userId);
        if (container == null || binding.media != container) {
            return;
        }
        RemoteBindTask currentTask = remoteBindTasks.get(member.userId);
        boolean taskMatchesMember = currentTask != null && currentTask.matches(member, container);
        if (!RemoteStreamBindingPolicy.shouldSchedule(
                isConnectedMember(member),
                isLocalPreviewMember(member),
                member.userId,
                member.rtcPullUrl,
                remotePullUrls.get(member.userId),
                taskMatchesMember
        )) {
            return;
        }
        if (currentTask != null) {
            currentTask.cancel();
        }
        RemoteBindTask bindTask = new RemoteBindTask(member, container);
        remoteBindTasks.put(member.userId, bindTask);
        bindTask.start();
    }

    /**
     * Called right after a bind. It bumps the frame version and, for a camera-on member, marks the
     * seat connecting and arms a 6 s first-frame check.
     */
    private void markRemoteFramePending(LinkMicItemModel member) {
        if (member == null || TextUtils.isEmpty(member.userId)) {
            return;
        }
        final String userId = member.userId;
        final int expectedVersion = remoteFrameVersions.containsKey(userId)
                ? remoteFrameVersions.get(userId) + 1
                : 1;
        remoteFrameVersions.put(userId, expectedVersion);
        remoteFirstFrameReady.remove(userId);
        // With the camera off no frame is expected, so no check is armed and the seat leaves both
        // connecting states.
        if (!member.cameraOpened) {
            localPullConnecting.remove(userId);
            localPullReconnecting.remove(userId);
            return;
        }
        localPullConnecting.add(userId);
        localPullReconnecting.remove(userId);
        final String expectedRequestId = member.requestId;
        final String expectedPullUrl = member.rtcPullUrl;
        // Retry the pull if no first frame arrives for this bind in time
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Integer version = remoteFrameVersions.get(userId);
                LinkMicItemModel current = findMember(userId);
                // The retry fires only if nothing happened since: same version, still no frame,
                // and the member still connected with the camera on under the same request and
                // URL. A bind at version 3 followed by a first frame, which makes it 4, lets the
                // check exit.
                if (!destroyed && version != null
                        && version == expectedVersion
                        && !remoteFirstFrameReady.contains(userId)
                        && isConnectedMember(current) && current.cameraOpened
                        && TextUtils.equals(expectedRequestId, current.requestId)
                        && TextUtils.equals(expectedPullUrl, current.rtcPullUrl)) {
                    scheduleRemotePullRetry(current);
                }
            }
        }, 6000L);
    }

    /**
     * Resets a user's frame tracking after a stop or a failed bind.
     */
    private void clearRemoteFrameState(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Bumping the version invalidates any pending first-frame check
        int version = remoteFrameVersions.containsKey(userId) ? remoteFrameVersions.get(userId) + 1 : 1;
        remoteFrameVersions.put(userId, version);
        remoteFirstFrameReady.remove(userId);
        localPullConnecting.remove(userId);
        localPullReconnecting.remove(userId);
    }

    /**
     * Stops every remote container whose user is no longer a connected non-local member and
     * forgets their retry counts.
     */
    private void cleanupRemotePlayers() {
        Set<String> activeUserIds = new HashSet<>();
        for (LinkMicItemModel member : members) {
            if (isConnectedMember(member) && !isLocalPreviewMember(member)) {
                activeUserIds.add(member.userId);
            }
        }
        List<String> staleUserIds = new ArrayList<>();
        for (String userId : remoteMediaContainers.keySet()) {
            if (!activeUserIds.contains(userId)) {
                staleUserIds.add(userId);
            }
        }
        for (String userId : staleUserIds) {
            stopRemotePlayer(userId);
            remotePullRetryCounts.remove(userId);
        }
    }

    /**
     * Full teardown for one user: cancel the bind, stop the pull quietly, detach and forget the
     * container, and invalidate frame checks; the next render creates a fresh container.
     */
    private void stopRemotePlayer(String userId) {
        RemoteBindTask task = remoteBindTasks.get(userId);
        if (task != null) {
            task.cancel();
        }
        String pullUrl = remotePullUrls.remove(userId);
        if (!TextUtils.isEmpty(pullUrl)) {
            stopPullSilently(pullUrl);
        }
        detachFromParent(remoteMediaContainers.remove(userId));
        clearRemoteFrameState(userId);
    }

    /**
     * A stop started here would come back through onPullStateChanged as an unexpected stop and
     * queue a retry; the 1.5 s window covers that report.
     */
    private void stopPullSilently(final String pullUrl) {
        if (TextUtils.isEmpty(pullUrl) || pushManager == null) {
            return;
        }
        // Mark the stop as intentional for a short while
        suppressedPullStops.add(pullUrl);
        pushManager.stopPull(pullUrl);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                suppressedPullStops.remove(pullUrl);
            }
        }, 1500L);
    }

    /**
     * Tasks are cancelled from a copy because cancel removes entries from remoteBindTasks; all
     * tracking maps are cleared afterwards as well.
     */
    private void stopAllRemotePlayers() {
        for (RemoteBindTask task : new ArrayList<>(remoteBindTasks.values())) {
            task.cancel();
        }
        remoteBindTasks.clear();
        for (String userId : new ArrayList<>(remoteMediaContainers.keySet())) {
            stopRemotePlayer(userId);
        }
        remotePullUrls.clear();
        remoteMediaContainers.clear();
        remotePullRetryCounts.clear();
        remotePullRetryScheduled.clear();
        remoteFirstFrameReady.clear();
        remoteFrameVersions.clear();
        localPullReconnecting.clear();
        localPullConnecting.clear();
    }

    /**
     * Queues one delayed rebind per user, request and URL. The delay follows the attempt count: 1
     * s, then 2 s, then 4 s for the third and later, since the stored count stops at 3. The seat
     * shows reconnecting while it waits.
     */
    private void scheduleRemotePullRetry(LinkMicItemModel member) {
        if (member == null || destroyed || !isConnectedMember(member)) {
            return;
        }
        final String retryKey = buildPullRetryKey(member);
        // add returns false when the same key is already queued, so duplicate stop reports fold
        // into one retry.
        if (!remotePullRetryScheduled.add(retryKey)) {
            return;
        }
        int attemptIndex = remotePullRetryCounts.containsKey(member.userId)
                ? remotePullRetryCounts.get(member.userId)
                : 0;
        long delay = PULL_RETRY_DELAYS_MS[Math.min(attemptIndex, PULL_RETRY_DELAYS_MS.length - 1)];
        remotePullRetryCounts.put(member.userId, Math.min(attemptIndex + 1, PULL_RETRY_DELAYS_MS.length));
        remoteFirstFrameReady.remove(member.userId);
        localPullConnecting.remove(member.userId);
        localPullReconnecting.add(member.userId);
        refreshSeatState(member);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A pull start or first frame removes the key, which cancels this retry.
                if (!remotePullRetryScheduled.remove(retryKey)) {
                    return;
                }
                LinkMicItemModel current = findMember(member.userId);
                // The member must still be connected under the same request and URL; any other
                // state is left to the normal render path.
                if (destroyed || !isConnectedMember(current) || !TextUtils.equals(current.requestId, member.requestId) || !TextUtils.equals(current.rtcPullUrl, member.rtcPullUrl)) {
                    return;
                }
                // Stopping drops the container, so renderMembers creates a new one and
                // ensureRemotePlayerBound schedules a fresh bind.
                stopRemotePlayer(member.userId);
                // Added again because stopRemotePlayer cleared it, so the seat keeps the
                // reconnecting status until the new bind marks it connecting.
                localPullReconnecting.add(member.userId);
                renderMembers();
            }
        }, delay);
    }

    /**
     * For user u1, request r9 and URL p the key is u1|r9|p; a new request or URL gives a new key.
     */
    private String buildPullRetryKey(LinkMicItemModel member) {
        return member.userId + "|" + member.requestId + "|" + member.rtcPullUrl;
    }

    /**
     * Removes the view from whatever parent it has; null or parentless views are ignored.
     */
    private void detachFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Server message when present, otherwise the given fallback text.
     */
    private String errorMessage(InteractionError error, String fallback) {
        return error != null && !TextUtils.isEmpty(error.msg) ? error.msg : fallback;
    }

    /**
     * The room-facing component. It installs the push and message callbacks, issues the link-mic
     * server calls and keeps the local guest's state machine in step with snapshots. Server and
     * push manager callbacks are posted to the view's queue before they touch shared fields.
     */
    private class Component extends BaseComponent {
        /**
         * Reads the live model and push manager and installs callbacks; nothing is fetched until
         * the room is entered.
         */
        @Override
        public void onInit(LiveContext context) {
            super.onInit(context);
            Logger.i(TAG, "render pipeline=stable-surface-layer-v4");
            // Without the feature flag or room support the stage stays hidden and no callbacks are
            // installed, so later guards on pushManager or sessionContext return early.
            if (!LinkMicFeature.isEnabled() || !supportLinkMic()) {
                stage.setVisibility(GONE);
                return;
            }

            liveModel = context.getLiveModel();
            sessionContext = context;
            anchorId = liveModel.anchorId;
            mainUserId = anchorId;
            pushManager = context.getLiveLinkMicPushManager();
            installPushCallback();
            installMessageListener();
        }

        @Override
        public void onEnterRoomSuccess(LiveModel liveModel) {
            // First fetch after entering; later snapshots come from polling, messages and replies.
            fetchMeetingInfo(true);
        }

        /**
         * Every push manager callback is re-posted to this view's queue, so its handler runs on
         * the main thread.
         */
        private void installPushCallback() {
            pushCallback = new LiveLinkMicPushManager.Callback() {
                @Override
                public void onEvent(final LiveEvent event, Map<String, Object> params) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleLocalPushEvent(event);
                        }
                    });
                }

                @Override
                public void onMicrophoneVolumeUpdate(final int volume) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleLocalMicrophoneVolume(volume);
                        }
                    });
                }

                @Override
                public void onPullStateChanged(final String pullUrl, final boolean started) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleRemotePullState(pullUrl, started);
                        }
                    });
                }

                @Override
                public void onFirstRemoteVideoFrameDrawn(final String pullUrl) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handleFirstRemoteVideoFrameDrawn(pullUrl);
                        }
                    });
                }
            };
            pushManager.setCallback(pushCallback);
        }

        /**
         * Most room messages only trigger a refetch, so the snapshot stays the source of state;
         * stop-live, rejection, kick and speaking updates also act directly.
         */
        private void installMessageListener() {
            messageListener = new SimpleOnMessageListener() {
                @Override
                public void onStopLive(AUIMessageModel<StopLiveModel> messageModel) {
                    // A stopped live ends any local link-mic state of a viewer at once.
                    if (!isOwner() && connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                        stopLocalPushAndReset(false, false);
                    }
                }

                @Override
                public void onApplyJoinLinkMic(AUIMessageModel<ApplyJoinLinkMicModel> messageModel) {
                    if (isOwner()) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onCancelApplyJoinLinkMic(AUIMessageModel<CancelApplyJoinLinkMicModel> messageModel) {
                    if (isOwner()) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onHandleApplyJoinLinkMic(AUIMessageModel<HandleApplyJoinLinkMicModel> messageModel) {
                    // A viewer takes only the anchor's answer. An answer about another request, or
                    // an approval, just refetches; a rejection of its own request ends the local
                    // session at once.
                    if (isOwner() || messageModel == null || messageModel.data == null || !isAnchorMessage(messageModel)) {
                        return;
                    }
                    if (!isOwnRequest(messageModel.data.requestId)) {
                        fetchMeetingInfo(false);
                        return;
                    }
                    if (messageModel.data.agree) {
                        fetchMeetingInfo(false);
                        return;
                    }
                    connectionState.transition(LinkMicConnectionStateMachine.Event.APPLICATION_REJECTED);
                    // Marking the departure as an application makes finishLocalSession post the
                    // rejection event.
                    departureApplication = true;
                    finishLocalSession(false, false);
                    showToast("主播暂未同意您的连线申请");
                    fetchMeetingInfo(false);
                }

                @Override
                public void onJoinLinkMic(AUIMessageModel<JoinLinkMicModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onLeaveLinkMic(AUIMessageModel<LeaveLinkMicModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onKickUserFromLinkMic(AUIMessageModel<KickUserFromLinkMicModel> messageModel) {
                    if (isOwner() || messageModel == null || messageModel.data == null
                            || !isAnchorMessage(messageModel)
                            || !isOwnRequest(messageModel.data.requestId)) {
                        return;
                    }
                    // Quality-exit path: the publish stops and the session ends locally without a
                    // server call, posting the kick event.
                    beginLocalDeparture(false, true, false);
                    showToast("主播已断开本次连线");
                    fetchMeetingInfo(false);
                }

                @Override
                public void onMicStatusUpdate(AUIMessageModel<MicStatusUpdateModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onCameraStatusUpdate(AUIMessageModel<CameraStatusUpdateModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onCommandMicUpdate(AUIMessageModel<CommandUpdateMicModel> messageModel) {
                    // Only a close command from the anchor while this viewer pushes triggers a
                    // refetch; syncLocalCaptureFromServer applies the mute when the new snapshot
                    // arrives.
                    if (isOwner() || !connectionState.hasActivePush() || !isAnchorMessage(messageModel)) {
                        return;
                    }
                    if (messageModel != null && messageModel.data != null && !messageModel.data.needOpenMic) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onCommandCameraUpdate(AUIMessageModel<CommandUpdateCameraModel> messageModel) {
                    if (isOwner() || !connectionState.hasActivePush() || !isAnchorMessage(messageModel)) {
                        return;
                    }
                    if (messageModel != null && messageModel.data != null && !messageModel.data.needOpenCamera) {
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onLinkMicSessionUpdate(AUIMessageModel<LinkMicSessionUpdateModel> messageModel) {
                    if (messageModel != null && messageModel.data != null && !isOwner()
                            && isAnchorMessage(messageModel)
                            && messageModel.data.revision > meetingRevision) {
                        // 只有版本比当前快照新时才刷新。
                        fetchMeetingInfo(false);
                    }
                }

                @Override
                public void onLinkMicNetworkStatusUpdate(AUIMessageModel<LinkMicNetworkStatusUpdateModel> messageModel) {
                    fetchMeetingInfo(false);
                }

                @Override
                public void onLinkMicSpeakingUpdate(AUIMessageModel<LinkMicSpeakingUpdateModel> messageModel) {
                    // A member with no request id accepts any update; otherwise the message must
                    // carry its current request id, so updates from an earlier session are
                    // ignored.
                    if (messageModel == null || messageModel.senderInfo == null || messageModel.data == null) {
                        return;
                    }
                    LinkMicItemModel sender = findMember(messageModel.senderInfo.userId);
                    if (sender != null && (TextUtils.isEmpty(sender.requestId)
                            || TextUtils.equals(sender.requestId, messageModel.data.requestId))) {
                        updateSpeakingState(sender.userId, messageModel.data.speaking);
                    }
                }
            };
            getMessageService().addMessageListener(messageListener);
        }

        /**
         * True only when the message's sender is the anchor.
         */
        private boolean isAnchorMessage(AUIMessageModel<?> messageModel) {
            return messageModel != null && messageModel.senderInfo != null
                    && TextUtils.equals(anchorId, messageModel.senderInfo.userId);
        }

        /**
         * Uses the listed member's request id when present and the pending one otherwise; two
         * empty ids never match.
         */
        private boolean isOwnRequest(String requestId) {
            LinkMicItemModel member = findLocalMember();
            String localRequestId = member == null ? pendingRequestId : member.requestId;
            return !TextUtils.isEmpty(requestId) && !TextUtils.isEmpty(localRequestId)
                    && TextUtils.equals(requestId, localRequestId);
        }

        /**
         * Guard for local async replies: false after destroy or once the pending request changed.
         */
        private boolean isCurrentLocalRequest(String requestId) {
            return !destroyed && !TextUtils.isEmpty(requestId)
                    && TextUtils.equals(requestId, pendingRequestId);
        }

        /**
         * One fetch at a time. A call while busy, after destroy or without a live id only re-arms
         * the poll; both outcomes clear the in-flight flag on the main thread, and an error
         * re-arms the poll.
         */
        private void fetchMeetingInfo(boolean initializing) {
            // Removing first keeps a single queued poll whichever path follows.
            removeCallbacks(refreshRunnable);
            if (destroyed || fetchInFlight || TextUtils.isEmpty(getLiveId())) {
                if (!destroyed) {
                    scheduleRefresh();
                }
                return;
            }
            fetchInFlight = true;
            GetMeetingInfoRequest request = new GetMeetingInfoRequest();
            request.id = getLiveId();
            AppServerApi.instance().getMeetingInfo(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            fetchInFlight = false;
                            applyMeetingInfo(meetingInfo);
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            fetchInFlight = false;
                            scheduleRefresh();
                        }
                    });
                }
            });
        }

        /**
         * The owner always is; a viewer only after server confirmation, while joined, and while
         * listed past CONNECTING.
         */
        private boolean isRtcStageParticipant() {
            if (isOwner()) {
                return true;
            }
            if (!localServerConfirmed || !connectionState.isJoined()) {
                return false;
            }
            LinkMicItemModel member = findLocalMember();
            return member != null && isConnectedMember(member);
        }

        /**
         * Re-arms the single poll timer.
         */
        private void scheduleRefresh() {
            removeCallbacks(refreshRunnable);
            if (destroyed) {
                return;
            }
            // Poll faster for the owner or while this viewer has a link-mic state; idle viewers poll slowly.
            boolean active = isOwner() || connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE;
            postDelayed(refreshRunnable, active ? 5_000 : 15_000);
        }

        /**
         * For an idle viewer with no request of its own, any entry the server still lists for this
         * user is left over. It starts one departure per leftover request id and removes the
         * member entry from this snapshot so it is not drawn.
         */
        private void discardStaleLocalSnapshotIfNeeded(MeetingInfo meetingInfo) {
            if (isOwner() || destroyed
                    || connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE
                    || !TextUtils.isEmpty(pendingRequestId)
                    || localTransportStarted || localPushStarting) {
                return;
            }
            LinkMicItemModel localMember = findLocalMember();
            LinkMicApplicationModel localApplication = findOwnApplication(meetingInfo);
            // Nothing left over: reset the cleanup state so a later leftover is handled again.
            if (localMember == null && localApplication == null) {
                staleLocalCleanupInFlight = false;
                staleLocalRequestId = null;
                return;
            }
            String staleRequestId = localMember != null ? localMember.requestId : localApplication.requestId;
            if (TextUtils.isEmpty(staleRequestId)) {
                return;
            }
            // A new request id replaces the tracked one; the same id already in flight is not sent
            // again.
            if (!staleLocalCleanupInFlight || !TextUtils.equals(staleLocalRequestId, staleRequestId)) {
                staleLocalCleanupInFlight = true;
                staleLocalRequestId = staleRequestId;
                // With no member entry the departure cancels the application; a member entry is
                // left instead.
                requestStaleLocalDeparture(staleRequestId, localMember == null);
            }
            if (localMember != null) {
                members.remove(localMember);
                if (TextUtils.equals(mainUserId, localMember.userId)) {
                    mainUserId = anchorId;
                }
            }
        }

        /**
         * Replies for a request id no longer tracked are dropped; a confirmed reply with a
         * snapshot is applied, anything else refetches.
         */
        private void requestStaleLocalDeparture(String staleRequestId, boolean clearApplication) {
            DepartureCoordinator.request(getLiveId(), anchorId, staleRequestId, clearApplication,
                    getMessageService(), new DepartureCompletion() {
                        @Override
                        public void onComplete(boolean success, MeetingInfo departedSnapshot) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.equals(staleLocalRequestId, staleRequestId)) {
                                        return;
                                    }
                                    staleLocalCleanupInFlight = false;
                                    staleLocalRequestId = null;
                                    if (destroyed) {
                                        return;
                                    }
                                    if (success && departedSnapshot != null) {
                                        applyMeetingInfo(departedSnapshot);
                                    } else {
                                        // No usable snapshot from the departure; re-fetch the meeting info.
                                        fetchMeetingInfo(false);
                                    }
                                }
                            });
                        }
                    });
        }

        /**
         * Aligns the viewer's state machine with the snapshot in this order: leaving, session
         * closed, listed as member, listed as applicant, absent. It is skipped for the owner and
         * while leftover cleanup runs.
         */
        private void reconcileLocalState(MeetingInfo meetingInfo) {
            if (isOwner() || staleLocalCleanupInFlight) {
                return;
            }
            LinkMicItemModel localMember = findLocalMember();
            LinkMicApplicationModel ownApplication = findOwnApplication(meetingInfo);

            // While leaving, the session finishes only once the server lists neither a member nor
            // an application for this viewer.
            if (connectionState.isLeaving()) {
                if (localMember == null && ownApplication == null) {
                    finishLocalSession(false, departureFailed);
                }
                return;
            }
            // A closed session ends any local state at once.
            if (!sessionEnabled) {
                if (connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                    stopLocalPushAndReset(false, false);
                }
                return;
            }

            // The server's member entry wins: its request id and media flags replace the local
            // ones.
            if (localMember != null) {
                pendingRequestId = localMember.requestId;
                desiredMicOpened = localMember.micOpened;
                desiredCameraOpened = localMember.cameraOpened;
                localServerConfirmed = isConnectedMember(localMember);
                // CONNECTING means the anchor accepted. An idle viewer jumps straight there, and
                // the publish starts if it is not already running.
                if ("CONNECTING".equals(localMember.state)) {
                    if (connectionState.getState() == LinkMicConnectionStateMachine.State.IDLE) {
                        connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                    } else {
                        connectionState.transition(LinkMicConnectionStateMachine.Event.APPLICATION_ACCEPTED);
                    }
                    postEvent("LinkMicConnecting");
                    if (!localTransportStarted && !localPushStarting) {
                        startLocalPush();
                    }
                } else if (isConnectedMember(localMember)) {
                    if (!localTransportStarted && !localPushStarting) {
                        // The server lists this member as connected but the local push is not running:
                        // restart it through CONNECTING.
                        connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                        postEvent("LinkMicConnecting");
                        startLocalPush();
                    } else if (localFirstFrameObserved) {
                        restoreConnectedNetworkState(localMember.networkState);
                        notifyLocalRtcSessionStarted();
                    }
                }
                syncLocalCaptureFromServer(localMember);
                return;
            }

            // Only an application is listed: restore APPLYING with its media choices.
            if (ownApplication != null) {
                pendingRequestId = ownApplication.requestId;
                desiredMicOpened = ownApplication.micOpened;
                desiredCameraOpened = ownApplication.cameraOpened;
                localServerConfirmed = false;
                if (!connectionState.isApplying()) {
                    connectionState.restore(LinkMicConnectionStateMachine.State.APPLYING);
                }
                postEvent("LinkMicApplying");
                return;
            }

            // Absent from both lists while active: with a live push a quick heartbeat asks the
            // server, and only a 403, 404 or 409 reply ends the session; without one the state is
            // reset at once.
            if (connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                if (connectionState.hasActivePush()) {
                    // Keep the active RTC session and let the member heartbeat confirm the removal.
                    Logger.w(TAG, "local member missing from meeting snapshot, keep RTC session until lease heartbeat confirms removal, requestId=" + pendingRequestId);
                    scheduleMemberHeartbeat(1L);
                    return;
                }
                stopLocalPushAndReset(false, false);
            }
            localServerConfirmed = false;
        }

        /**
         * Any value other than POOR or RECONNECTING restores CONNECTED.
         */
        private void restoreConnectedNetworkState(String networkState) {
            if ("POOR".equals(networkState)) {
                connectionState.restore(LinkMicConnectionStateMachine.State.NETWORK_POOR);
            } else if ("RECONNECTING".equals(networkState)) {
                connectionState.restore(LinkMicConnectionStateMachine.State.RECONNECTING);
            } else {
                connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTED);
            }
        }

        /**
         * Creates a fresh request id, moves to APPLYING and submits the application; the anchor is
         * told by message only after the server accepted it.
         */
        private void applyForLinkMic(boolean micOpened, boolean cameraOpened) {
            // Refused while the session is closed or another request is under way, with the
            // rejection event posted either way.
            if (!sessionEnabled || connectionState.getState() != LinkMicConnectionStateMachine.State.IDLE) {
                showToast(sessionEnabled ? "连线申请正在处理中" : "主播暂未开启观众连线");
                postEvent("RejectJoinLinMicWhenAnchorAgree");
                return;
            }
            desiredMicOpened = micOpened;
            desiredCameraOpened = cameraOpened;
            // A UUID without dashes gives a 32-character hex id.
            pendingRequestId = UUID.randomUUID().toString().replace("-", "");
            final String requestId = pendingRequestId;
            localServerConfirmed = false;
            connectionState.transition(LinkMicConnectionStateMachine.Event.APPLY_SUBMITTED);

            LinkMicApplyRequest request = new LinkMicApplyRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.micOpened = micOpened;
            request.cameraOpened = cameraOpened;
            AppServerApi.instance().applyLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply arriving after a cancel or a newer application is ignored.
                            if (!isCurrentLocalRequest(requestId) || !connectionState.isApplying()) {
                                return;
                            }
                            applyMeetingInfo(meetingInfo);
                            getMessageService().applyJoinLinkMic(anchorId, requestId,
                                    desiredMicOpened, desiredCameraOpened, meetingRevision, null);
                            showToast("申请已发送，等待主播处理");
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.isApplying()) {
                                return;
                            }
                            // Failure clears the request so a new application can start.
                            pendingRequestId = null;
                            connectionState.transition(LinkMicConnectionStateMachine.Event.CONNECTION_FAILED);
                            postEvent("RejectJoinLinMicWhenAnchorAgree");
                            showToast(errorMessage(error, "提交连线申请失败"));
                        }
                    });
                }
            });
        }

        /**
         * Only an applicant can cancel; it goes through the normal departure so the server drops
         * the application.
         */
        private void cancelApplication() {
            if (!connectionState.isApplying()) {
                return;
            }
            beginLocalDeparture(true, false, false);
        }

        /**
         * Starts the guest's RTC publish for the pending request. It refuses to run twice, needs a
         * publish URL and microphone permission, starts the preview only if the camera is wanted
         * and allowed, and arms a 15 s connect timeout. Publish failures go to transport recovery
         * rather than ending the session.
         */
        private void startLocalPush() {
            if (destroyed || isOwner() || localPushStarting
                    || localTransportStarted || localTransportRecoveryScheduled
                    || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            if (liveModel == null || liveModel.linkInfo == null
                    || TextUtils.isEmpty(liveModel.linkInfo.rtcPushUrl)) {
                failLocalConnection("连线地址无效");
                return;
            }
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                failLocalConnection("连线需要麦克风权限");
                return;
            }
            localPushStarting = true;
            localFirstFrameObserved = false;
            localConfirmInFlight = false;
            connectionState.transition(LinkMicConnectionStateMachine.Event.APPLICATION_ACCEPTED);
            postEvent("LinkMicConnecting");

            try {
                localPreviewStarted = false;
                enableLinkMicSpeakerRoute();
                // Publish starts with the camera muted; it is unmuted afterwards if the camera was requested.
                pushManager.setCameraMuted(true);
                if (desiredCameraOpened && hasPermission(Manifest.permission.CAMERA)) {
                    ensureLocalPreviewStarted();
                } else {
                    // Without camera permission the camera counts as unwanted for this session.
                    desiredCameraOpened = false;
                }
                pushManager.setMute(!desiredMicOpened);
                if (!pushManager.startPublishRequest(liveModel.linkInfo.rtcPushUrl)) {
                    scheduleLocalTransportRecovery("start RTC publish request failed");
                    return;
                }
                localTransportStarted = true;
                // The camera is unmuted only after the publish request was accepted.
                pushManager.setCameraMuted(!desiredCameraOpened);
                removeCallbacks(connectTimeoutRunnable);
                postDelayed(connectTimeoutRunnable, 15 * 1000);
                // The heartbeat starts with the transport, before the server confirms the member.
                scheduleMemberHeartbeat();
            } catch (Exception exception) {
                scheduleLocalTransportRecovery("start RTC publish threw " + exception.getClass().getSimpleName());
            }
        }

        /**
         * Preview events are tracked in any state; the others act only for a viewer with an active
         * push.
         */
        private void handleLocalPushEvent(LiveEvent liveEvent) {
            if (liveEvent == LiveEvent.PREVIEW_STARTED) {
                localPreviewStarted = true;
            } else if (liveEvent == LiveEvent.PREVIEW_STOPPED) {
                localPreviewStarted = false;
                // A preview that stops during an active push while the camera is wanted is started
                // again on the next pass of the queue.
                if (!tearingDownLocalPush
                        && !isOwner()
                        && connectionState.hasActivePush()
                        && desiredCameraOpened) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ensureLocalPreviewStarted();
                        }
                    });
                }
            }
            if (destroyed || isOwner() || liveEvent == null || !connectionState.hasActivePush()) {
                return;
            }
            switch (liveEvent) {
                case FIRST_FRAME_PUSHED:
                    localFirstFrameObserved = true;
                    // First frame: an unconfirmed member asks the server to confirm; an already
                    // confirmed one, as after a restart, marks recovery done and reports a normal
                    // network.
                    if (!localServerConfirmed) {
                        confirmLocalLinkMic();
                    } else {
                        markLocalTransportRecovered();
                        connectionState.transition(LinkMicConnectionStateMachine.Event.FIRST_FRAME_CONFIRMED);
                        localPushStarting = false;
                        removeCallbacks(connectTimeoutRunnable);
                        removeCallbacks(reconnectTimeoutRunnable);
                        updateOwnNetworkState("NORMAL");
                        notifyLocalRtcSessionStarted();
                    }
                    break;
                case NETWORK_POOR:
                    connectionState.transition(LinkMicConnectionStateMachine.Event.NETWORK_BECAME_POOR);
                    updateOwnNetworkState("POOR");
                    break;
                case NETWORK_RECOVERY:
                case RECONNECT_SUCCESS:
                    removeCallbacks(reconnectTimeoutRunnable);
                    // A recovery counts as connected only with a frame seen and the server's
                    // confirmation; otherwise the viewer goes back to CONNECTING.
                    if (localFirstFrameObserved && localServerConfirmed) {
                        markLocalTransportRecovered();
                        connectionState.transition(LinkMicConnectionStateMachine.Event.NETWORK_RECOVERED);
                        updateOwnNetworkState("NORMAL");
                    } else {
                        connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                        postEvent("LinkMicConnecting");
                        updateOwnNetworkState("CONNECTING");
                    }
                    break;
                case CONNECTION_LOST:
                case RECONNECT_START:
                    connectionState.transition(LinkMicConnectionStateMachine.Event.RECONNECT_STARTED);
                    updateOwnNetworkState("RECONNECTING");
                    removeCallbacks(reconnectTimeoutRunnable);
                    // If no recovery arrives within 20 s the connection ends.
                    postDelayed(reconnectTimeoutRunnable, 20000L);
                    break;
                case CONNECTION_FAIL:
                case RECONNECT_FAIL:
                    if (!tearingDownLocalPush) {
                        scheduleLocalTransportRecovery("RTC connection failed");
                    }
                    break;
                case PUSH_STOPPED:
                    // A stop during teardown or within 1.5 s after it was deliberate.
                    if (!tearingDownLocalPush && System.currentTimeMillis() >= suppressPushStoppedUntilMs) {
                        scheduleLocalTransportRecovery("RTC push stopped unexpectedly");
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Tells the server the first frame was pushed. On success the member is marked confirmed,
         * timeouts are cleared, the snapshot is applied and join, mic and camera messages go out
         * with the new revision.
         */
        private void confirmLocalLinkMic() {
            if (localConfirmInFlight || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            // 传输确认必须绑定本地申请，避免被其他成员回调影响。
            final String requestId = pendingRequestId;
            localConfirmInFlight = true;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            AppServerApi.instance().confirmLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is dropped unless the same request is still pushing with a
                            // frame seen.
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()
                                    || !localFirstFrameObserved) {
                                return;
                            }
                            localConfirmInFlight = false;
                            localPushStarting = false;
                            localServerConfirmed = true;
                            markLocalTransportRecovered();
                            removeCallbacks(connectTimeoutRunnable);
                            connectionState.transition(LinkMicConnectionStateMachine.Event.FIRST_FRAME_CONFIRMED);
                            applyMeetingInfo(meetingInfo);
                            LinkMicItemModel localMember = findLocalMember();
                            if (localMember != null) {
                                getMessageService().joinLinkMic(localMember.rtcPullUrl, localMember.requestId, meetingRevision,
                                        null);
                                getMessageService().updateMicStatus(localMember.micOpened, localMember.requestId, meetingRevision, null);
                                getMessageService().updateCameraStatus(localMember.cameraOpened, localMember.requestId, meetingRevision,
                                        null);
                            }
                            notifyLocalRtcSessionStarted();
                            // 周期回报当前成员自己的连接状态。
                            scheduleMemberHeartbeat();
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            localConfirmInFlight = false;
                            scheduleLocalTransportRecovery("confirm linked-mic member failed: " + errorMessage(error, "unknown"));
                        }
                    });
                }
            });
        }

        /**
         * Reports the viewer's network state for its request. Only one update is in flight; later
         * states wait in a single slot where the newest wins, so POOR then NORMAL while busy
         * leaves just NORMAL to send.
         */
        private void updateOwnNetworkState(String networkState) {
            if (isOwner() || !connectionState.hasActivePush() || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            if (networkUpdateInFlight) {
                queuedNetworkState = networkState;
                return;
            }
            networkUpdateInFlight = true;
            final String requestId = pendingRequestId;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.networkState = networkState;
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            networkUpdateInFlight = false;
                            applyMeetingInfo(meetingInfo);
                            getMessageService().updateLinkMicNetworkStatus(requestId, networkState, meetingRevision, null);
                            sendQueuedNetworkState();
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            networkUpdateInFlight = false;
                            // On failure the state is queued again unless a newer one is already
                            // waiting, the meeting info is refreshed, and the queue is retried
                            // after 3 seconds.
                            if (TextUtils.isEmpty(queuedNetworkState)) {
                                queuedNetworkState = networkState;
                            }
                            fetchMeetingInfo(false);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendQueuedNetworkState();
                                }
                            }, 3000L);
                        }
                    });
                }
            });
        }

        /**
         * Sends the waiting state, emptying the slot first so a new state can queue behind it.
         */
        private void sendQueuedNetworkState() {
            if (TextUtils.isEmpty(queuedNetworkState)) {
                return;
            }
            String nextState = queuedNetworkState;
            queuedNetworkState = null;
            updateOwnNetworkState(nextState);
        }

        /**
         * Regular heartbeat interval, 10 s.
         */
        private void scheduleMemberHeartbeat() {
            scheduleMemberHeartbeat(10000L);
        }

        /**
         * Replaces any queued heartbeat. Nothing is queued unless a viewer has an active push, and
         * the delay is at least 1 ms.
         */
        private void scheduleMemberHeartbeat(long delayMs) {
            removeCallbacks(heartbeatRunnable);
            if (destroyed || isOwner() || !connectionState.hasActivePush()) {
                return;
            }
            postDelayed(heartbeatRunnable, Math.max(1L, delayMs));
        }

        /**
         * Reports the current network state so the server keeps the membership, and applies the
         * returned snapshot.
         */
        private void sendMemberHeartbeat() {
            if (destroyed || isOwner() || heartbeatInFlight || !connectionState.hasActivePush()
                    || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            heartbeatInFlight = true;
            final String requestId = pendingRequestId;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.networkState = currentLocalNetworkState();
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            heartbeatInFlight = false;
                            heartbeatFailureCount = 0;
                            applyMeetingInfo(meetingInfo);
                            scheduleMemberHeartbeat();
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            heartbeatInFlight = false;
                            // 403, 404 and 409 mean the server no longer holds the membership, so
                            // the session ends; other errors keep RTC running and retry.
                            if (error != null
                                    && ("403".equals(error.code) || "404".equals(error.code)
                                    || "409".equals(error.code))) {
                                Logger.w(TAG, "link-mic lease no longer exists, requestId=" + requestId + ", error="
                                        + error);
                                stopLocalPushAndReset(false, false);
                                return;
                            }
                            heartbeatFailureCount++;
                            Logger.w(TAG, "link-mic heartbeat failed, keep active RTC session and retry, requestId="
                                    + requestId + ", failureCount=" + heartbeatFailureCount + ", error=" + error);
                            // Failure count 1 gives 3000 ms, 2 gives 6000 ms, 3 and above 9000 ms;
                            // the 10 s cap is never reached.
                            long retryDelay = Math.min(10000L,
                                    Math.min(heartbeatFailureCount, 3) * 3000L);
                            scheduleMemberHeartbeat(retryDelay);
                        }
                    });
                }
            });
        }

        /**
         * Maps the state machine to the strings the server takes; every other state reports
         * NORMAL.
         */
        private String currentLocalNetworkState() {
            switch (connectionState.getState()) {
                case RECONNECTING:
                    return "RECONNECTING";
                case CONNECTING:
                    return "CONNECTING";
                case NETWORK_POOR:
                    return "POOR";
                default:
                    return "NORMAL";
            }
        }

        /**
         * Sends the viewer's mic or camera change, where null means unchanged. Turning the camera
         * on needs permission. A change asked while one is in flight is queued per field and sent
         * when the first returns.
         */
        private void updateOwnMedia(final Boolean micOpened, final Boolean cameraOpened, final boolean showResultToast) {
            if (isOwner() || !connectionState.hasActivePush() || TextUtils.isEmpty(pendingRequestId)) {
                return;
            }
            if (Boolean.TRUE.equals(cameraOpened) && !hasPermission(Manifest.permission.CAMERA)) {
                showToast("开启摄像头需要相机权限");
                return;
            }
            if (localMediaMutationInFlight) {
                if (micOpened != null) {
                    queuedMicOpened = micOpened;
                }
                if (cameraOpened != null) {
                    queuedCameraOpened = cameraOpened;
                }
                return;
            }
            localMediaMutationInFlight = true;
            final String requestId = pendingRequestId;
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.micOpened = micOpened;
            request.cameraOpened = cameraOpened;
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            localMediaMutationInFlight = false;
                            applyMeetingInfo(meetingInfo);
                            LinkMicItemModel localMember = findLocalMember();
                            if (localMember != null) {
                                if (micOpened != null) {
                                    getMessageService().updateMicStatus(localMember.micOpened, localMember.requestId,
                                            meetingRevision, null);
                                }
                                if (cameraOpened != null) {
                                    getMessageService().updateCameraStatus(localMember.cameraOpened, localMember.requestId,
                                            meetingRevision, null);
                                }
                                // The toast names the mic whenever the mic was in the request,
                                // otherwise the camera, and reports the server's resulting value.
                                if (showResultToast) {
                                    if (micOpened != null) {
                                        showToast(localMember.micOpened ? "麦克风已开启" : "麦克风已静音");
                                    } else {
                                        showToast(localMember.cameraOpened ? "摄像头已开启" : "摄像头已关闭");
                                    }
                                }
                            }
                            sendQueuedLocalMedia();
                        }
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentLocalRequest(requestId) || !connectionState.hasActivePush()) {
                                return;
                            }
                            localMediaMutationInFlight = false;
                            showToast(errorMessage(error, "操作失败，请重试"));
                            fetchMeetingInfo(false);
                            sendQueuedLocalMedia();
                        }
                    });
                }
            });
        }

        /**
         * Sends both queued fields in one request without a toast.
         */
        private void sendQueuedLocalMedia() {
            if (queuedMicOpened == null && queuedCameraOpened == null) {
                return;
            }
            Boolean nextMic = queuedMicOpened;
            Boolean nextCamera = queuedCameraOpened;
            queuedMicOpened = null;
            queuedCameraOpened = null;
            updateOwnMedia(nextMic, nextCamera, false);
        }

        /**
         * Applies the server's mic and camera flags to the local capture, so an anchor mute takes
         * effect here.
         */
        private void syncLocalCaptureFromServer(LinkMicItemModel local) {
            if (local == null || isOwner() || !connectionState.hasActivePush()) return;
            desiredMicOpened = local.micOpened;
            desiredCameraOpened = local.cameraOpened;
            try {
                pushManager.setMute(!local.micOpened);
                if (local.cameraOpened) {
                    if (hasPermission(Manifest.permission.CAMERA)) {
                        ensureLocalPreviewStarted();
                        pushManager.setCameraMuted(false);
                    } else if (!localMediaMutationInFlight) {
                        // Without camera permission, report the camera as closed.
                        updateOwnMedia(null, false, false);
                    }
                } else {
                    pushManager.setCameraMuted(true);
                }
            } catch (Exception ignored) {
                // Capture errors are ignored; the server state is still applied below.
            }
            // A muted mic cannot be speaking, so any speaking state is withdrawn.
            if (!local.micOpened && localSpeaking) {
                localSpeaking = false;
                publishLocalSpeaking(false);
            }
            postEvent("LinkMicLocalStateChanged", local.micOpened, local.cameraOpened);
            refreshSeatState(local);
        }

        /**
         * Turns volume reports into speaking on and off edges; only changes are published. The
         * owner needs an open session, and a viewer must be joined with the mic on. Reports of 10,
         * 20, 25 and 12 publish on at 20 and off at 12.
         */
        private void handleLocalMicrophoneVolume(int volume) {
            boolean active;
            if (isOwner()) {
                if (!sessionEnabled) {
                    return;
                }
                active = volume >= VOLUME_THRESHOLD;
                if (active == localSpeaking) {
                    return;
                }
                localSpeaking = active;
                publishLocalSpeaking(active);
                return;
            }
            LinkMicItemModel local = findLocalMember();
            if (!connectionState.isJoined() || local == null || !local.micOpened) {
                return;
            }
            active = volume >= VOLUME_THRESHOLD;
            if (active == localSpeaking) {
                return;
            }
            localSpeaking = active;
            publishLocalSpeaking(active);
        }

        /**
         * Keeps the local preview bound to the shared container. The policy decides whether to
         * schedule a new bind from whether push is set up, the preview should show, it is already
         * attached and a matching task is pending.
         */
        private void ensureLocalPreviewTarget(LinkMicItemModel local) {
            if (pushManager == null || local == null || !isLocalPreviewMember(local)) {
                return;
            }
            boolean owner = isOwner();
            // A viewer with the camera off both locally and on the server needs no preview.
            if (!owner && !desiredCameraOpened && !local.cameraOpened) return;
            boolean configured = owner
                    || connectionState.hasActivePush();
            boolean shown = owner || desiredCameraOpened || local.cameraOpened;
            boolean preferredAttached = boundLocalPreviewContainer == localPreviewContainer
                    && (owner || localPreviewStarted);
            boolean pending = localPreviewBindTask != null
                    && localPreviewBindTask.matches(localPreviewContainer, owner);
            if (!LocalPreviewBindingPolicy.shouldSchedule(configured, shown, preferredAttached, pending)) {
                // A matching pending task is nudged to run again rather than replaced.
                if (pending) {
                    localPreviewContainer.post(localPreviewBindTask);
                }
                return;
            }
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            localPreviewBindTask = new LocalPreviewBindTask(localPreviewContainer, owner);
            localPreviewBindTask.start();
        }

        /**
         * Binds the preview only if this user is listed.
         */
        private void ensureLocalPreviewStarted() {
            LinkMicItemModel local = findLocalMember();
            if (local != null) ensureLocalPreviewTarget(local);
        }

        /**
         * Moves the owner's preview back to the anchor's own view. True means done or not needed,
         * false means try later: the view is not a FrameLayout, is not attached and sized, or the
         * update failed.
         */
        private boolean restoreOwnerPreviewTarget() {
            if (!isOwner() || pushManager == null || sessionContext == null) return true;
            View preview = sessionContext.getAnchorPreviewHolder().getPreviewView();
            if (!(preview instanceof FrameLayout)) return false;
            FrameLayout owner = (FrameLayout) preview;
            if (boundLocalPreviewContainer == owner) return true;
            if (!LocalPreviewBindingPolicy.isViewReady(owner.getWindowToken() != null,
                    owner.getWidth(), owner.getHeight())) {
                Logger.w(TAG, "owner big preview is not ready");
                return false;
            }
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            boolean restored = pushManager.updatePreview(owner, true);
            if (restored) {
                boundLocalPreviewContainer = owner;
                localPreviewStarted = true;
            }
            return restored;
        }

        /**
         * Asks the policy whether the shared preview must stay bound while no stage is drawn,
         * given role, current binding and any running or starting push.
         */
        private boolean shouldPreserveLocalPreviewTarget() {
            return LocalPreviewBindingPolicy.shouldPreserveDuringSnapshotGap(isOwner(),
                    boundLocalPreviewContainer == localPreviewContainer,
                    connectionState.hasActivePush()
                            || localPushStarting
                            || localTransportStarted);
        }

        /**
         * Updates the own seat, then broadcasts with the pending request id.
         */
        private void publishLocalSpeaking(boolean speaking) {
            updateSpeakingState(getUserId(), speaking);
            getMessageService().updateLinkMicSpeaking(pendingRequestId, speaking, null);
        }

        /**
         * Bumps the user's version, then shows or hides the ring; a speaking update expires after
         * 1.5 s unless a newer one arrived.
         */
        private void updateSpeakingState(String userId, boolean speaking) {
            if (TextUtils.isEmpty(userId)) return;
            int version = speakingVersions.containsKey(userId)
                    ? speakingVersions.get(userId) + 1 : 1;
            speakingVersions.put(userId, version);
            if (speaking) {
                speakingUserIds.add(userId);
                // Clear the speaking state after 1.5 s unless a newer update arrived.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Integer current = speakingVersions.get(userId);
                        if (current != null && current == version) {
                            speakingUserIds.remove(userId);
                            refreshSeatState(findMember(userId));
                        }
                    }
                }, 1500);
            } else {
                speakingUserIds.remove(userId);
            }
            refreshSeatState(findMember(userId));
        }

        /**
         * Runtime permission check against the view's context.
         */
        private boolean hasPermission(String permission) {
            return ContextCompat.checkSelfPermission(getContext(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * A stop inside the silent window is swallowed and its entry consumed; any other stop
         * clears the frame flag and queues a retry. A start resets retry tracking and, for the
         * owner, re-pushes the mix.
         */
        private void handleRemotePullState(String pullUrl, boolean pulling) {
            if (TextUtils.isEmpty(pullUrl) || (!pulling && suppressedPullStops.remove(pullUrl))) return;
            LinkMicItemModel member = findMemberByPullUrl(pullUrl);
            if (member == null) return;
            if (!pulling) {
                remoteFirstFrameReady.remove(member.userId);
                scheduleRemotePullRetry(member);
                return;
            }
            remotePullRetryCounts.remove(member.userId);
            remotePullRetryScheduled.remove(buildPullRetryKey(member));
            if (!member.cameraOpened) {
                localPullConnecting.remove(member.userId);
                localPullReconnecting.remove(member.userId);
            }
            refreshSeatState(member);
            if (isOwner()) {
                scheduleMixUpdate();
            }
        }

        /**
         * Marks the user's video ready and bumps the frame version, which voids a pending 6 s
         * check, then clears retry and connecting state.
         */
        private void handleFirstRemoteVideoFrameDrawn(String pullUrl) {
            if (TextUtils.isEmpty(pullUrl)) return;
            LinkMicItemModel member = findMemberByPullUrl(pullUrl);
            if (member == null || !isConnectedMember(member)) return;
            remoteFirstFrameReady.add(member.userId);
            int version = remoteFrameVersions.containsKey(member.userId)
                    ? remoteFrameVersions.get(member.userId) + 1 : 1;
            remoteFrameVersions.put(member.userId, version);
            remotePullRetryCounts.remove(member.userId);
            remotePullRetryScheduled.remove(buildPullRetryKey(member));
            localPullConnecting.remove(member.userId);
            localPullReconnecting.remove(member.userId);
            refreshSeatState(member);
            if (isOwner()) {
                scheduleMixUpdate();
            }
        }

        /**
         * Anchor's approve or reject; the request id blocks duplicate taps until the reply
         * returns. Success applies the snapshot and messages the applicant with the anchor's pull
         * URL.
         */
        private void handleApplication(final LinkMicItemModel application, final boolean agree) {
            if (!isOwner() || application == null || TextUtils.isEmpty(application.requestId)
                    || !pendingApplicationOperations.add(application.requestId)) return;
            LinkMicHandleRequest request = new LinkMicHandleRequest();
            request.id = getLiveId();
            request.requestId = application.requestId;
            request.agree = agree;
            AppServerApi.instance().handleLinkMicApplication(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingApplicationOperations.remove(application.requestId);
                            inviteAudienceController.operationFinished(application.userId);
                            applyMeetingInfo(meetingInfo);
                            String pullUrl = liveModel != null && liveModel.linkInfo != null
                                    ? liveModel.linkInfo.rtcPullUrl : null;
                            getMessageService().handleApplyJoinLinkMic(agree, application.userId, pullUrl,
                                    application.requestId, meetingRevision, null);
                            showToast(agree ? "已同意，正在等待对方连接" : "已拒绝连线申请");
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingApplicationOperations.remove(application.requestId);
                            inviteAudienceController.operationFinished(application.userId);
                            showToast(errorMessage(error, "处理连线申请失败"));
                            fetchMeetingInfo(false);
                        }
                    });
                }
            });
        }

        /**
         * Anchor invites a viewer under a fresh request id. It is refused when the session is
         * closed, five or more guests are listed, or an invite to that user is pending; the sheet
         * is told the operation finished in each refused case with a user.
         */
        private void inviteAudience(final LiveModerationUser user) {
            if (!isOwner() || user == null || TextUtils.isEmpty(user.userId) || !sessionEnabled
                    || getGuests().size() >= 5
                    || !pendingInvitationOperations.add(user.userId)) {
                if (user != null) inviteAudienceController.operationFinished(user.userId);
                return;
            }
            final String requestId = UUID.randomUUID().toString().replace("-", "");
            LinkMicInviteRequest request = new LinkMicInviteRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.targetUserId = user.userId;
            AppServerApi.instance().inviteLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(user.userId);
                            inviteAudienceController.operationFinished(user.userId);
                            applyMeetingInfo(meetingInfo);
                            String pullUrl = liveModel != null && liveModel.linkInfo != null
                                    ? liveModel.linkInfo.rtcPullUrl : null;
                            // The invite goes out through the same approval message an accepted
                            // application uses.
                            getMessageService().handleApplyJoinLinkMic(true, user.userId, pullUrl,
                                    requestId, meetingRevision, null);
                            showToast("已向" + (TextUtils.isEmpty(user.nick) ? "该观众" : user.nick) + "发送连麦邀请");
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(user.userId);
                            inviteAudienceController.operationFinished(user.userId);
                            showToast(errorMessage(error, "发送连麦邀请失败"));
                            fetchMeetingInfo(false);
                        }
                    });
                }
            });
        }

        /**
         * Viewer answers an invitation. Accepting adopts the invitation's request id and restores
         * CONNECTING before the snapshot is applied, so reconcileLocalState can start the publish
         * once the snapshot lists the viewer.
         */
        private void respondToInvitation(final String requestId, final boolean agree) {
            if (isOwner() || TextUtils.isEmpty(requestId) || !pendingInvitationOperations.add(requestId)) return;
            LinkMicInviteRespondRequest request = new LinkMicInviteRespondRequest();
            request.id = getLiveId();
            request.requestId = requestId;
            request.agree = agree;
            AppServerApi.instance().respondLinkMicInvitation(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(final MeetingInfo meetingInfo) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(requestId);
                            if (agree) {
                                pendingRequestId = requestId;
                                connectionState.restore(LinkMicConnectionStateMachine.State.CONNECTING);
                            }
                            applyMeetingInfo(meetingInfo);
                            if (agree) {
                                getMessageService().applyJoinLinkMic(anchorId, requestId, true, true,
                                        meetingRevision, null);
                                showToast("已接受邀请，正在建立连线");
                            } else {
                                getMessageService().cancelApplyJoinLinkMic(anchorId, requestId,
                                        meetingRevision, null);
                                showToast("已暂不参与本次连线");
                            }
                        }
                    });
                }

                @Override
                public void onError(final InteractionError error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingInvitationOperations.remove(requestId);
                            // On failure the own invitation is posted again with an extra true
                            // argument.
                            postEvent("LinkMicInvitationChanged", findOwnInvitation(currentMeetingInfo), true);
                            showToast(errorMessage(error, "回应连麦邀请失败"));
                            fetchMeetingInfo(false);
                        }
                    });
                }
            });
        }

        /**
         * Anchor switches a member's mic or camera off on the server, then commands the member's
         * client by message. One operation per member at a time, a limit shared with kick.
         */
        private void forceMemberMediaOff(LinkMicItemModel member, boolean microphone) {
            if (!isOwner() || member == null || TextUtils.isEmpty(member.userId)) {
                return;
            }
            if (!pendingMemberOperations.add(member.userId)) {
                showToast("操作处理中，请稍候");
                return;
            }
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.targetUserId = member.userId;
            request.requestId = member.requestId;
            if (microphone) {
                request.micOpened = false;
            } else {
                request.cameraOpened = false;
            }
            AppServerApi.instance().updateLinkMicState(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        applyMeetingInfo(info);
                        if (microphone) {
                            getMessageService().commandUpdateMic(member.userId, false, null);
                        } else {
                            getMessageService().commandUpdateCamera(member.userId, false, null);
                        }
                        showToast(microphone ? "已关闭对方麦克风" : "已关闭对方摄像头");
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        showToast(errorMessage(error, "操作失败，请重试"));
                        fetchMeetingInfo(false);
                    });
                }
            });
        }

        /**
         * Anchor removes a member on the server, then sends the kick message with the new
         * revision.
         */
        private void kickMember(LinkMicItemModel member) {
            if (!isOwner() || member == null || TextUtils.isEmpty(member.userId)) {
                return;
            }
            if (!pendingMemberOperations.add(member.userId)) {
                showToast("操作处理中，请稍候");
                return;
            }
            LinkMicMemberRequest request = new LinkMicMemberRequest();
            request.id = getLiveId();
            request.targetUserId = member.userId;
            request.requestId = member.requestId;
            AppServerApi.instance().kickLinkMic(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        applyMeetingInfo(info);
                        getMessageService().kickUserFromLinkMic(member.userId, member.requestId,
                                meetingRevision, null);
                        showToast("已断开与对方的连线");
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(() -> {
                        pendingMemberOperations.remove(member.userId);
                        showToast(errorMessage(error, "断开连线失败"));
                        fetchMeetingInfo(false);
                    });
                }
            });
        }

        /**
         * Opens with the floating layout and the anchor as main user.
         */
        private void openSession(String from) {
            updateSessionConfiguration(true, MeetingInfo.LAYOUT_FLOATING, anchorId,
                    "观众连线已开启", null);
        }

        /**
         * Guests are captured before the request; after success each gets a kick message with the
         * new revision and the mix is cleared.
         */
        private void closeSession() {
            List<LinkMicItemModel> previousGuests = getGuests();
            updateSessionConfiguration(false, MeetingInfo.LAYOUT_FLOATING, null,
                    "观众连线已关闭", () -> {
                        for (LinkMicItemModel member : previousGuests) {
                            getMessageService().kickUserFromLinkMic(member.userId, member.requestId,
                                    meetingRevision, null);
                        }
                        if (pushManager != null) {
                            pushManager.clearLiveMixTranscodingConfig();
                        }
                    });
        }

        /**
         * Asks the server for a new main user; only a connected member can be chosen.
         */
        private void changeMainUser(String userId) {
            if (!isOwner() || !sessionEnabled || !isConnectedMember(findMember(userId))) {
                return;
            }
            updateSessionConfiguration(true, MeetingInfo.LAYOUT_FLOATING, userId,
                    "主画面已切换", null);
        }

        /**
         * One session change at a time for the owner. After success the snapshot is applied first,
         * then the session message goes out with its values, then the follow-up runs. A null
         * snapshot or a failure while applying counts as failure and refetches.
         */
        private void updateSessionConfiguration(boolean enabled, String layout, String mainUser,
                                               String successText, Runnable afterSuccess) {
            if (!isOwner() || sessionMutationInFlight) {
                return;
            }
            sessionMutationInFlight = true;
            UpdateMeetingInfoRequest request = new UpdateMeetingInfoRequest();
            request.id = getLiveId();
            request.enabled = enabled;
            request.layout = layout;
            request.mainUserId = mainUser;
            AppServerApi.instance().updateMeetingInfo(request).invoke(new InteractionCallback<MeetingInfo>() {
                @Override
                public void onSuccess(MeetingInfo info) {
                    post(() -> {
                        sessionMutationInFlight = false;
                        if (info == null) {
                            showToast("开启连线失败，请重试");
                            fetchMeetingInfo(false);
                            return;
                        }
                        try {
                            applyMeetingInfo(info);
                        } catch (Throwable throwable) {
                            Logger.e(TAG, "apply meeting info after session update failed", throwable);
                            showToast("开启连线失败，请重试");
                            fetchMeetingInfo(false);
                            return;
                        }
                        getMessageService().updateLinkMicSession(info.enabled, info.layout, info.mainUserId,
                                info.revision, null);
                        if (afterSuccess != null) {
                            afterSuccess.run();
                        }
                        showToast(successText);
                    });
                }

                @Override
                public void onError(InteractionError error) {
                    post(() -> {
                        sessionMutationInFlight = false;
                        showToast(errorMessage(error, "更新连线配置失败"));
                        fetchMeetingInfo(false);
                    });
                }
            });
        }

        /**
         * Owner only: with the session open and a connected guest the mix is pushed after 300 ms,
         * folding bursts into one; otherwise the mix is cleared at once.
         */
        private void scheduleMixUpdate() {
            removeCallbacks(mixRetryRunnable);
            mixRetryIndex = 0;
            if (isOwner() && sessionEnabled && !getConnectedGuests().isEmpty()) {
                postDelayed(mixRetryRunnable, MIX_RETRY_DELAYS_MS[0]);
            } else if (isOwner() && pushManager != null) {
                pushManager.clearLiveMixTranscodingConfig();
            }
        }

        /**
         * Builds the mix from connected members in list order, flagging the anchor, or clears it
         * when the session is closed.
         */
        private void updateMixStreamLayout() {
            if (!isOwner() || pushManager == null) {
                return;
            }
            if (!sessionEnabled) {
                pushManager.clearLiveMixTranscodingConfig();
                return;
            }
            List<LiveLinkMicPushManager.MixItem> items = new ArrayList<>();
            for (LinkMicItemModel member : members) {
                if (!isConnectedMember(member)) {
                    continue;
                }
                LiveLinkMicPushManager.MixItem item = new LiveLinkMicPushManager.MixItem();
                item.userId = member.userId;
                item.isAnchor = TextUtils.equals(member.userId, anchorId);
                items.add(item);
            }
            pushManager.updateMixItems(items, sessionLayout, mainUserId);
        }

        /**
         * An applicant cancels its application and a pushing member leaves; other states and
         * repeated calls while leaving do nothing.
         */
        private void leaveOwnLinkMic(boolean qualityExit) {
            if (isOwner() || connectionState.isLeaving()) {
                return;
            }
            if (connectionState.isApplying()) {
                beginLocalDeparture(true, qualityExit, false);
            } else if (connectionState.hasActivePush()) {
                beginLocalDeparture(false, qualityExit, false);
            }
        }

        /**
         * Resets the restart budget and drops a queued restart.
         */
        private void markLocalTransportRecovered() {
            localTransportRecoveryCount = 0;
            localTransportRecoveryScheduled = false;
            removeCallbacks(localTransportRecoveryRunnable);
        }

        /**
         * Tears down the publish and restarts it after a backoff, reporting RECONNECTING
         * meanwhile. Attempts wait 1 s, 2 s and 4 s; a fourth failure before recovery ends the
         * connection. A queued recovery makes further calls do nothing.
         */
        private void scheduleLocalTransportRecovery(String reason) {
            if (destroyed || isOwner() || connectionState.isLeaving() || !connectionState.hasActivePush()
                    || TextUtils.isEmpty(pendingRequestId) || localTransportRecoveryScheduled) {
                return;
            }
            if (localTransportRecoveryCount >= LOCAL_TRANSPORT_RETRY_DELAYS_MS.length) {
                Logger.e(TAG, "local RTC recovery exhausted, requestId=" + pendingRequestId
                        + ", reason=" + reason);
                failLocalConnection("连线恢复失败，本次连线已结束");
                return;
            }
            int attempt = localTransportRecoveryCount++;
            long delay = LOCAL_TRANSPORT_RETRY_DELAYS_MS[attempt];
            Logger.w(TAG, "schedule local RTC recovery, requestId=" + pendingRequestId
                    + ", attempt=" + (attempt + 1) + ", delayMs=" + delay
                    + ", reason=" + reason);
            connectionState.transition(LinkMicConnectionStateMachine.Event.RECONNECT_STARTED);
            postEvent("LinkMicConnecting");
            removeCallbacks(connectTimeoutRunnable);
            removeCallbacks(reconnectTimeoutRunnable);
            removeCallbacks(localTransportRecoveryRunnable);
            localTransportRecoveryScheduled = true;
            // stopLocalPushTransport also clears the in-flight flags, so the network update below
            // goes out at once.
            stopLocalPushTransport();
            updateOwnNetworkState("RECONNECTING");
            // The heartbeat resumes after 3 s, since the transport stop removed it.
            scheduleMemberHeartbeat(3000L);
            postDelayed(localTransportRecoveryRunnable, delay);
        }

        /**
         * Without a request id only local state is reset; otherwise the server is told through the
         * normal departure, marked as failed.
         */
        private void failLocalConnection(String message) {
            if (!TextUtils.isEmpty(message)) {
                showToast(message);
            }
            if (TextUtils.isEmpty(pendingRequestId)) {
                stopLocalPushAndReset(false, true);
            } else {
                beginLocalDeparture(connectionState.isApplying(), false, true);
            }
        }

        /**
         * Records what the departure is for, moves to LEAVING and stops the publish before asking
         * the server. With qualityExit the session ends locally at once; otherwise
         * sendLocalDeparture runs until confirmed. Without a request id there is nothing to tell
         * the server, so state is reset directly.
         */
        private void beginLocalDeparture(boolean application, boolean qualityExit, boolean failed) {
            if (TextUtils.isEmpty(pendingRequestId)) {
                stopLocalPushAndReset(qualityExit, failed);
                return;
            }
            departureRequestId = pendingRequestId;
            departureApplication = application;
            departureFailed = failed;
            departureRetryIndex = 0;
            connectionState.transition(LinkMicConnectionStateMachine.Event.LEAVE_REQUESTED);
            postEvent("LinkMicLeaving");
            notifyLocalRtcSessionEnded();
            stopLocalPushTransport();
            if (qualityExit) {
                finishLocalSession(true, failed);
            } else {
                sendLocalDeparture();
            }
        }

        /**
         * Sends the cancel or leave through the coordinator. Confirmation applies the snapshot and
         * finishes the session; no confirmation refetches and retries after 1 s, 2 s, then 4 s
         * each time. It stops once the request changes or the state leaves LEAVING.
         */
        private void sendLocalDeparture() {
            if (destroyed || !connectionState.isLeaving() || TextUtils.isEmpty(departureRequestId)
                    || !TextUtils.equals(departureRequestId, pendingRequestId)) {
                return;
            }
            removeCallbacks(departureRetryRunnable);
            String requestId = departureRequestId;
            boolean application = departureApplication;
            DepartureCoordinator.request(getLiveId(), anchorId, requestId, application, getMessageService(),
                    (success, info) -> post(() -> {
                        if (!isCurrentLocalRequest(requestId) || !connectionState.isLeaving()) {
                            return;
                        }
                        if (success && info != null) {
                            applyMeetingInfo(info);
                            // Applying the snapshot may already finish the session through
                            // reconcileLocalState, hence the second check.
                            if (connectionState.isLeaving()) {
                                finishLocalSession(false, departureFailed);
                            }
                            if (application) {
                                showToast("连线申请已取消");
                            }
                            return;
                        }
                        fetchMeetingInfo(false);
                        int step = Math.min(departureRetryIndex, DEPARTURE_RETRY_DELAYS_MS.length - 1);
                        departureRetryIndex++;
                        postDelayed(departureRetryRunnable, DEPARTURE_RETRY_DELAYS_MS[step]);
                    }));
        }

        /**
         * Stops the publish and resets every per-transport flag and queue. The request id and
         * state machine are left as they are, so a recovery can restart under the same request.
         */
        private void stopLocalPushTransport() {
            removeCallbacks(connectTimeoutRunnable);
            removeCallbacks(reconnectTimeoutRunnable);
            removeCallbacks(heartbeatRunnable);
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            // The flag covers events fired during stopPublish, and the timestamp covers a
            // PUSH_STOPPED delivered later through the posted callback.
            tearingDownLocalPush = true;
            suppressPushStoppedUntilMs = System.currentTimeMillis() + 1500L;
            try {
                pushManager.stopPublish();
            } catch (Exception ignored) {
            }
            tearingDownLocalPush = false;
            restoreLinkMicSpeakerRoute();
            // The shared preview container is detached and emptied so the next preview starts on
            // an empty view.
            detachFromParent(localPreviewContainer);
            localPreviewContainer.removeAllViews();
            if (boundLocalPreviewContainer == localPreviewContainer) {
                boundLocalPreviewContainer = null;
            }
            localPushStarting = false;
            localTransportStarted = false;
            localPreviewStarted = false;
            localFirstFrameObserved = false;
            localConfirmInFlight = false;
            networkUpdateInFlight = false;
            heartbeatInFlight = false;
            localMediaMutationInFlight = false;
            queuedNetworkState = null;
            queuedMicOpened = null;
            queuedCameraOpened = null;
            localSpeaking = false;
            speakingUserIds.remove(getUserId());
        }

        /**
         * Ends the local session: stops transport and timers, ends the state machine, clears every
         * request field, removes the own entry and forces a full render by clearing both
         * signatures. The posted event gives the reason: rejection when an application was being
         * withdrawn, else kick, failure or a normal leave. A held activity finish then runs.
         */
        private void finishLocalSession(boolean kicked, boolean rejoin) {
            // Read before the state machine ends, since isApplying is false afterwards.
            final boolean rejectedIntent = departureApplication || connectionState.isApplying();
            removeCallbacks(departureRetryRunnable);
            removeCallbacks(localTransportRecoveryRunnable);
            localTransportRecoveryScheduled = false;
            stopLocalPushTransport();
            connectionState.transition(LinkMicConnectionStateMachine.Event.END);
            localServerConfirmed = false;
            heartbeatFailureCount = 0;
            localTransportRecoveryCount = 0;
            pendingRequestId = null;
            departureRequestId = null;
            departureApplication = false;
            departureFailed = false;
            departureRetryIndex = 0;
            final LinkMicItemModel local = findLocalMember();
            if (local != null) {
                members.remove(local);
            }
            structureSignature = "";
            mixSignature = "";
            renderMembers();
            notifyLocalRtcSessionEnded();
            postEvent(rejectedIntent
                    ? "RejectJoinLinMicWhenAnchorAgree"
                    : (kicked ? "KickLinkMic" : (rejoin ? "GetMembersFailWhenAnchorAgree" : "LeaveLinkMic")));
            completePendingActivityFinish();
        }

        /**
         * Fires the join and started events once per session.
         */
        private void notifyLocalRtcSessionStarted() {
            if (localPlaybackSwitchedToRtc) {
                return;
            }
            localPlaybackSwitchedToRtc = true;
            postEvent("JoinLinMic");
            postEvent("LinkMicLocalSessionStarted", getUserId());
        }

        /**
         * Fires the ended event only if a start was announced.
         */
        private void notifyLocalRtcSessionEnded() {
            if (!localPlaybackSwitchedToRtc) {
                return;
            }
            localPlaybackSwitchedToRtc = false;
            postEvent("LinkMicLocalSessionEnded", getUserId());
        }

        /**
         * Marks the end as a withdrawn application whenever the viewer was still applying, then
         * finishes locally without asking the server.
         */
        private void stopLocalPushAndReset(boolean kicked, boolean rejoin) {
            departureApplication = connectionState.isApplying();
            finishLocalSession(kicked, rejoin);
        }

        /**
         * Holds an activity finish until the viewer has left. False means nothing to wait for and
         * the caller finishes itself; true means the action is held and runs on completion or
         * after 4.5 s.
         */
        private boolean requestActivityFinish(Runnable finishAction) {
            if (finishAction == null
                    || destroyed
                    || isOwner()
                    || !supportLinkMic()
                    || pushManager == null) {
                return false;
            }
            if (pendingActivityFinish != null) {
                return true;
            }

            final LinkMicItemModel local = findLocalMember();
            final LinkMicApplicationModel own = findOwnApplication(currentMeetingInfo);
            // Request id preference: the departing one, the pending one, the member's, then the
            // application's.
            String requestId = !TextUtils.isEmpty(departureRequestId) ? departureRequestId : pendingRequestId;
            if (TextUtils.isEmpty(requestId) && local != null) {
                requestId = local.requestId;
            }
            if (TextUtils.isEmpty(requestId) && own != null) {
                requestId = own.requestId;
            }
            final boolean waitingForDeparture = connectionState.isApplying()
                    || connectionState.hasActivePush()
                    || connectionState.isLeaving();
            if (!waitingForDeparture || TextUtils.isEmpty(requestId)) {
                return false;
            }

            if (TextUtils.isEmpty(pendingRequestId)) {
                pendingRequestId = requestId;
            }
            pendingActivityFinish = finishAction;
            removeCallbacks(activityDepartureTimeoutRunnable);
            postDelayed(activityDepartureTimeoutRunnable, 4500L);
            if (!connectionState.isLeaving()) {
                leaveOwnLinkMic(false);
            }
            return true;
        }

        /**
         * Posts the held finish once and forgets it; called on completion and by the 4.5 s
         * timeout.
         */
        private void completePendingActivityFinish() {
            removeCallbacks(activityDepartureTimeoutRunnable);
            final Runnable finishAction = pendingActivityFinish;
            pendingActivityFinish = null;
            if (finishAction != null) {
                post(finishAction);
            }
        }

        /**
         * One departure request as the activity goes away, with no completion attached.
         */
        private void requestLifecycleDeparture() {
            if (lifecycleDepartureRequested
                    || isOwner()
                    || !supportLinkMic()
                    || TextUtils.isEmpty(getLiveId())) {
                return;
            }
            final LinkMicItemModel local = findLocalMember();
            final LinkMicApplicationModel own = findOwnApplication(currentMeetingInfo);
            String requestId = !TextUtils.isEmpty(departureRequestId) ? departureRequestId : pendingRequestId;
            // The departure cancels an application when one is being withdrawn or only an
            // application is found; a request found through the member entry leaves instead.
            final boolean applying = departureApplication || connectionState.isApplying();
            boolean rejectIntent = false;
            if (TextUtils.isEmpty(requestId) && local != null) {
                requestId = local.requestId;
            } else {
                rejectIntent = applying;
            }
            if (TextUtils.isEmpty(requestId) && own != null) {
                requestId = own.requestId;
                rejectIntent = true;
            }
            if (TextUtils.isEmpty(requestId)) {
                return;
            }
            lifecycleDepartureRequested = true;
            DepartureCoordinator.request(
                    getLiveId(),
                    anchorId,
                    requestId,
                    rejectIntent,
                    getMessageService(),
                    null
            );
        }

        /**
         * Maps UI events to actions. For ApplyJoinLinMic missing flags default to on: no arguments
         * ask for mic and camera, a single false turns only the mic off.
         */
        @Override
        public void onEvent(String event, Object... args) {
            switch (event) {
                case "ApplyJoinLinMic":
                    final boolean mic = args == null || args.length == 0 || Boolean.TRUE.equals(args[0]);
                    final boolean camera = args == null || args.length < 2 || Boolean.TRUE.equals(args[1]);
                    applyForLinkMic(mic, camera);
                    break;
                case "CancelApplyJoinLinMic":
                    cancelApplication();
                    break;
                case "LinkMicSelfMicChanged":
                    if (args != null && args.length > 0) {
                        updateOwnMedia(Boolean.TRUE.equals(args[0]), null, true);
                    }
                    break;
                case "LinkMicSelfCameraChanged":
                    if (args != null && args.length > 0) {
                        updateOwnMedia(null, Boolean.TRUE.equals(args[0]), true);
                    }
                    break;
                case "LinkMicInvitationResponse":
                    if (args != null && args.length >= 2) {
                        respondToInvitation(String.valueOf(args[0]), Boolean.TRUE.equals(args[1]));
                    }
                    break;
                case "LinkMicManageClick":
                    if (isOwner()) {
                        linkMicManageController.show();
                    }
                    break;
                // A viewer's KickLinkMic event takes the quality-exit path, while LeaveLinkMic
                // asks the server.
                case "KickLinkMic":
                    if (!isOwner()) {
                        leaveOwnLinkMic(true);
                    }
                    break;
                case "LeaveLinkMic":
                    leaveOwnLinkMic(false);
                    break;
                default:
                    break;
            }
        }

        /**
         * A viewer sends its departure and stops publishing before cleanup.
         */
        @Override
        public void onActivityFinish() {
            super.onActivityFinish();
            if (!supportLinkMic() || pushManager == null) {
                return;
            }
            if (!isOwner()) {
                requestLifecycleDeparture();
                stopLocalPushTransport();
            }
            cleanup();
        }

        /**
         * Sends the departure if finish did not already, then cleans up.
         */
        @Override
        public void onActivityDestroy() {
            super.onActivityDestroy();
            requestLifecycleDeparture();
            cleanup();
        }

        /**
         * Runs once: sets destroyed, removes every posted runnable of this view, unregisters
         * callbacks, stops all pulls and clears the stage. Later callbacks see destroyed and
         * return.
         */
        private void cleanup() {
            if (destroyed) {
                return;
            }
            destroyed = true;
            removeCallbacks(connectTimeoutRunnable);
            removeCallbacks(reconnectTimeoutRunnable);
            removeCallbacks(refreshRunnable);
            removeCallbacks(heartbeatRunnable);
            removeCallbacks(departureRetryRunnable);
            removeCallbacks(mixRetryRunnable);
            removeCallbacks(localTransportRecoveryRunnable);
            removeCallbacks(activityDepartureTimeoutRunnable);
            pendingActivityFinish = null;
            localTransportRecoveryScheduled = false;
            if (localPreviewBindTask != null) {
                localPreviewBindTask.cancel();
            }
            if (pushManager != null && pushCallback != null) {
                pushManager.removeCallback(pushCallback);
            }
            if (messageListener != null) {
                getMessageService().removeMessageListener(messageListener);
            }
            stopAllRemotePlayers();
            inviteAudienceController.destroy();
            clearInviteSeatOverlay();
            stage.removeAllViews();
            seatBindings.clear();
            speakingUserIds.clear();
            speakingVersions.clear();
            connectionState.transition(LinkMicConnectionStateMachine.Event.END);
        }
    }

    /**
     * Views of one seat; everything but seat and media is recreated by applySeatPresentation.
     */
    private static class SeatBinding {
        String memberId;
        FrameLayout seat;
        View media;
        View cameraOff;
        View pulse;
        ImageView micOff;
        TextView status;
        boolean mainSeat;
    }

    /**
     * Placeholder root plus the ring refreshSeatState animates.
     */
    private static class CameraOffViews {
        FrameLayout holder;
        View pulse;
    }

    /**
     * Binds one remote pull to its container once the container is attached and sized. It runs
     * again on layout and attach until ready, then binds a single time; a change of member,
     * request or URL cancels it and schedules a new task.
     */
    private final class RemoteBindTask implements Runnable, View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
        private final String userId;
        private final String requestId;
        private final String pullUrl;
        private final FrameLayout container;
        private boolean cancelled;

        /**
         * Captures the identity the bind is for, so later checks can see a change.
         */
        private RemoteBindTask(LinkMicItemModel member, FrameLayout container) {
            this.userId = member.userId;
            this.requestId = member.requestId;
            this.pullUrl = member.rtcPullUrl;
            this.container = container;
        }

        /**
         * Same container, user, request and URL, and not cancelled.
         */
        private boolean matches(LinkMicItemModel member, FrameLayout container) {
            return !cancelled
                    && member != null
                    && this.container == container
                    && TextUtils.equals(userId, member.userId)
                    && TextUtils.equals(requestId, member.requestId)
                    && TextUtils.equals(pullUrl, member.rtcPullUrl);
        }

        /**
         * Tries once now and again on every layout and attach until finished.
         */
        private void start() {
            container.addOnLayoutChangeListener(this);
            container.addOnAttachStateChangeListener(this);
            container.post(this);
        }

        /**
         * Stale when cancelled, after destroy, replaced in the map, or the container changed.
         */
        @Override
        public void run() {
            if (cancelled || destroyed || remoteBindTasks.get(userId) != this
                    || remoteMediaContainers.get(userId) != container) {
                cancel();
                return;
            }
            LinkMicItemModel member = findMember(userId);
            if (!isConnectedMember(member) || isLocalPreviewMember(member) || TextUtils.isEmpty(member.rtcPullUrl)) {
                cancel();
                return;
            }
            // The member changed since scheduling: hand over to a fresh task.
            if (!matches(member, container)) {
                cancel();
                SeatBinding binding = seatBindings.get(userId);
                ensureRemotePlayerBound(binding, member);
                return;
            }
            // Wait until the container is attached and laid out with a real size
            if (!RemoteStreamBindingPolicy.isViewReady(
                    container.getWindowToken() != null,
                    container.getWidth(),
                    container.getHeight()
            )) {
                return;
            }
            // Listeners are removed before binding, so a layout caused by the bind cannot run it a
            // second time.
            finish();
            remotePullUrls.put(userId, pullUrl);
            markRemoteFramePending(member);
            try {
                Logger.i(TAG, "bind remote once userId=" + userId + ", size=" + container.getWidth() + "x" + container.getHeight());
                pushManager.linkMic(container, pullUrl);
            } catch (RuntimeException | LinkageError exception) {
                // A failed bind forgets the URL and frame state and falls into the normal retry
                // backoff.
                remotePullUrls.remove(userId);
                clearRemoteFrameState(userId);
                Logger.e(TAG, "bind remote player failed: " + userId, exception);
                scheduleRemotePullRetry(member);
            }
        }

        /**
         * Re-runs only once the container has a non-zero size.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right > left && bottom > top) {
                container.post(this);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            container.post(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }

        /**
         * Stops listening and removes this task from the map only if it is still the registered
         * one.
         */
        private void finish() {
            container.removeCallbacks(this);
            container.removeOnLayoutChangeListener(this);
            container.removeOnAttachStateChangeListener(this);
            if (remoteBindTasks.get(userId) == this) {
                remoteBindTasks.remove(userId);
            }
        }

        /**
         * Idempotent; marks the task dead so matches and run reject it.
         */
        private void cancel() {
            if (cancelled) {
                return;
            }
            cancelled = true;
            finish();
        }
    }

    /**
     * Container that sets the layer of every SurfaceView anywhere beneath it, keeping each behind
     * the window at the requested media-overlay setting. A weak map records what was applied, so
     * each surface is set once per setting and dropped surfaces are not held.
     */
    private static final class SurfaceLayerFrameLayout extends FrameLayout {
        private final Map<SurfaceView, Boolean> appliedLayers = new WeakHashMap<>();
        private boolean mediaOverlay;

        SurfaceLayerFrameLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        /**
         * Applies now and again on the next frame, to reach surfaces added after this call.
         */
        void setMediaOverlay(boolean mediaOverlay) {
            if (this.mediaOverlay == mediaOverlay) {
                return;
            }
            this.mediaOverlay = mediaOverlay;
            applySurfaceLayer(this);
            post(new Runnable() {
                @Override
                public void run() {
                    applySurfaceLayer(SurfaceLayerFrameLayout.this);
                }
            });
        }

        /**
         * Applied to the new child at once and to the whole tree on the next frame, since a player
         * may nest its surface inside the added view.
         */
        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            applySurfaceLayer(child);
            post(new Runnable() {
                @Override
                public void run() {
                    applySurfaceLayer(SurfaceLayerFrameLayout.this);
                }
            });
        }

        /**
         * Every layout pass reapplies, catching surfaces added deep in the tree.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            applySurfaceLayer(this);
        }

        private void applySurfaceLayer(View view) {
            if (view instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) view;
                Boolean applied = appliedLayers.get(surfaceView);
                if (applied != null && applied == mediaOverlay) {
                    return;
                }
                // Off-top keeps the surface behind the window, so seat overlays draw over it.
                surfaceView.setZOrderOnTop(false);
                surfaceView.setZOrderMediaOverlay(mediaOverlay);
                appliedLayers.put(surfaceView, mediaOverlay);
                return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    applySurfaceLayer(group.getChildAt(i));
                }
            }
        }
    }

    /**
     * Same wait-until-ready pattern for the local preview: with anchorPreview it updates the
     * anchor's preview, otherwise it starts a viewer preview. Once bound it records the container
     * and stops listening.
     */
    private final class LocalPreviewBindTask implements Runnable,
            OnLayoutChangeListener, OnAttachStateChangeListener {
        private final FrameLayout container;
        private final boolean anchorPreview;
        private boolean cancelled;

        private LocalPreviewBindTask(FrameLayout container, boolean anchorPreview) {
            this.container = container;
            this.anchorPreview = anchorPreview;
        }

        /**
         * Same container and role, and not cancelled.
         */
        private boolean matches(FrameLayout targetContainer, boolean targetAnchorPreview) {
            return !cancelled && container == targetContainer && anchorPreview == targetAnchorPreview;
        }

        private void start() {
            container.addOnLayoutChangeListener(this);
            container.addOnAttachStateChangeListener(this);
            container.post(this);
        }

        /**
         * Stale when cancelled, after destroy, replaced, or without a push manager.
         */
        @Override
        public void run() {
            if (cancelled || destroyed || localPreviewBindTask != this || pushManager == null) {
                cancel();
                return;
            }
            // 观众端已不再推流或不需要摄像头时，放弃绑定本地预览。
            if (!anchorPreview && (!connectionState.hasActivePush() || !desiredCameraOpened)) {
                cancel();
                return;
            }
            if (!LocalPreviewBindingPolicy.isViewReady(
                    container.getWindowToken() != null, container.getWidth(), container.getHeight())) {
                return;
            }

            boolean bound = anchorPreview
                    ? pushManager.updatePreview(container, true)
                    : pushManager.startPreview(container) != null;
            // A failed bind keeps the listeners, so the next layout or attach tries again.
            if (!bound) {
                return;
            }

            Logger.i(TAG, "bind local preview once role=" + (anchorPreview ? "anchor" : "audience")
                    + ", size=" + container.getWidth() + "x" + container.getHeight());
            boundLocalPreviewContainer = container;
            localPreviewStarted = true;
            finish();
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right > left && bottom > top) {
                container.post(this);
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            container.post(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
        }

        /**
         * Stops listening and clears the field only if this is still the current task.
         */
        private void finish() {
            container.removeCallbacks(this);
            container.removeOnLayoutChangeListener(this);
            container.removeOnAttachStateChangeListener(this);
            if (localPreviewBindTask == this) {
                localPreviewBindTask = null;
            }
        }

        private void cancel() {
            if (cancelled) {
                return;
            }
            cancelled = true;
            finish();
        }
    }

    /**
     * Called once per departure task with whether the server confirmed and the snapshot it
     * returned.
     */
    private interface DepartureCompletion {
        void onComplete(boolean serverConfirmed, MeetingInfo meetingInfo);
    }

    // 同一 liveId/requestId 只保留一个离开任务，后续业务流程只追加完成回调。
    private static final class DepartureCoordinator {
        /**
         * Static and on the main looper, so a task outlives the view that started it.
         */
        private static final Handler HANDLER = new Handler(Looper.getMainLooper());
        /**
         * Keys are liveId|requestId|application, so L|R|true cancels an application and L|R|false
         * leaves for the same request as a separate task.
         */
        private static final Map<String, DepartureTask> TASKS = new HashMap<>();

        /**
         * Moves to the main thread, answers false at once for empty ids, and otherwise joins or
         * starts the task for this key; a null completion only starts the work.
         */
        private static void request(String liveId, String anchorId, String requestId,
                                    boolean application, AUIMessageService messageService,
                                    DepartureCompletion completion) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        request(liveId, anchorId, requestId, application, messageService, completion);
                    }
                });
                return;
            }
            if (TextUtils.isEmpty(liveId) || TextUtils.isEmpty(requestId)) {
                if (completion != null) {
                    completion.onComplete(false, null);
                }
                return;
            }

            String key = liveId + '|' + requestId + '|' + application;
            DepartureTask task = TASKS.get(key);
            if (task == null) {
                task = new DepartureTask(key, liveId, anchorId, requestId,
                        application, messageService);
                TASKS.put(key, task);
                task.start();
            } else {
                // A later caller can supply a message service if the first had none.
                task.updateMessageService(messageService);
            }
            task.addCompletion(completion);
        }

        /**
         * One departure shared by every caller with the same key; it retries the call and notifies
         * all completions once.
         */
        private static final class DepartureTask {
            private final String key;
            private final String liveId;
            private final String anchorId;
            private final String requestId;
            private final boolean application;
            private final List<DepartureCompletion> completions = new ArrayList<>();
            private AUIMessageService messageService;
            private boolean finished;

            private DepartureTask(String key, String liveId, String anchorId, String requestId,
                                  boolean application, AUIMessageService messageService) {
                this.key = key;
                this.liveId = liveId;
                this.anchorId = anchorId;
                this.requestId = requestId;
                this.application = application;
                this.messageService = messageService;
            }

            private void updateMessageService(AUIMessageService service) {
                if (messageService == null && service != null) {
                    messageService = service;
                }
            }

            private void addCompletion(DepartureCompletion completion) {
                if (completion != null) {
                    completions.add(completion);
                }
            }

            /**
             * Three attempts at 0, 1.2 and 2.6 s; the first success ends the task, and later
             * attempts see it finished. At 4.2 s the task ends unconfirmed if none succeeded.
             */
            private void start() {
                for (long delayMs : DEPARTURE_REQUEST_DELAYS_MS) {
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchAttempt();
                        }
                    }, delayMs);
                }
                // 超时后以未确认的结果结束任务。
                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        complete(false, null);
                    }
                }, 4200L);
            }

            private void launchAttempt() {
                if (finished) {
                    return;
                }
                LinkMicMemberRequest request = new LinkMicMemberRequest();
                request.id = liveId;
                request.requestId = requestId;
                // Errors are not reported; a failing attempt leaves the next attempt or the
                // timeout to end the task.
                InteractionCallback<MeetingInfo> callback = new InteractionCallback<MeetingInfo>() {
                    @Override
                    public void onSuccess(final MeetingInfo meetingInfo) {
                        HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                complete(true, meetingInfo);
                            }
                        });
                    }

                    @Override
                    public void onError(InteractionError error) {
                    }
                };
                try {
                    if (application) {
                        AppServerApi.instance().cancelLinkMicApplication(request).invoke(callback);
                    } else {
                        AppServerApi.instance().leaveLinkMic(request).invoke(callback);
                    }
                } catch (RuntimeException | LinkageError error) {
                    Logger.e(TAG, "request link-mic departure failed", error);
                }
            }

            /**
             * Runs once: removes the key so a later request starts afresh, broadcasts the
             * departure with the snapshot's revision when confirmed, then calls every completion
             * from a copy of the list.
             */
            private void complete(boolean serverConfirmed, MeetingInfo meetingInfo) {
                if (finished) {
                    return;
                }
                finished = true;
                TASKS.remove(key);
                if (serverConfirmed && meetingInfo != null && messageService != null) {
                    try {
                        if (application) {
                            messageService.cancelApplyJoinLinkMic(
                                    anchorId, requestId, meetingInfo.revision, null);
                        } else {
                            messageService.leaveLinkMic(
                                    "bySelf", requestId, meetingInfo.revision, null);
                        }
                    } catch (RuntimeException | LinkageError error) {
                        Logger.e(TAG, "broadcast link-mic departure failed", error);
                    }
                }

                List<DepartureCompletion> callbacks = new ArrayList<>(completions);
                completions.clear();
                for (DepartureCompletion callback : callbacks) {
                    callback.onComplete(serverConfirmed, meetingInfo);
                }
            }
        }
    }
}

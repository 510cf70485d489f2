package com.aliyun.auilinkmickit;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alivc.auicommon.common.base.log.Logger;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.ExStatusBarUtils;
import com.aliyun.aliinteraction.uikit.uibase.view.NetworkImageView;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auiappserver.model.MeetingInfo;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders link-mic seats for the anchor and one guest on a stage FrameLayout. It rebuilds seats
 * only when the member structure changes and otherwise just refreshes their states. UI mutation is
 * kept on the main thread by applyMeetingInfo.
 */
public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {

    private static final String TAG;

    private final Component component = new Component();
    private final FrameLayout stage;
    private final LinkMicManageController linkMicManageController;
    private final LinkMicInviteAudienceController inviteAudienceController;
    private final LinkMicConnectionStateMachine connectionState = new LinkMicConnectionStateMachine();
    private final List<LinkMicItemModel> members = new ArrayList<>();
    private final Map<String, SeatBinding> seatBindings = new HashMap<>();

    private LiveContext sessionContext;
    private LiveLinkMicPushManager pushManager;
    private String anchorId;
    private String mainUserId;
    private boolean sessionEnabled;
    private String pendingRequestId;
    private MeetingInfo currentMeetingInfo;

    private boolean destroyed;

    private View inviteSeatOverlay;

    /**
     * Only ever assigned from normalizeLayout, which always yields "FLOATING", so the layout part
     * of both signatures never varies.
     */
    private String sessionLayout = "FLOATING";
    /**
     * Start empty so the first applied snapshot always differs: the first call renders members and
     * schedules a mix update.
     */
    private String mixSignature = "";
    private String structureSignature = "";

    /**
     * Starts below any real revision so the first snapshot is accepted. Later snapshots with an
     * equal revision are still applied; only strictly older ones are dropped.
     */
    private long meetingRevision = -1L;

    /**
     * Per-member views. media is the shared video view; cameraOff, pulse, micOff and status are
     * rebuilt on every applySeatPresentation call.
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

    private static class CameraOffViews {
        FrameLayout holder;
        View pulse;
    }

    /**
     * Entry point for every snapshot. Calls off the main thread are re-posted to it, and the
     * destroyed check is repeated when the posted call runs.
     */
    private void applyMeetingInfo(final MeetingInfo meetingInfo) {
        if (destroyed) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    applyMeetingInfo(meetingInfo);
                }
            });
            return;
        }
        if (meetingInfo == null || meetingInfo.revision < meetingRevision) {
            return;
        }
        currentMeetingInfo = meetingInfo;
        meetingRevision = meetingInfo.revision;
        sessionEnabled = meetingInfo.enabled;
        sessionLayout = normalizeLayout(meetingInfo.layout);
        mainUserId = anchorId;
        // Taken before replaceMembers so reconcileRemoteCameraStates can compare against the
        // member list as it was before.
        Map<String, Boolean> previousCameraStates = snapshotCameraStates();
        // Must also be captured before replaceMembers. Only a non-owner with an active push keeps
        // its local entry.
        LinkMicItemModel preservedLocalMember = component.isOwner() || !connectionState.hasActivePush()
                ? null
                : findLocalMember();
        replaceMembers(meetingInfo.members);
        if (preservedLocalMember != null && findLocalMember() == null && TextUtils.equals(preservedLocalMember.requestId, pendingRequestId)) {
            // Keep the actively pushing local member while its request is still pending.
            members.add(preservedLocalMember);
            Logger.w(TAG, "preserve active local RTC member until lease endpoint confirms departure, requestId=" + pendingRequestId);
        }
        reconcileRemoteCameraStates(previousCameraStates);
        // Reset to anchorId after reconciling, so the main user is always the anchor whatever the
        // snapshot holds.
        mainUserId = anchorId;
        component.discardStaleLocalSnapshotIfNeeded(meetingInfo);
        if (component.isOwner()) {
            linkMicManageController.applySnapshot(meetingInfo);
            inviteAudienceController.applySnapshot(meetingInfo);
        } else {
            component.postEvent("LinkMicInvitationChanged", findOwnInvitation(meetingInfo));
        }
        component.postEvent("LinkMicSessionChanged", sessionEnabled, sessionLayout, mainUserId);
        // The structure signature includes state, nick and avatar. Any of these changing rebuilds
        // all seats; otherwise only seat states are refreshed in place.
        String newStructureSignature = buildStructureSignature();
        boolean structureChanged = !TextUtils.equals(structureSignature, newStructureSignature);
        if (structureChanged) {
            structureSignature = newStructureSignature;
            renderMembers();
        } else {
            refreshAllSeatStates();
        }
        component.reconcileLocalState(meetingInfo);
        // The mix signature holds only connected member ids. A nick or avatar change leaves it
        // equal and does not reschedule the mix.
        String newMixSignature = buildMixSignature();
        if (!TextUtils.equals(mixSignature, newMixSignature)) {
            mixSignature = newMixSignature;
            component.scheduleMixUpdate();
        }
        component.scheduleRefresh();
    }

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

    private String normalizeLayout(String layout) {
        return "FLOATING";
    }

    /**
     * Does nothing until both sessionContext and pushManager are set. It clears the overlay invite
     * seat first so re-rendering never stacks a second one.
     */
    private void renderMembers() {
        if (sessionContext == null || pushManager == null) {
            return;
        }
        clearInviteSeatOverlay();
        List<LinkMicItemModel> guests = getRenderableGuests();
        boolean hasGuest = hasRenderableStageMembers();
        boolean shouldRenderStage = LinkMicLayoutPolicy.shouldRenderStage(
                component.isRtcStageParticipant(),
                sessionEnabled,
                hasGuest,
                false
        );
        // When the stage is not rendered, the local preview target may need to be kept. If it
        // cannot be restored, the stage stays visible with its current seats rather than being
        // torn down.
        if (!shouldRenderStage) {
            if (component.shouldPreserveLocalPreviewTarget()) {
                stage.setVisibility(VISIBLE);
                return;
            }
            if (!component.restoreOwnerPreviewTarget()) {
                stage.setVisibility(VISIBLE);
                return;
            }
            // Full teardown order: drop seat views and bindings, then stop players. For the owner,
            // also hand the preview back to the big container and show the floating invite seat.
            stage.removeAllViews();
            seatBindings.clear();
            stage.setBackgroundColor(Color.TRANSPARENT);
            stage.setVisibility(GONE);
            stopAllRemotePlayers();
            if (component.isOwner()) {
                sessionContext.getAnchorPreviewHolder().returnBigContainer();
                showStandaloneInviteSeat();
            }
            return;
        }
        stage.setVisibility(VISIBLE);
        stage.setBackgroundColor(0xFF000000);
        renderSplitLayout(guests);
        cleanupRemotePlayers();
    }

    /**
     * Shows the anchor and only the first renderable guest side by side. If either is missing it
     * returns and leaves existing seats untouched.
     */
    private void renderSplitLayout(List<LinkMicItemModel> guests) {
        LinkMicItemModel anchor = findMember(anchorId);
        LinkMicItemModel guest = guests.isEmpty() ? null : guests.get(0);
        if (anchor == null || guest == null) {
            return;
        }
        Set<String> activeSeatIds = new HashSet<>();
        // Before the first layout pass the stage size is 0, so screen size is used instead.
        int width = stage.getWidth() > 0 ? stage.getWidth() : AppUtil.getScreenWidth();
        int height = stage.getHeight() > 0 ? stage.getHeight() : AppUtil.getScreenHeight();
        int gap = AppUtil.dp(1.0f);
        // Example at 1080 px width with a 3 px gap: seatWidth = max(dp(120), 1077 / 2 = 538) =
        // 538, and seatHeight = round(538 * 16 / 9) = 956.
        int seatWidth = Math.max(AppUtil.dp(120.0f), (width - gap) / 2);
        int seatHeight = Math.round(seatWidth * 16.0f / 9.0f);
        int topPadding = ExStatusBarUtils.getStatusBarHeight(getContext()) + AppUtil.dp(128.0f);
        int bottomPadding = AppUtil.dp(250.0f);
        // The height is capped only when room remains after the top and bottom padding. If
        // maxHeight is 0 or less, the 9:16 height is kept.
        int maxHeight = height - topPadding - bottomPadding;
        if (maxHeight > 0) {
            seatHeight = Math.min(seatHeight, maxHeight);
        }
        int totalWidth = seatWidth * 2 + gap;
        // Clamped at 0. With the 538 px example, totalWidth = 1079 and startLeft = 0. If dp(120)
        // exceeds half the width, the pair extends past the right edge.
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
        removeUnusedSeatBindings(activeSeatIds);
    }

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
     * Reuses the member's binding when one exists, otherwise creates it. Either way the
     * presentation is rebuilt, then the seat is moved onto the stage if another parent holds it.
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
        if (binding.seat.getParent() != stage) {
            detachFromParent(binding.seat);
            stage.addView(binding.seat, params);
        } else {
            binding.seat.setLayoutParams(params);
        }
        binding.seat.setTranslationZ(translationZ);
        configureMediaLayer(binding.media, false);
        if (isLocalPreviewMember(member)) {
            component.ensureLocalPreviewTarget(member);
        }
        ensureRemotePlayerBound(binding, member);
    }

    /**
     * Keys are collected first and removed afterwards, because removing while iterating keySet
     * would throw ConcurrentModificationException.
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
     * Prefers a host found by tag from the root view so the invite seat can sit outside this
     * component. Only that overlay copy is tracked; a stage-hosted copy goes away with
     * stage.removeAllViews.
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
        // Returns false so the touch still reaches the click listener; this handler only dims the
        // seat while pressed.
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
                // Re-checked at click time because the seat may stay on screen after invites stop
                // being allowed.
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
     * The binding is registered before media and presentation are applied, so it is already in
     * seatBindings while they run.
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
     * The media view is always inserted at index 0 so every overlay added later draws above the
     * video. The same media view is re-attached if another parent has taken it.
     */
    private void ensureSeatMedia(SeatBinding binding, LinkMicItemModel member) {
        if (binding == null || binding.seat == null) {
            return;
        }
        View expectedMedia = getMediaView(member);
        if (binding.media == expectedMedia) {
            if (expectedMedia != null && expectedMedia.getParent() != binding.seat) {
                detachFromParent(expectedMedia);
                binding.seat.addView(expectedMedia, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            return;
        }
        // The old media is removed only if it is still a child of this seat; it may already have
        // moved to another parent.
        if (binding.media != null && binding.media.getParent() == binding.seat) {
            binding.seat.removeView(binding.media);
        }
        binding.media = expectedMedia;
        if (expectedMedia != null) {
            detachFromParent(expectedMedia);
            binding.seat.addView(expectedMedia, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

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
        // Removes every child except media. This makes repeated calls idempotent and lets the
        // binding fields point at freshly built overlays.
        for (int index = seat.getChildCount() - 1; index >= 0; index--) {
            View child = seat.getChildAt(index);
            if (child != binding.media) {
                seat.removeViewAt(index);
            }
        }

        // Add order sets the z-order: media, camera-off holder, divider, name and mic, then status
        // on top.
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
        // The name label is omitted only for the anchor on a main seat.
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

        // Only a non-owner's own seat is clickable, and the click posts an event only once the
        // connection is joined.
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
        refreshSeatState(member);
    }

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
        // Added before the avatar so the ring draws beneath it. It stays hidden until seat state
        // shows it.
        holder.addView(pulse, new LayoutParams(pulseSize, pulseSize, Gravity.CENTER));
        views.pulse = pulse;
        NetworkImageView avatar = new NetworkImageView(getContext());
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setImageResource(R.drawable.ilr_linkmic_manager_default_avatar);
        // An empty avatar URL keeps the default drawable.
        if (!TextUtils.isEmpty(member.userAvatar)) {
            avatar.setImageUrl(member.userAvatar);
        }
        avatar.setBackgroundResource(R.drawable.qmag_linkmic_avatar_bg);
        avatar.setClipToOutline(true);
        holder.addView(avatar, new LayoutParams(avatarSize, avatarSize, Gravity.CENTER));
        return views;
    }
}

package com.aliyun.auilinkmickit;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.alivc.auicommon.common.base.log.Logger;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.auiappserver.model.LinkMicItemModel;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hosts the link-mic seats. Each connected remote member gets one media container keyed by userId,
 * the local member shares localPreviewContainer, and per-user sets track connect, first-frame and
 * retry state for the seat overlays.
 */
public class LiveLinkMicRenderComponent extends FrameLayout implements MultiComponentHolder {
    private static final String TAG;
    private static final long[] PULL_RETRY_DELAYS_MS;

    private final List<LinkMicItemModel> members = new ArrayList<>();
    private final Map<String, FrameLayout> remoteMediaContainers = new LinkedHashMap<>();
    private final Map<String, String> remotePullUrls = new HashMap<>();
    private final Map<String, Integer> remotePullRetryCounts = new HashMap<>();
    private final Map<String, Integer> remoteFrameVersions = new HashMap<>();
    private final Map<String, SeatBinding> seatBindings = new HashMap<>();
    private final Map<String, RemoteBindTask> remoteBindTasks = new HashMap<>();
    private final Set<String> remoteFirstFrameReady = new HashSet<>();
    private final Set<String> localPullReconnecting = new HashSet<>();
    private final Set<String> speakingUserIds = new HashSet<>();
    private final Set<String> suppressedPullStops = new HashSet<>();
    private final Set<String> remotePullRetryScheduled = new HashSet<>();
    private final FrameLayout localPreviewContainer;
    private LiveLinkMicPushManager pushManager;
    private boolean speakerRouteCaptured;
    private boolean previousSpeakerphoneOn;

    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private final Set<String> localPullConnecting = new HashSet<>();
    private boolean destroyed;

    private void refreshAllSeatStates() {
        for (LinkMicItemModel member : members) {
            refreshSeatState(member);
        }
    }

    private void refreshSeatState(LinkMicItemModel member) {
        if (member == null) {
            return;
        }
        SeatBinding binding = seatBindings.get(member.userId);
        if (binding == null) {
            return;
        }
        boolean connected = isConnectedMember(member);
        boolean showMedia = connected || isOwnerAnchor(member);
        boolean connecting = localPullConnecting.contains(member.userId) || localPullReconnecting.contains(member.userId);
        boolean connectedButNoFirstFrame = connected
                && member.cameraOpened
                && !isLocalPreviewMember(member)
                && !remoteFirstFrameReady.contains(member.userId);
        // The placeholder hides only when media shows, the camera is on, no pull is connecting,
        // and, for remote members, the first frame has arrived.
        boolean cameraOffHidden = showMedia && member.cameraOpened && !connecting && !connectedButNoFirstFrame;
        if (binding.media != null) {
            // INVISIBLE rather than GONE keeps the media view laid out, so a pending bind can
            // still see a non-zero size.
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
        // The animation starts only on the transition to visible, so repeated refreshes do not
        // restart the pulse.
        if (binding.pulse.getVisibility() != View.VISIBLE) {
            binding.pulse.setVisibility(View.VISIBLE);
            startPulse(binding.pulse);
        }
    }

    /**
     * Precedence is connecting, then reconnecting, then poor network. The owner anchor never gets
     * a label, and an empty result hides the status.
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
     * The pulse scales from 0.72 to 1.08 around the centre while fading from 0.85 to 0.18 over 850
     * ms, restarting indefinitely.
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
     * The local member always maps to the shared preview container. A remote container is created
     * lazily, only for a connected member with a pull URL, and reused afterwards because binds
     * compare container identity.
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
     * Only remote containers carry this layer setting; the shared local preview is left unchanged.
     */
    private void configureMediaLayer(View view, boolean remote) {
        if (view instanceof SurfaceLayerFrameLayout) {
            ((SurfaceLayerFrameLayout) view).setMediaOverlay(remote);
        }
    }

    /**
     * The original mode and speakerphone state are captured only on the first call, so repeated
     * enables cannot overwrite them with communication settings.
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
     * This is a no-op unless a route was captured. Clearing the flag lets the next enable capture
     * again.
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
     * Binds only when the seat currently shows this user's remote container. Any older task is
     * cancelled before the replacement is stored, so at most one task per user is live.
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
     * Every bind bumps the user's frame version. The 6000 ms check acts only if the version,
     * requestId and pull URL are unchanged and no first frame arrived. For example, a bind sets
     * version 3; a later stop bumps it to 4, so the old check sees 4 ≠ 3 and does nothing.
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
        // With the camera off there is no frame to wait for, so no check is posted and both
        // connect flags are cleared.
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
     * A container is stale once its user is no longer a connected remote member. Retry counts are
     * dropped only here and in stopAllRemotePlayers, so retries of a still-connected user keep
     * escalating.
     */
    private void cleanupRemotePlayers() {
        Set<String> activeUserIds = new HashSet<>();
        for (LinkMicItemModel member : members) {
            if (isConnectedMember(member) && !isLocalPreviewMember(member)) {
                activeUserIds.add(member.userId);
            }
        }
        // Stale ids are collected first because stopRemotePlayer removes entries from
        // remoteMediaContainers while the keys are being walked.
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
     * The URL is marked before stopPull and unmarked 1500 ms later. A second stop of the same URL
     * inside that window is unmarked early by the first timer.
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
     * Copies are iterated because cancel and stopRemotePlayer mutate these maps. The clears
     * afterwards cover entries that had no container.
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
     * One-shot bind of a pull URL into a container. It snapshots userId, requestId and URL, and
     * re-runs on post, layout and attach until the view is ready.
     */
    private final class RemoteBindTask implements Runnable, View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
        private final String userId;
        private final String requestId;
        private final String pullUrl;
        private final FrameLayout container;
        private boolean cancelled;

        private RemoteBindTask(LinkMicItemModel member, FrameLayout container) {
            this.userId = member.userId;
            this.requestId = member.requestId;
            this.pullUrl = member.rtcPullUrl;
            this.container = container;
        }

        /**
         * A change to requestId or pull URL makes the task stale, as does cancellation or a
         * different container.
         */
        private boolean matches(LinkMicItemModel member, FrameLayout container) {
            return !cancelled
                    && member != null
                    && this.container == container
                    && TextUtils.equals(userId, member.userId)
                    && TextUtils.equals(requestId, member.requestId)
                    && TextUtils.equals(pullUrl, member.rtcPullUrl);
        }

        private void start() {
            container.addOnLayoutChangeListener(this);
            container.addOnAttachStateChangeListener(this);
            container.post(this);
        }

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
            // The member's request or URL changed since this task was made. The task is cancelled
            // first, which also drops its map entry, and a fresh bind is scheduled with current
            // data.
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
            // The task finishes before linkMic, so layout changes caused by the player do not run
            // the bind a second time.
            finish();
            // The URL is recorded before linkMic. On failure the URL and frame state are rolled
            // back and a retry is scheduled.
            remotePullUrls.put(userId, pullUrl);
            markRemoteFramePending(member);
            try {
                Logger.i(TAG, "bind remote once userId=" + userId + ", size=" + container.getWidth() + "x" + container.getHeight());
                pushManager.linkMic(container, pullUrl);
            } catch (RuntimeException | LinkageError exception) {
                remotePullUrls.remove(userId);
                clearRemoteFrameState(userId);
                Logger.e(TAG, "bind remote player failed: " + userId, exception);
                scheduleRemotePullRetry(member);
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only layouts with non-empty bounds repost the bind.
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
         * The map entry is removed only while this task still owns it, so a replacement task's
         * entry survives.
         */
        private void finish() {
            container.removeCallbacks(this);
            container.removeOnLayoutChangeListener(this);
            container.removeOnAttachStateChangeListener(this);
            if (remoteBindTasks.get(userId) == this) {
                remoteBindTasks.remove(userId);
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

    private void scheduleRemotePullRetry(LinkMicItemModel member) {
        if (member == null || destroyed || !isConnectedMember(member)) {
            return;
        }
        final String retryKey = buildPullRetryKey(member);
        // The key covers userId, requestId and pull URL, so one pending retry is allowed per
        // session and URL. A new URL or request gets its own slot.
        if (!remotePullRetryScheduled.add(retryKey)) {
            return;
        }
        // Delays step through PULL_RETRY_DELAYS_MS and stay on the last entry. With three entries,
        // attempts use indices 0, 1, 2, 2, ... and the stored count stops at 3.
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
                // Removing the key proves this retry is still owned. If stopAllRemotePlayers
                // cleared the set, the runnable does nothing.
                if (!remotePullRetryScheduled.remove(retryKey)) {
                    return;
                }
                LinkMicItemModel current = findMember(member.userId);
                if (destroyed || !isConnectedMember(current) || !TextUtils.equals(current.requestId, member.requestId) || !TextUtils.equals(current.rtcPullUrl, member.rtcPullUrl)) {
                    return;
                }
                // stopRemotePlayer clears the reconnecting flag through clearRemoteFrameState, so
                // the flag is set again before re-rendering.
                stopRemotePlayer(member.userId);
                localPullReconnecting.add(member.userId);
                renderMembers();
            }
        }, delay);
    }

    private String buildPullRetryKey(LinkMicItemModel member) {
        return member.userId + "|" + member.requestId + "|" + member.rtcPullUrl;
    }

    private void detachFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private String errorMessage(InteractionError error, String fallback) {
        return error != null && !TextUtils.isEmpty(error.msg) ? error.msg : fallback;
    }

    private static class SeatBinding {
        FrameLayout seat;
        View cameraOff;
        ImageView micOff;
        TextView status;
        View pulse;
        View media;
        boolean mainSeat;
        String memberId;
    }

    /**
     * Keeps every SurfaceView inside off the top z-order and sets its media-overlay layer from the
     * flag. The layer is reapplied on add, on layout and one frame later, since players may insert
     * nested surfaces afterwards.
     */
    private static final class SurfaceLayerFrameLayout extends FrameLayout {
        /**
         * Weak keys remember the last applied layer per surface without keeping removed surfaces
         * alive.
         */
        private final Map<SurfaceView, Boolean> appliedLayers = new WeakHashMap<>();
        private boolean mediaOverlay;

        SurfaceLayerFrameLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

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

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            applySurfaceLayer(this);
        }

        private void applySurfaceLayer(View view) {
            if (view instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) view;
                Boolean applied = appliedLayers.get(surfaceView);
                // Skipping surfaces that are already set avoids repeating z-order calls on every
                // layout.
                if (applied != null && applied == mediaOverlay) {
                    return;
                }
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

    private static class CameraOffViews {
        FrameLayout holder;
        View pulse;
    }
}

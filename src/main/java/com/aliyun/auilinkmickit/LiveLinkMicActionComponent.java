/*
 * A viewer-side floating link-mic button that keeps a small state machine (INIT, APPLYING,
 * CONNECTING, JOINED, LEAVING) and shows one of three reusable bottom sheets: apply, self-control
 * and invitation. User taps become events posted through the inner Component. Incoming bus events
 * received by Component.onEvent move the state, sync the local mic/camera flags and show or clear
 * invitations. Runtime permissions are requested on the host Activity, and the matching flow
 * resumes only when the host forwards the answer to onRequestPermissionsResult. The mic, camera
 * and invitation fields are shared between the click handlers and the event handlers, so both
 * sides must keep them consistent.
 */
package com.aliyun.auilinkmickit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.uibase.util.AppUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.BottomSheetDialogUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.DialogUtil;
import com.aliyun.auiappserver.model.LinkMicApplicationModel;
import com.aliyun.auipusher.LiveContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class LiveLinkMicActionComponent extends LinearLayout implements ComponentHolder {
    /**
     * The request codes tell onRequestPermissionsResult which flow to resume (apply, camera toggle
     * or invitation accept), so they must not collide with other codes the host Activity uses.
     */
    private static final int REQUEST_APPLY_PERMISSIONS = 48101;
    private static final int REQUEST_CAMERA_PERMISSION = 48102;
    private static final int REQUEST_INVITATION_PERMISSION = 48103;

    /**
     * The local view of the link-mic lifecycle. It is changed only by setApplying, setConnecting,
     * setJoined, setLeaving and reset, which run from user actions or bus events.
     */
    private enum State {
        INIT,
        APPLYING,
        CONNECTING,
        JOINED,
        LEAVING
    }

    private final Component component = new Component();
    private final ImageView mainIcon;
    private final BottomSheetDialog applyDialog;
    private final Switch applyMicSwitch;
    private final Switch applyCameraSwitch;
    private final BottomSheetDialog selfControlDialog;
    private final ImageView selfMicIcon;
    private final TextView selfMicLabel;
    private final ImageView selfCameraIcon;
    private final TextView selfCameraLabel;
    private final View selfSwitchCamera;
    private final BottomSheetDialog invitationDialog;
    private final View invitationDecline;
    private final View invitationAccept;

    private State state = State.INIT;
    /**
     * Computed once in onInit. It decides whether the button is visible while the state is INIT;
     * it is cleared when the feature flag turns off.
     */
    private boolean actionAvailable;
    /**
     * Comes from LinkMicSessionChanged. It blocks opening the apply sheet only in INIT, so an
     * active applicant can still cancel or leave after the session closes.
     */
    private boolean sessionEnabled;
    /**
     * Mirrors local media. performApply sets these optimistically, and LinkMicLocalStateChanged
     * later overwrites them. The self-control toggles post the inverse of these values.
     */
    private boolean micOpened = true;
    private boolean cameraOpened = true;
    /**
     * Captured from the apply switches at submit time so the choice survives the asynchronous
     * permission round trip before performApply reads them.
     */
    private boolean pendingApplyMic = true;
    private boolean pendingApplyCamera = true;
    /**
     * Id of the invitation currently on screen, or null when none is shown. The invitation
     * response event sends this id back.
     */
    private String invitationRequestId;
    /**
     * Set once an answer is posted, which blocks double taps. It is cleared when a different
     * invitation id arrives, when the failed flag comes in, or when the invitation is cleared.
     */
    private boolean invitationResponseInFlight;
    /**
     * Clears the invitation when it expires. updateInvitation removes and re-posts this runnable,
     * so at most one expiry is pending.
     */
    private final Runnable invitationExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            updateInvitation(null, false);
        }
    };

    public LiveLinkMicActionComponent(Context context) {
        this(context, null);
    }

    public LiveLinkMicActionComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveLinkMicActionComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts hidden. It only appears after onInit finds the action available or a state change
        // forces it visible.
        setVisibility(GONE);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        int padding = AppUtil.dp(4);
        setPadding(padding, padding, padding, padding);
        setMinimumWidth(AppUtil.dp(46));
        setBackgroundResource(R.drawable.ilr_bg_linkmic_action);

        inflate(context, R.layout.ilr_view_live_link_mic_action, this);
        mainIcon = findViewById(R.id.link_mic_action_main_icon);
        // 隐藏浮动按钮自带的图标布局与文字
        findViewById(R.id.link_mic_action_layout).setVisibility(GONE);
        findViewById(R.id.link_mic_text_layout).setVisibility(GONE);

        // Each dialog is built once and reused. Their child views are looked up once here, and
        // show/dismiss toggles them for the lifetime of this view.
        applyDialog = BottomSheetDialogUtil.create(context, R.layout.ilr_layout_linkmic_apply);
        applyMicSwitch = applyDialog.findViewById(R.id.link_mic_apply_mic);
        applyCameraSwitch = applyDialog.findViewById(R.id.link_mic_apply_camera);

        selfControlDialog = BottomSheetDialogUtil.create(context, R.layout.ilr_layout_linkmic_self_control);
        selfMicIcon = selfControlDialog.findViewById(R.id.link_mic_self_mic_icon);
        selfMicLabel = selfControlDialog.findViewById(R.id.link_mic_self_mic_label);
        selfCameraIcon = selfControlDialog.findViewById(R.id.link_mic_self_camera_icon);
        selfCameraLabel = selfControlDialog.findViewById(R.id.link_mic_self_camera_label);
        selfSwitchCamera = selfControlDialog.findViewById(R.id.link_mic_self_switch_camera);

        invitationDialog = BottomSheetDialogUtil.create(context, R.layout.ilr_layout_linkmic_invitation);
        // The invitation sheet cannot be dismissed by back or an outside tap. It closes only
        // through accept, decline, expiry or a state change.
        invitationDialog.setCancelable(false);
        invitationDialog.setCanceledOnTouchOutside(false);
        invitationDecline = invitationDialog.findViewById(R.id.link_mic_invitation_decline);
        invitationAccept = invitationDialog.findViewById(R.id.link_mic_invitation_accept);

        mainIcon.setOnClickListener(v -> handleMainClick());
        applyDialog.findViewById(R.id.link_mic_apply_confirm).setOnClickListener(v -> submitApply());

        // Posts the inverse of micOpened. The label changes only when LinkMicLocalStateChanged
        // reports the new state back.
        selfControlDialog.findViewById(R.id.link_mic_self_mic).setOnClickListener(v -> component.postEvent("LinkMicSelfMicChanged", !micOpened));
        // Goes through requestCameraChange so that turning the camera on can first obtain the
        // camera permission.
        selfControlDialog.findViewById(R.id.link_mic_self_camera).setOnClickListener(v -> requestCameraChange(!cameraOpened));
        selfSwitchCamera.setOnClickListener(v -> {
            if (!cameraOpened) {
                component.showToast("请先开启摄像头");
            } else {
                component.getLiveLinkMicPushManager().switchCamera();
            }
        });
        selfControlDialog.findViewById(R.id.link_mic_self_leave).setOnClickListener(v -> {
            // The sheet is dismissed first so the confirmation dialog is not stacked over it.
            // Cancelling the confirmation leaves the user joined.
            selfControlDialog.dismiss();
            DialogUtil.confirm(context, "确定结束本次连线吗？", new Runnable() {
                @Override
                public void run() {
                    component.postEvent("LeaveLinkMic");
                }
            });
        });

        invitationDecline.setOnClickListener(v -> respondToInvitation(false));
        invitationAccept.setOnClickListener(v -> acceptInvitation());

        // Shows the default on/on labels before any media state has been reported.
        refreshSelfControls();
    }

    /**
     * A null invitation, or failed=false with no model, closes the sheet. The pending expiry is
     * removed first so a stale timer cannot close a newer invitation. Hosts (owners) never see
     * invitations.
     */
    private void updateInvitation(LinkMicApplicationModel invitation, boolean failed) {
        removeCallbacks(invitationExpiryRunnable);
        if (component.isOwner()) {
            return;
        }
        // Invitations are shown only in INIT. Any invalid, expired or out-of-state input clears
        // the id and the in-flight flag and closes the sheet.
        if (invitation == null || TextUtils.isEmpty(invitation.requestId)
            || invitation.expiresAt <= System.currentTimeMillis() || state != State.INIT) {
            invitationRequestId = null;
            invitationResponseInFlight = false;
            if (invitationDialog.isShowing()) {
                invitationDialog.dismiss();
            }
            return;
        }
        // When the same id is re-sent, the in-flight flag is kept so the buttons stay disabled. A
        // new id or failed=true re-enables them for another answer.
        boolean sameInvitation = TextUtils.equals(invitationRequestId, invitation.requestId);
        invitationRequestId = invitation.requestId;
        if (!sameInvitation || failed) {
            invitationResponseInFlight = false;
        }
        setInvitationActionsEnabled(!invitationResponseInFlight);
        // The apply sheet is closed so the two sheets don't stack. configureBottomSheet runs after
        // show, once the dialog window exists.
        if (!invitationDialog.isShowing()) {
            if (applyDialog.isShowing()) {
                applyDialog.dismiss();
            }
            invitationDialog.show();
            configureBottomSheet(invitationDialog);
        }
        // Example: expiresAt = now + 10000 posts the expiry after 10000 ms. Math.max keeps the
        // delay at least 1 ms if the clock passes expiresAt between the check above and this line.
        postDelayed(invitationExpiryRunnable, Math.max(1L, invitation.expiresAt - System.currentTimeMillis()));
    }

    /**
     * Accepting needs both mic and camera whatever the media choices. If either is missing, the
     * answer resumes from onRequestPermissionsResult with REQUEST_INVITATION_PERMISSION.
     */
    private void acceptInvitation() {
        if (invitationResponseInFlight || TextUtils.isEmpty(invitationRequestId)) {
            return;
        }
        List<String> permissions = new ArrayList<>();
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!permissions.isEmpty()) {
            component.requestPermissions(permissions.toArray(new String[0]), REQUEST_INVITATION_PERMISSION);
            return;
        }
        respondToInvitation(true);
    }

    /**
     * The single point that posts an invitation answer. Decline goes straight here; accept arrives
     * here after the permission checks.
     */
    private void respondToInvitation(boolean accepted) {
        if (invitationResponseInFlight || TextUtils.isEmpty(invitationRequestId)) {
            return;
        }
        invitationResponseInFlight = true;
        setInvitationActionsEnabled(false);
        component.postEvent("LinkMicInvitationResponse", invitationRequestId, accepted);
    }

    private void setInvitationActionsEnabled(boolean enabled) {
        invitationDecline.setEnabled(enabled);
        invitationAccept.setEnabled(enabled);
        // A 0.55 alpha shows the disabled state while an answer is in flight.
        invitationDecline.setAlpha(enabled ? 1f : 0.55f);
        invitationAccept.setAlpha(enabled ? 1f : 0.55f);
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    private void handleMainClick() {
        // The session gate applies only in INIT. In the other states the user can still cancel,
        // leave or open controls.
        if (!sessionEnabled && state == State.INIT) {
            component.showToast("主播暂未开启连线");
            return;
        }
        switch (state) {
            case INIT:
                // Both switches reset to on each time the apply sheet opens, so earlier choices
                // are not carried over.
                applyMicSwitch.setChecked(true);
                applyCameraSwitch.setChecked(true);
                applyDialog.show();
                configureBottomSheet(applyDialog);
                break;
            case APPLYING:
                DialogUtil.confirm(getContext(), "确定取消连线申请吗？", new Runnable() {
                    @Override
                    public void run() {
                        component.postEvent("CancelApplyJoinLinMic");
                    }
                });
                break;
            case CONNECTING:
                DialogUtil.confirm(getContext(), "正在连接，确定取消本次连线吗？", new Runnable() {
                    @Override
                    public void run() {
                        component.postEvent("LeaveLinkMic");
                    }
                });
                break;
            case JOINED:
                showSelfControls();
                break;
            case LEAVING:
                component.showToast("正在断开连线，请稍候");
                break;
        }
    }

    private void submitApply() {
        // The switch values are read before the permission check because performApply may run
        // later from the permission callback.
        pendingApplyMic = applyMicSwitch.isChecked();
        pendingApplyCamera = applyCameraSwitch.isChecked();
        // Continues immediately only when nothing is missing. Otherwise performApply runs from
        // onRequestPermissionsResult after a grant.
        if (!requestApplyPermissionsIfNeeded()) {
            return;
        }
        performApply();
    }

    /**
     * The microphone is always required, even with the mic switch off; the camera is required only
     * when the camera switch is on.
     */
    private boolean requestApplyPermissionsIfNeeded() {
        List<String> permissions = new ArrayList<>();
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (pendingApplyCamera && !hasPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (permissions.isEmpty()) {
            return true;
        }
        // component.requestPermissions returns true in both of its branches, so this returns false
        // whenever a request was needed.
        return !component.requestPermissions(permissions.toArray(new String[0]), REQUEST_APPLY_PERMISSIONS);
    }

    private void performApply() {
        // Local flags are set and APPLYING is entered before the event is posted, so the button
        // dims at once.
        applyDialog.dismiss();
        micOpened = pendingApplyMic;
        cameraOpened = pendingApplyCamera;
        setApplying();
        component.postEvent("ApplyJoinLinMic", pendingApplyMic, pendingApplyCamera);
    }

    private void requestCameraChange(boolean open) {
        // Closing the camera needs no permission, so it is posted directly.
        if (!open) {
            component.postEvent("LinkMicSelfCameraChanged", false);
            return;
        }
        if (hasPermission(Manifest.permission.CAMERA)) {
            component.postEvent("LinkMicSelfCameraChanged", true);
            return;
        }
        component.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * The host must forward its permission results here. Codes outside the three above are
     * ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_APPLY_PERMISSIONS
            && requestCode != REQUEST_CAMERA_PERMISSION
            && requestCode != REQUEST_INVITATION_PERMISSION) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied. Otherwise
        // every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            if (requestCode == REQUEST_APPLY_PERMISSIONS) {
                performApply();
            } else if (requestCode == REQUEST_INVITATION_PERMISSION) {
                respondToInvitation(true);
            } else {
                component.postEvent("LinkMicSelfCameraChanged", true);
            }
        } else {
            component.showToast(requestCode == REQUEST_CAMERA_PERMISSION
                ? "开启摄像头需要相机权限"
                : requestCode == REQUEST_INVITATION_PERMISSION ? "接受连麦邀请需要麦克风权限" : "申请连线需要麦克风权限");
            // Re-enables the invitation buttons after a denial so the user can retry or decline.
            if (requestCode == REQUEST_INVITATION_PERMISSION) {
                invitationResponseInFlight = false;
                setInvitationActionsEnabled(true);
            }
        }
    }

    private void showSelfControls() {
        refreshSelfControls();
        selfControlDialog.show();
        configureBottomSheet(selfControlDialog);
    }

    /**
     * Applies the dark window styling and consumes all insets on the decor view and the sheet.
     * This keeps the navigation bar from adding bottom padding while the original left, top and
     * right padding are kept.
     */
    private void configureBottomSheet(BottomSheetDialog dialog) {
        Window window = dialog.getWindow();
        AppUtil.removeBottomSafeArea(window, Color.rgb(29, 30, 35));
        if (window != null) {
            // BottomSheetDialog 运行在独立 window，在此消费其全部 insets。
            View decorView = window.getDecorView();
            decorView.setFitsSystemWindows(false);
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> WindowInsetsCompat.CONSUMED);
            ViewCompat.requestApplyInsets(decorView);
        }
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        int left = sheet.getPaddingLeft();
        int top = sheet.getPaddingTop();
        int right = sheet.getPaddingRight();
        sheet.setFitsSystemWindows(false);
        ViewCompat.setOnApplyWindowInsetsListener(sheet, (v, insets) -> {
            // The captured original padding is restored and the bottom is forced to 0 on every
            // insets pass.
            v.setPadding(left, top, right, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        sheet.setPadding(left, top, right, 0);
        // Wrap-content height plus skipCollapsed and the EXPANDED state make the sheet open fully
        // in one step instead of peeking.
        ViewGroup.LayoutParams layoutParams = sheet.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sheet.setLayoutParams(layoutParams);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Called when LinkMicLocalStateChanged carries the actual media state. It overwrites the
     * optimistic values from performApply.
     */
    private void syncLocalMedia(boolean currentMicOpened, boolean currentCameraOpened) {
        micOpened = currentMicOpened;
        cameraOpened = currentCameraOpened;
        refreshSelfControls();
    }

    private void refreshSelfControls() {
        selfMicIcon.setImageResource(micOpened ? R.drawable.qmag_linkmic_ic_mic_on : R.drawable.qmag_linkmic_ic_mic_off);
        selfMicLabel.setText(micOpened ? "静音" : "开启麦克风");
        selfCameraIcon.setImageResource(cameraOpened ? R.drawable.qmag_linkmic_ic_camera_on : R.drawable.qmag_linkmic_ic_camera_off);
        selfCameraLabel.setText(cameraOpened ? "关闭摄像头" : "开启摄像头");
        // Dims switch-camera when the camera is off. Its click handler shows a toast in that case
        // instead of switching.
        selfSwitchCamera.setAlpha(cameraOpened ? 1f : 0.42f);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This has no guard, so repeated LinkMicApplying events just reapply the same styling.
     */
    private void setApplying() {
        state = State.APPLYING;
        mainIcon.setAlpha(0.55f);
        mainIcon.setSelected(false);
        mainIcon.setContentDescription("连线申请中");
        setActivated(false);
        setVisibility(VISIBLE);
    }

    private void setConnecting() {
        // The guard keeps repeated LinkMicConnecting events from showing the connecting toast
        // again.
        if (state == State.CONNECTING) {
            return;
        }
        state = State.CONNECTING;
        // Leaving INIT closes an open invitation, as a state change should.
        updateInvitation(null, false);
        mainIcon.setAlpha(0.72f);
        mainIcon.setSelected(true);
        mainIcon.setContentDescription("连线连接中");
        setActivated(true);
        setVisibility(VISIBLE);
        component.showToast("正在连接...");
    }

    private void setLeaving() {
        state = State.LEAVING;
        mainIcon.setAlpha(0.45f);
        mainIcon.setSelected(false);
        mainIcon.setContentDescription("正在断开连线");
        setActivated(false);
        setVisibility(VISIBLE);
        // The self-control sheet would offer actions that no longer apply while disconnecting.
        if (selfControlDialog.isShowing()) {
            selfControlDialog.dismiss();
        }
    }

    private void setJoined() {
        // The success toast shows only on the first transition. Repeated JoinLinMic events just
        // refresh the controls.
        boolean notify = state != State.JOINED;
        state = State.JOINED;
        updateInvitation(null, false);
        mainIcon.setAlpha(1f);
        mainIcon.setSelected(true);
        mainIcon.setContentDescription("连线控制");
        setActivated(true);
        setVisibility(VISIBLE);
        refreshSelfControls();
        if (notify) {
            component.showToast("连线成功");
        }
    }

    /**
     * Returns to INIT from any state. Visibility then falls back to actionAvailable, so the button
     * hides if the action is not available.
     */
    private void reset() {
        state = State.INIT;
        mainIcon.setAlpha(1f);
        mainIcon.setSelected(false);
        mainIcon.setContentDescription("申请连线");
        setActivated(false);
        if (selfControlDialog.isShowing()) {
            selfControlDialog.dismiss();
        }
        refreshActionVisibility();
    }

    private void refreshActionVisibility() {
        setVisibility(actionAvailable ? VISIBLE : GONE);
    }

    /**
     * Bridges the bus and this view. onInit computes availability, and onEvent maps incoming
     * events onto the state methods above.
     */
    private class Component extends BaseComponent {
        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            // Example: an owner, a playback room or a disabled feature each give false, which
            // keeps the button GONE in INIT.
            actionAvailable = LinkMicFeature.isEnabled() && !isOwner() && supportLinkMic() && !needPlayback();
            refreshActionVisibility();
        }

        /** Requests permissions through the host Activity; shows a toast when none can be found. */
        private boolean requestPermissions(String[] permissions, int requestCode) {
            // Walks the context wrappers to find the Activity, since the view's context may be
            // wrapped.
            Activity host = findActivity(LiveLinkMicActionComponent.this.getContext());
            if (host == null || permissions == null || permissions.length == 0) {
                showToast("无法请求系统权限，请重新进入直播间");
                return true;
            }
            ActivityCompat.requestPermissions(host, permissions, requestCode);
            return true;
        }

        /**
         * Disabling the session during APPLYING or CONNECTING returns to INIT. JOINED and LEAVING
         * are unaffected. In INIT only the visibility is refreshed.
         */
        private void updateSessionEnabled(boolean enabled) {
            sessionEnabled = enabled;
            if (!enabled && (state == State.APPLYING || state == State.CONNECTING)) {
                reset();
            } else if (state == State.INIT) {
                refreshActionVisibility();
            }
        }

        @Override
        public void onEvent(String event, Object... args) {
            // With the feature off, the button hides and every event is ignored.
            if (!LinkMicFeature.isEnabled()) {
                actionAvailable = false;
                LiveLinkMicActionComponent.this.setVisibility(GONE);
                return;
            }
            switch (event) {
                case "LinkMicSessionChanged":
                    // A missing or non-Boolean argument is treated as false, which disables the
                    // session.
                    updateSessionEnabled(args != null && args.length > 0 && Boolean.TRUE.equals(args[0]));
                    break;
                case "LinkMicInvitationChanged":
                    // A non-model first argument is passed as null and clears any invitation. The
                    // second argument, when true, marks a failed answer.
                    updateInvitation(args != null && args.length > 0 && args[0] instanceof LinkMicApplicationModel
                        ? (LinkMicApplicationModel) args[0] : null,
                        args != null && args.length > 1 && Boolean.TRUE.equals(args[1]));
                    break;
                case "LinkMicLocalStateChanged":
                    // Both mic and camera flags must be present; otherwise the event is ignored.
                    if (args != null && args.length >= 2) {
                        syncLocalMedia(Boolean.TRUE.equals(args[0]), Boolean.TRUE.equals(args[1]));
                    }
                    break;
                case "LinkMicSelfControlClick":
                    if (state == State.JOINED) {
                        showSelfControls();
                    }
                    break;
                case "LinkMicApplying":
                    setApplying();
                    break;
                case "LinkMicConnecting":
                    setConnecting();
                    break;
                case "JoinLinMic":
                    setJoined();
                    break;
                case "LinkMicLeaving":
                    setLeaving();
                    break;
                // Each of these outcomes ends the attempt or the session locally and returns to
                // INIT.
                case "JoinButMaxLimitWhenAnchorAgree":
                case "RejectJoinLinMicWhenAnchorAgree":
                case "GetMembersFailWhenAnchorAgree":
                case "KickLinkMic":
                case "LeaveLinkMic":
                    reset();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean interceptBackKey() {
            if (!LinkMicFeature.isEnabled()) {
                return super.interceptBackKey();
            }
            if (state == State.LEAVING) {
                return true;
            }
            if (state == State.APPLYING || state == State.CONNECTING || state == State.JOINED) {
                DialogUtil.confirm(activity, "退出直播间将结束当前连线，是否继续？", new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
                return true;
            }
            return super.interceptBackKey();
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It returns null when the chain
     * ends on a non-Activity context.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}

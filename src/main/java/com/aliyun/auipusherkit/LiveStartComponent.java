/*
 * Drives the anchor's pre-start screen for a live room. The anchor can edit the title, notice and
 * cover, and can toggle camera, microphone and mirroring on the preview; the stream starts after a
 * three-step countdown. The outer view owns the widgets and the start-state flags. The inner
 * Component receives the live context, pusher events and activity results, and it talks to the
 * pusher, the message service and the app server. A start goes through beginStartCountdown's
 * checks, an optional title save that calls it again, the countdown, handleStartLive with a
 * timeout, and finally markLiveUiEntered on the first pushed frame.
 */
package com.aliyun.auipusherkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alivc.auicommon.common.base.exposable.Callback;
import com.alivc.auicommon.common.base.util.Utils;
import com.alivc.auicommon.common.roombase.Const;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.LiveSessionActions;
import com.aliyun.aliinteraction.uikit.uibase.util.DialogUtil;
import com.aliyun.aliinteraction.uikit.uibase.util.ExStatusBarUtils;
import com.aliyun.aliinteraction.uikit.uibase.view.IImmersiveSupport;
import com.aliyun.auiappserver.AppServerApi;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auiappserver.model.StartLiveRequest;
import com.aliyun.auiappserver.model.UpdateLiveRequest;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auipusher.SimpleLiveEventHandler;
import com.aliyun.auipusher.config.LiveEvent;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStartComponent extends FrameLayout implements ComponentHolder {
    /**
     * Request code passed to startActivityForResult so that onActivityResult can tell the cover
     * picker's result apart from other results delivered to the same activity.
     */
    private static final int REQUEST_PICK_COVER = 9051;
    /**
     * The title bounds are checked on the trimmed text in beginStartCountdown, so a title of " a "
     * trims to one character and is rejected.
     */
    private static final int MIN_TITLE_LENGTH = 2;
    private static final int MAX_TITLE_LENGTH = 36;
    private static final int MAX_NOTICE_LENGTH = 200;
    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes; copyCoverToCache aborts as soon as its running byte
     * count goes past this value.
     */
    private static final long MAX_COVER_BYTES = 12L * 1024 * 1024;
    /**
     * Delay between countdown digits. The steps 3, 2 and 1 take 3 * 850 = 2550 ms in total before
     * handleStartLive runs.
     */
    private static final long COUNTDOWN_STEP_MS = 850L;
    /**
     * If the first pushed frame has not arrived this long after handleStartLive, the attempt is
     * stopped and the screen returns to its pre-start state.
     */
    private static final long START_LIVE_TIMEOUT_MS = 15_000L;

    private final TextView timeCount;
    private final LinearLayout timeDownLayout;
    private final EditText roomTitle;
    private final View roomTitleEdit;
    private final TextView roomMeta;
    private final TextView roomTips;
    private final ImageView itemCover;
    private final View coverPicker;
    private final TextView coverAction;
    private final View prestartControls;
    private final TextView startLiveButton;
    private final ImageView cameraIcon;
    private final TextView cameraLabel;
    private final ImageView micIcon;
    private final TextView micLabel;
    private final ImageView mirrorIcon;
    private final TextView mirrorLabel;
    private final ImageView switchCameraIcon;
    private final View cameraTool;
    private final View micTool;
    private final View mirrorTool;
    /**
     * The single IComponent handed out by getComponent; its methods read and write the outer
     * view's fields directly.
     */
    private final Component component = new Component();
    /**
     * Room data received in onInit. Title, notice and cover changes are written back into it only
     * after the server confirms them.
     */
    private LiveModel liveModel;
    /**
     * The anchor can change these toggles during preview. handleStartLive's success callback
     * re-applies them to the pusher once the push has started.
     */
    private boolean cameraEnabled = true;
    private boolean muted;
    private boolean mirrored;
    /**
     * previewReady follows the pusher's preview events. startRequested is true from the countdown
     * until the first pushed frame or a reset. liveUiEntered is set on the first pushed frame and
     * stays set until resetStartUi or a new countdown clears it.
     */
    private boolean previewReady;
    private boolean startRequested;
    private boolean liveUiEntered;
    /**
     * Busy flags for the cover upload and the title save; either one keeps the start button
     * disabled through updateStartButtonState.
     */
    private boolean coverUploading;
    private boolean roomInfoUpdating;
    /**
     * Incremented on every handleStartLive call and every reset. A timeout or pusher callback
     * captured by an earlier attempt then sees a different value and does nothing.
     */
    private int startAttemptToken;
    /**
     * Runnables posted to this view, kept so that clearStartTasks can remove them from the message
     * queue.
     */
    private Runnable countdownTask;
    private Runnable startTimeoutTask;
    /**
     * The last cover URL known to be saved. The preview reverts to it when copying or uploading a
     * newly picked image fails.
     */
    private String currentCoverUrl;
    private String currentNotice;
    /**
     * Cache copy of the picked image awaiting upload. It is deleted when the upload finishes
     * either way, before a new copy is made, and on detach.
     */
    private File pendingCoverFile;

    public LiveStartComponent(Context context) {
        this(context, null);
    }

    public LiveStartComponent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveStartComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.ilr_view_live_start, this);
        timeCount = findViewById(R.id.time_down);
        timeDownLayout = findViewById(R.id.time_down_layout);
        roomTitle = findViewById(R.id.room_title);
        roomTitleEdit = findViewById(R.id.room_title_edit);
        roomMeta = findViewById(R.id.room_meta);
        roomTips = findViewById(R.id.room_tips);
        itemCover = findViewById(R.id.item_cover);
        coverPicker = findViewById(R.id.cover_picker);
        coverAction = findViewById(R.id.cover_action);
        prestartControls = findViewById(R.id.prestart_controls);
        startLiveButton = findViewById(R.id.start_live);
        cameraIcon = findViewById(R.id.tool_camera_icon);
        cameraLabel = findViewById(R.id.tool_camera_label);
        micIcon = findViewById(R.id.tool_mic_icon);
        micLabel = findViewById(R.id.tool_mic_label);
        mirrorIcon = findViewById(R.id.tool_mirror_icon);
        mirrorLabel = findViewById(R.id.tool_mirror_label);
        switchCameraIcon = findViewById(R.id.tool_switch_camera_icon);
        cameraTool = findViewById(R.id.tool_camera);
        micTool = findViewById(R.id.tool_mic);
        mirrorTool = findViewById(R.id.tool_mirror);
        // Syncs icons, labels and the start button with the default flags before any listener can
        // fire; passing false skips the swap animations on the first draw.
        updateCameraUi(false);
        updateMicUi(false);
        updateMirrorUi(false);
        updateStartButtonState();
        // Each control forwards either to outer methods or to the inner Component, which holds the
        // live context the actions need.
        startLiveButton.setOnClickListener(v -> beginStartCountdown());
        roomTitleEdit.setOnClickListener(v -> focusRoomTitle());
        // The keyboard's Done action only drops focus and hides the keyboard; it never starts the
        // live.
        roomTitle.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                roomTitle.clearFocus();
                hideKeyboard();
                return true;
            }
            return false;
        });
        roomTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state does not depend on the text itself, and this call returns early
                // while a start is under way.
                updateStartButtonState();
            }
        });
        coverPicker.setOnClickListener(v -> component.pickCover());
        findViewById(R.id.icon_back).setOnClickListener(v -> component.backPressed());
        cameraTool.setOnClickListener(v -> component.toggleCamera());
        micTool.setOnClickListener(v -> component.toggleMute());
        mirrorTool.setOnClickListener(v -> component.toggleMirror());
        findViewById(R.id.switch_camera).setOnClickListener(v -> component.handleSwitchCamera());
        findViewById(R.id.tool_intro).setOnClickListener(v -> component.editNotice());
        // A host context that implements IImmersiveSupport can opt out; otherwise the top padding
        // is adjusted for an immersive status bar.
        boolean disableImmersive = false;
        if (context instanceof IImmersiveSupport) {
            disableImmersive = ((IImmersiveSupport) context).shouldDisableImmersive();
        }
        if (!disableImmersive) {
            ExStatusBarUtils.adjustTopPaddingForImmersive(this);
        }
    }

    /**
     * The guard order matters. Upload and preview checks show a toast, while a pending title save
     * or a start already in progress returns silently. Only after those checks is the title
     * validated.
     */
    private void beginStartCountdown() {
        if (coverUploading) {
            component.showToast("封面正在上传，请稍候");
            return;
        }
        if (!previewReady) {
            component.showToast("摄像头正在初始化，请稍候");
            return;
        }
        if (roomInfoUpdating || startRequested) {
            return;
        }
        // A null Editable is treated as empty. Length counts UTF-16 chars after trimming, so 2 to
        // 36 characters pass and 37 are rejected.
        String currentTitle = roomTitle.getText() == null ? "" : roomTitle.getText().toString().trim();
        if (currentTitle.length() < MIN_TITLE_LENGTH) {
            component.showToast("直播标题至少需要2个字");
            focusRoomTitle();
            return;
        }
        if (currentTitle.length() > MAX_TITLE_LENGTH) {
            component.showToast("直播标题不能超过36个字");
            focusRoomTitle();
            return;
        }
        hideKeyboard();
        roomTitle.clearFocus();
        // When the typed title differs from the saved one, the start splits here.
        // updateTitleBeforeStart saves the title and, on success, calls this method again; the
        // titles then match, so the start continues.
        if (liveModel != null && !TextUtils.equals(currentTitle, liveModel.title)) {
            component.updateTitleBeforeStart(currentTitle);
            return;
        }
        // From here the button stays disabled and the pre-start controls hidden.
        // updateStartButtonState leaves the button alone until resetStartUi clears startRequested.
        startRequested = true;
        liveUiEntered = false;
        startLiveButton.setEnabled(false);
        startLiveButton.setText("准备中");
        prestartControls.setVisibility(INVISIBLE);
        timeDownLayout.setVisibility(VISIBLE);
        // Digits 3, 2 and 1 each show for COUNTDOWN_STEP_MS, and then handleStartLive runs.
        showCountdownStep(3);
    }

    /**
     * Each step restarts the pop-in animation on the digit and schedules the next step. The
     * startRequested checks here and in the runnable end the chain once the attempt is reset.
     */
    private void showCountdownStep(int value) {
        if (!startRequested) {
            return;
        }
        timeCount.animate().cancel();
        timeCount.setText(String.valueOf(value));
        timeCount.setAlpha(0.45f);
        timeCount.setScaleX(0.72f);
        timeCount.setScaleY(0.72f);
        timeCount.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(220L)
                .setInterpolator(new OvershootInterpolator(1.15f))
                .start();
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Cleared before acting, so that clearStartTasks never tries to remove a runnable
                // that has already run.
                countdownTask = null;
                if (!startRequested) {
                    return;
                }
                if (value > 1) {
                    showCountdownStep(value - 1);
                } else {
                    // After the step for digit 1 the countdown hides and handleStartLive takes
                    // over.
                    timeDownLayout.setVisibility(GONE);
                    component.handleStartLive();
                }
            }
        };
        postDelayed(countdownTask, COUNTDOWN_STEP_MS);
    }

    /**
     * Returns the screen to its editable state after a timeout or pusher error, and the token
     * increment marks callbacks from the abandoned attempt as stale. Both flags must be false
     * before updateStartButtonState, or it would return early without restoring the button.
     */
    private void resetStartUi() {
        clearStartTasks();
        startAttemptToken++;
        startRequested = false;
        liveUiEntered = false;
        updateStartButtonState();
        timeDownLayout.setVisibility(GONE);
        prestartControls.setVisibility(VISIBLE);
    }

    /**
     * Returns false if the live UI is already entered or no start is pending, so repeated
     * FIRST_FRAME_PUSHED events do not announce the start again. clearStartTasks here also cancels
     * the start timeout.
     */
    private boolean markLiveUiEntered() {
        if (liveUiEntered || !startRequested) {
            return false;
        }
        liveUiEntered = true;
        clearStartTasks();
        startRequested = false;
        timeDownLayout.setVisibility(GONE);
        component.postEvent("AnchorPushSuccess");
        return true;
    }

    private void setPreviewReady(boolean ready) {
        previewReady = ready;
        updateStartButtonState();
    }

    /**
     * Does nothing while a start is running or after going live, so preview or busy-flag changes
     * cannot re-enable the button mid-countdown. The label follows a priority: a title save first,
     * then a cover upload, then the preview state.
     */
    private void updateStartButtonState() {
        if (startRequested || liveUiEntered) {
            return;
        }
        startLiveButton.setEnabled(previewReady && !coverUploading && !roomInfoUpdating);
        if (roomInfoUpdating) {
            startLiveButton.setText("正在保存标题");
        } else if (coverUploading) {
            startLiveButton.setText("封面上传中");
        } else {
            startLiveButton.setText(previewReady ? "开始视频直播" : "摄像头准备中");
        }
    }

    /**
     * Does nothing while the field is disabled during a title save. The cursor moves to the end,
     * and the keyboard is requested 80 ms later from the view's queue instead of at once.
     */
    private void focusRoomTitle() {
        if (!roomTitle.isEnabled()) {
            return;
        }
        roomTitle.requestFocus();
        roomTitle.setSelection(roomTitle.length());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(roomTitle, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 80L);
    }

    /**
     * Uses the title field's window token, and flag 0 asks for the keyboard to be hidden with no
     * implicit-only restriction.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(roomTitle.getWindowToken(), 0);
        }
    }

    /**
     * Locks the title field and its edit control while updateTitleBeforeStart waits for the
     * server, and refreshes the start button label.
     */
    private void setRoomInfoUpdating(boolean updating) {
        roomInfoUpdating = updating;
        roomTitle.setEnabled(!updating);
        roomTitleEdit.setEnabled(!updating);
        roomTitleEdit.setAlpha(updating ? 0.45f : 1f);
        updateStartButtonState();
    }

    /**
     * Either runnable field may be null; each one is removed only when set, and the digit
     * animation is stopped as well.
     */
    private void clearStartTasks() {
        if (countdownTask != null) {
            removeCallbacks(countdownTask);
            countdownTask = null;
        }
        if (startTimeoutTask != null) {
            removeCallbacks(startTimeoutTask);
            startTimeoutTask = null;
        }
        timeCount.animate().cancel();
    }

    /**
     * Icon and label describe what a tap will do: while the camera is on, the label offers to turn
     * it off. The tool is marked selected while the camera is off.
     */
    private void updateCameraUi(boolean animate) {
        int iconRes = cameraEnabled ? R.drawable.qmag_prestart_ic_camera_off : R.drawable.qmag_prestart_ic_camera_on;
        setToolIcon(cameraIcon, iconRes, animate);
        cameraLabel.setText(cameraEnabled ? "关闭摄像头" : "开启摄像头");
        cameraTool.setSelected(!cameraEnabled);
    }

    /**
     * The microphone follows the same pattern: the tool is selected while muted and the label
     * offers to restore sound.
     */
    private void updateMicUi(boolean animate) {
        int iconRes = muted ? R.drawable.qmag_prestart_ic_mic_on : R.drawable.qmag_prestart_ic_mic_off;
        setToolIcon(micIcon, iconRes, animate);
        micLabel.setText(muted ? "开启声音" : "关闭声音");
        micTool.setSelected(muted);
    }

    /**
     * The mirror tool uses a horizontal flip animation instead of the fade-and-scale used by the
     * other tools.
     */
    private void updateMirrorUi(boolean animate) {
        int iconRes = mirrored ? R.drawable.qmag_prestart_ic_mirror_off : R.drawable.qmag_prestart_ic_mirror_on;
        if (animate) {
            animateMirrorSwap(iconRes);
        } else {
            mirrorIcon.setImageResource(iconRes);
        }
        mirrorLabel.setText(mirrored ? "关闭镜像" : "开启镜像");
        mirrorTool.setSelected(mirrored);
    }

    /**
     * A two-phase swap: shrink and fade for 80 ms, set the new image in the end action, then grow
     * back with an overshoot over 150 ms. Cancelling first means a quick second tap drops the
     * earlier end action, because ViewPropertyAnimator does not run end actions of cancelled
     * animations. The later call still sets the final image.
     */
    private void setToolIcon(ImageView icon, int iconRes, boolean animate) {
        if (!animate) {
            icon.setImageResource(iconRes);
            return;
        }
        icon.animate().cancel();
        icon.animate()
                .alpha(0.3f)
                .scaleX(0.72f)
                .scaleY(0.72f)
                .setDuration(80L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        icon.setImageResource(iconRes);
                        icon.animate()
                                .alpha(1f)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150L)
                                .setInterpolator(new OvershootInterpolator(1.4f))
                                .start();
                    }
                })
                .start();
    }

    /**
     * Squeezes scaleX to zero, swaps the image while it is edge-on, then expands it back;
     * cancelling works the same way as in setToolIcon.
     */
    private void animateMirrorSwap(int iconRes) {
        mirrorIcon.animate().cancel();
        mirrorIcon.animate()
                .scaleX(0f)
                .setDuration(100L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mirrorIcon.setImageResource(iconRes);
                        mirrorIcon.animate()
                                .scaleX(1f)
                                .setDuration(160L)
                                .setInterpolator(new OvershootInterpolator(1.15f))
                                .start();
                    }
                })
                .start();
    }

    /**
     * rotationBy adds 180 degrees on each call, so the rotation accumulates across taps rather
     * than returning to zero.
     */
    private void animateSwitchCamera() {
        switchCameraIcon.animate().cancel();
        switchCameraIcon.animate()
                .rotationBy(180f)
                .setDuration(280L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Stores the trimmed notice, with null becoming empty, and shows a placeholder prompt when it
     * is empty. currentNotice is the value later update requests send.
     */
    private void updateNoticeUi(String notice) {
        currentNotice = notice == null ? "" : notice.trim();
        roomTips.setText(TextUtils.isEmpty(currentNotice) ? "介绍一下本场直播内容" : currentNotice);
    }

    /**
     * Accepts either a URL string or a picked content Uri. Clearing Glide first keeps an earlier
     * load from landing over the new image, and the placeholder drawable stays when no cover is
     * given.
     */
    private void showCover(Object cover) {
        Glide.with(this).clear(itemCover);
        itemCover.setImageResource(R.drawable.live_item_bg);
        if (cover == null || TextUtils.isEmpty(String.valueOf(cover))) {
            return;
        }
        Glide.with(this).load(cover).into(itemCover);
    }

    /**
     * While uploading, the picker is dimmed and disabled, and the start button is refreshed so
     * that it is blocked too.
     */
    private void setCoverUploading(boolean uploading) {
        coverUploading = uploading;
        coverPicker.setEnabled(!uploading);
        coverPicker.setAlpha(uploading ? 0.72f : 1f);
        coverAction.setText(uploading ? "上传中" : "更换封面");
        updateStartButtonState();
    }

    /**
     * If the file cannot be deleted now, deletion is deferred to JVM exit; the field is cleared in
     * both cases.
     */
    private void deletePendingCoverFile() {
        if (pendingCoverFile == null) {
            return;
        }
        if (pendingCoverFile.exists() && !pendingCoverFile.delete()) {
            pendingCoverFile.deleteOnExit();
        }
        pendingCoverFile = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        clearStartTasks();
        deletePendingCoverFile();
        super.onDetachedFromWindow();
    }

    @Override
    public IComponent getComponent() {
        return component;
    }

    /**
     * Bridges the outer view to the component framework. It receives init, pusher events and
     * activity results, and it uses the inherited liveService, activity and message service for
     * every action.
     */
    private class Component extends BaseComponent {

        @Override
        public void onInit(LiveContext liveContext) {
            super.onInit(liveContext);
            liveModel = liveContext.getLiveModel();
            roomTitle.setText(liveModel.title);
            roomTitle.setSelection(roomTitle.length());
            roomMeta.setText("公开直播 · 竖屏直播");
            // The model's own notice wins; the context tips are used only when the model's notice
            // is empty.
            updateNoticeUi(TextUtils.isEmpty(liveModel.notice) ? liveContext.getTips() : liveModel.notice);
            // The cover falls back in order: the model's cover URL, then the context avatar, then
            // a userAvatar entry in the extend JSON. Malformed JSON is ignored and leaves the
            // cover empty.
            String coverUrl = liveModel.coverUrl;
            if (TextUtils.isEmpty(coverUrl)) {
                coverUrl = liveContext.getAvatar();
            }
            if (TextUtils.isEmpty(coverUrl) && !TextUtils.isEmpty(liveModel.extend)) {
                try {
                    coverUrl = new JSONObject(liveModel.extend).optString("userAvatar");
                } catch (JSONException ignored) {
                }
            }
            // Recorded as the confirmed cover, so that a failed pick later reverts to it.
            currentCoverUrl = coverUrl;
            showCover(coverUrl);
            liveService.addEventHandler(new SimpleLiveEventHandler() {
                @Override
                public void onPusherEvent(LiveEvent event, Map<String, Object> params) {
                    // Pusher events are handled only for the room owner.
                    if (!isOwner()) {
                        return;
                    }
                    // Either preview event enables the start. A stopped preview disables it only
                    // before going live, so a preview stop during the push leaves the button
                    // alone.
                    if (event == LiveEvent.PREVIEW_STARTED || event == LiveEvent.FIRST_FRAME_PREVIEWED) {
                        setPreviewReady(true);
                    } else if (event == LiveEvent.PREVIEW_STOPPED && !liveUiEntered) {
                        setPreviewReady(false);
                    } else if (event == LiveEvent.FIRST_FRAME_PUSHED) {
                        // The first pushed frame completes the attempt. markLiveUiEntered returns
                        // false for duplicates, so the notifications below go out once per
                        // attempt.
                        if (!markLiveUiEntered()) {
                            return;
                        }
                        getMessageService().startLive(null);
                        // With link-mic support, the current camera and microphone states are
                        // published; the microphone state is the inverse of muted.
                        if (supportLinkMic()) {
                            getMessageService().updateCameraStatus(cameraEnabled, null);
                            getMessageService().updateMicStatus(!muted, null);
                        }
                        // Records the start on the app server by live id and user id, and
                        // LIVE_STARTED is posted only after that call succeeds.
                        StartLiveRequest request = new StartLiveRequest();
                        request.id = liveContext.getLiveId();
                        request.userId = Const.getUserId();
                        AppServerApi.instance().startLive(request).invoke(new InteractionCallback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                postEvent(LiveSessionActions.LIVE_STARTED);
                            }

                            @Override
                            public void onError(InteractionError error) {
                            }
                        });
                    }
                }
            });
        }

        /**
         * Refuses while an upload is running or when the activity is invalid. The picked image
         * comes back through onActivityResult under REQUEST_PICK_COVER.
         */
        private void pickCover() {
            if (coverUploading) {
                showToast("封面正在上传，请稍候");
                return;
            }
            if (Utils.isActivityInvalid(activity)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_PICK_COVER);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Ignores other request codes, cancelled picks and results that carry no Uri.
            if (requestCode != REQUEST_PICK_COVER || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            Uri uri = data.getData();
            try {
                // The resolver throws SecurityException when no persistable grant is offered; the
                // failure is ignored and the copy below still proceeds.
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            // The picked image is shown at once as a local preview while the copy and upload run;
            // any failure reverts it to currentCoverUrl.
            showCover(uri);
            setCoverUploading(true);
            // Reading and copying run on a worker thread. Both outcomes are posted back to the
            // view's thread before any widget is touched or the upload starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CoverUploadFile uploadFile = copyCoverToCache(uri);
                        LiveStartComponent.this.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadCover(uploadFile);
                            }
                        });
                    } catch (final IOException e) {
                        LiveStartComponent.this.post(new Runnable() {
                            @Override
                            public void run() {
                                setCoverUploading(false);
                                showCover(currentCoverUrl);
                                // Shows the IOException's message; for the checks in
                                // copyCoverToCache, that message is the user-facing reason for the
                                // failure.
                                showToast(e.getMessage());
                            }
                        });
                    }
                }
            }, "live-cover-copy").start();
        }

        /**
         * Only JPEG, PNG and WebP pass the type check, and a null type from the resolver fails it
         * too, because equalsIgnoreCase(null) is false.
         */
        private CoverUploadFile copyCoverToCache(Uri uri) throws IOException {
            String mimeType = activity.getContentResolver().getType(uri);
            if (!"image/jpeg".equalsIgnoreCase(mimeType)
                    && !"image/png".equalsIgnoreCase(mimeType)
                    && !"image/webp".equalsIgnoreCase(mimeType)) {
                throw new IOException("封面仅支持JPG、PNG或WebP图片");
            }
            // Takes the extension from MimeTypeMap and falls back to jpg when none is known.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (TextUtils.isEmpty(extension)) {
                extension = "jpg";
            }
            // Any earlier pending copy is removed before a new one is created, so only one copy is
            // tracked at a time.
            deletePendingCoverFile();
            File cacheFile = new File(activity.getCacheDir(), "live-cover-" + System.currentTimeMillis() + "." + extension);
            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    throw new IOException("读取封面失败，请重新选择");
                }
                try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    long total = 0;
                    // Bytes are counted before each chunk is written, so the chunk that crosses
                    // the limit is never written. With 8 KB reads, a file of exactly 12 MB passes,
                    // while 12 MB plus one byte fails on its final one-byte read.
                    while ((read = inputStream.read(buffer)) != -1) {
                        total += read;
                        if (total > MAX_COVER_BYTES) {
                            throw new IOException("直播封面不能超过12MB");
                        }
                        outputStream.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                throw e;
            }
            // Set only after a complete copy, so a failed copy leaves nothing pending.
            pendingCoverFile = cacheFile;
            return new CoverUploadFile(cacheFile, mimeType);
        }

        /**
         * Uploads the file against the room's id. Both outcomes delete the cache copy and clear
         * the busy flag.
         */
        private void uploadCover(CoverUploadFile uploadFile) {
            AppServerApi.uploadLiveCoverFile(liveModel.id, uploadFile.file, uploadFile.mimeType)
                    .invoke(new InteractionCallback<LiveModel>() {
                        @Override
                        public void onSuccess(LiveModel data) {
                            deletePendingCoverFile();
                            setCoverUploading(false);
                            // The cover is replaced only when the server returns a non-empty URL;
                            // otherwise the local preview stays up, and the success toast still
                            // shows.
                            if (data != null && !TextUtils.isEmpty(data.coverUrl)) {
                                currentCoverUrl = data.coverUrl;
                                liveModel.coverUrl = data.coverUrl;
                                showCover(data.coverUrl);
                            }
                            showToast("直播封面已更新");
                        }

                        @Override
                        public void onError(InteractionError error) {
                            deletePendingCoverFile();
                            setCoverUploading(false);
                            // Reverts the preview to the last confirmed cover after the failed
                            // upload.
                            showCover(currentCoverUrl);
                            showToast("封面上传失败，请重试");
                        }
                    });
        }

        /**
         * Called when the countdown ends and ignored if the attempt was reset first. It takes a
         * fresh token, arms the timeout and then asks the pusher to start.
         */
        private void handleStartLive() {
            if (!startRequested) {
                return;
            }
            timeDownLayout.setVisibility(GONE);
            startLiveButton.setText("连接中");
            // Callbacks from an outdated start attempt are ignored by comparing this token
            int attemptToken = ++startAttemptToken;
            startTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    startTimeoutTask = null;
                    // Acts only while this attempt is current and still waiting. Once the first
                    // frame is pushed, markLiveUiEntered clears startRequested and removes this
                    // runnable.
                    if (attemptToken != startAttemptToken || !startRequested) {
                        return;
                    }
                    liveService.getPusherService().stopLive(false, null);
                    showToast("连接直播超时，请检查网络后重试");
                    resetStartUi();
                }
            };
            LiveStartComponent.this.postDelayed(startTimeoutTask, START_LIVE_TIMEOUT_MS);
            liveService.getPusherService().startLive(new Callback<View>() {
                @Override
                public void onSuccess(View data) {
                    // Success callbacks from an older attempt are dropped.
                    if (attemptToken != startAttemptToken) {
                        return;
                    }
                    // Applies the preview toggles to the started push: the camera is closed if the
                    // anchor turned it off, and mute and both mirror settings are copied from the
                    // flags.
                    if (!cameraEnabled) {
                        liveService.getPusherService().closeCamera();
                    }
                    liveService.getPusherService().setMutePush(muted);
                    liveService.getPusherService().setPreviewMirror(mirrored);
                    liveService.getPusherService().setPushMirror(mirrored);
                }

                @Override
                public void onError(String reason) {
                    if (attemptToken != startAttemptToken) {
                        return;
                    }
                    showToast("开始直播失败: " + reason);
                    // The reset is posted to the view's queue instead of running inside the pusher
                    // callback.
                    LiveStartComponent.this.post(new Runnable() {
                        @Override
                        public void run() {
                            resetStartUi();
                        }
                    });
                }
            });
        }

        /**
         * Saves the edited title before the countdown. The request sends the model's existing
         * extend and the current notice together with the new title.
         */
        private void updateTitleBeforeStart(String title) {
            if (liveModel == null || roomInfoUpdating) {
                return;
            }
            setRoomInfoUpdating(true);
            UpdateLiveRequest request = new UpdateLiveRequest();
            request.id = liveModel.id;
            request.anchor = liveModel.anchorId;
            request.title = title;
            request.extend = liveModel.extend;
            request.notice = currentNotice;
            AppServerApi.instance().updateLive(request).invoke(new InteractionCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel data) {
                    // The model is updated before beginStartCountdown runs again, so its title
                    // comparison now matches. The busy flag is cleared first because
                    // beginStartCountdown returns early while roomInfoUpdating is set.
                    liveModel.title = title;
                    roomTitle.setText(title);
                    roomTitle.setSelection(roomTitle.length());
                    postEvent(LiveSessionActions.LIVE_TITLE_CHANGED, title);
                    setRoomInfoUpdating(false);
                    beginStartCountdown();
                }

                @Override
                public void onError(InteractionError error) {
                    // On failure, the edited text stays in the field so the anchor can retry.
                    setRoomInfoUpdating(false);
                    showToast("标题保存失败，请重试");
                }
            });
        }

        /**
         * Flips the flag, opens or closes the camera on the pusher, publishes the state when
         * link-mic is supported, and animates the tool.
         */
        private void toggleCamera() {
            cameraEnabled = !cameraEnabled;
            if (cameraEnabled) {
                liveService.getPusherService().openCamera();
            } else {
                liveService.getPusherService().closeCamera();
            }
            if (supportLinkMic()) {
                getMessageService().updateCameraStatus(cameraEnabled, null);
            }
            updateCameraUi(true);
        }

        /**
         * The AnchorMuteChanged event carries the new muted value.
         */
        private void toggleMute() {
            muted = !muted;
            liveService.getPusherService().setMutePush(muted);
            if (supportLinkMic()) {
                getMessageService().updateMicStatus(!muted, null);
            }
            updateMicUi(true);
            postEvent("AnchorMuteChanged", muted);
        }

        /**
         * Preview and pushed mirroring are always set to the same value.
         */
        private void toggleMirror() {
            mirrored = !mirrored;
            liveService.getPusherService().setPreviewMirror(mirrored);
            liveService.getPusherService().setPushMirror(mirrored);
            updateMirrorUi(true);
        }

        /**
         * Switching is blocked while the camera is off.
         */
        private void handleSwitchCamera() {
            if (!cameraEnabled) {
                showToast("请先开启摄像头");
                return;
            }
            animateSwitchCamera();
            liveService.getPusherService().switchCamera();
        }

        /**
         * The input dialog opens prefilled with the current notice.
         */
        private void editNotice() {
            DialogUtil.input(activity, "编辑直播间介绍", currentNotice, new DialogUtil.InputCallback() {
                @Override
                public void onInput(String value) {
                    updateNotice(value);
                }
            });
        }

        /**
         * The trimmed notice must be non-empty and at most 200 characters, and unchanged text
         * sends no request. The title is taken from the model, not the field, so unsaved title
         * edits are not sent.
         */
        private void updateNotice(String value) {
            String notice = value == null ? "" : value.trim();
            if (TextUtils.isEmpty(notice)) {
                showToast("直播间介绍不能为空");
                return;
            }
            if (notice.length() > MAX_NOTICE_LENGTH) {
                showToast("直播间介绍不能超过200字");
                return;
            }
            if (TextUtils.equals(notice, currentNotice)) {
                return;
            }
            UpdateLiveRequest request = new UpdateLiveRequest();
            request.id = liveModel.id;
            request.anchor = liveModel.anchorId;
            request.title = liveModel.title;
            request.extend = liveModel.extend;
            request.notice = notice;
            AppServerApi.instance().updateLive(request).invoke(new InteractionCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel data) {
                    // The model, the screen and the message service are updated only after the
                    // server accepts the notice.
                    liveModel.notice = notice;
                    updateNoticeUi(notice);
                    getMessageService().updateNotice(notice, null);
                    showToast("直播间介绍已更新");
                }

                @Override
                public void onError(InteractionError error) {
                    showToast("更新失败: " + error.msg);
                }
            });
        }

        /**
         * Hands the back action to the activity, skipping it when the activity is invalid.
         */
        private void backPressed() {
            if (!Utils.isActivityInvalid(activity)) {
                activity.onBackPressed();
            }
        }

    }

    /**
     * Carries the cached file and its MIME type from the worker thread to uploadCover.
     */
    private static final class CoverUploadFile {
        final File file;
        final String mimeType;

        CoverUploadFile(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }
}

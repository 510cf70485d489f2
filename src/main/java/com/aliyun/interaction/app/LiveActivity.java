/*
 * Hosts one live room for either role. onCreate builds a LiveContext over a components list and
 * fills that list with a RoomComponent plus every component found by walking the layout. It sets
 * the layers by role, calls each component's onInit, then starts the anchor's preview or the
 * audience's player and joins the message group. When the join answers, with success or error, the
 * components get onEnterRoomSuccess. Each lifecycle callback fans out to the components over a
 * copy of the list. A static weak reference remembers the latest anchor room so it can be brought
 * to the front. onDestroy leaves the group and stops a push still running.
 */
package com.aliyun.interaction.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alivc.auicommon.common.roombase.Const;
import com.alivc.auimessage.listener.InteractionCallback;
import com.alivc.auimessage.model.base.InteractionError;
import com.aliyun.aliinteraction.app.R;
import com.aliyun.aliinteraction.uikit.core.BaseComponent;
import com.aliyun.aliinteraction.uikit.core.ComponentHolder;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.aliinteraction.uikit.core.MultiComponentHolder;
import com.aliyun.aliinteraction.uikit.uibase.activity.AppBaseActivity;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.LiveContext;
import com.aliyun.auilinkmickit.LiveLinkMicActionComponent;
import com.aliyun.auipusher.LiveRole;
import com.melranix.queen.menu.utils.BeautyContextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The live room: builds the room's LiveContext, finds the components in its layout and drives
 * them through the room's life.
 */
public class LiveActivity extends AppBaseActivity {

    private static final String EXTRA_ROLE = "qmag_live_role";
    private static final String EXTRA_LIVE = "qmag_live_model";
    private static final String EXTRA_NICK = "qmag_live_nick";
    private static final String EXTRA_AVATAR = "qmag_live_avatar";
    private static final String EXTRA_NOTICE = "qmag_live_notice";
    private static final int PERMISSION_REQUEST = 48100;

    /**
     * Weak, so a finished room can still be collected. Each new anchor room overwrites it, so only
     * the latest anchor room can be resumed.
     */
    private static WeakReference<LiveActivity> activeAnchor = new WeakReference<>(null);

    private final List<IComponent> components = new ArrayList<>();
    private LiveContext liveContext;
    private boolean finishNotified;

    /**
     * The role travels as its enum name and is decoded with valueOf in onCreate. The LiveModel
     * travels as a Serializable extra.
     */
    static void open(Activity activity, LivePrototype.OpenLiveParam param, LiveModel live) {
        Intent intent = new Intent(activity, LiveActivity.class);
        intent.putExtra(EXTRA_ROLE, param.role.name());
        intent.putExtra(EXTRA_LIVE, live);
        intent.putExtra(EXTRA_NICK, param.nick);
        intent.putExtra(EXTRA_AVATAR, param.avatar);
        intent.putExtra(EXTRA_NOTICE, param.notice);
        activity.startActivity(intent);
    }

    /**
     * Brings back the running anchor room of liveId and userId; false when there is none.
     */
    public static boolean resumeActiveAnchor(Activity activity, String liveId, String userId) {
        LiveActivity room = activeAnchor.get();
        // Returns false unless the remembered room is still alive and matches both ids;
        // TextUtils.equals treats two nulls as equal.
        if (room == null || room.isFinishing() || room.isDestroyed()
                || !TextUtils.equals(room.liveContext.getLiveId(), liveId)
                || !TextUtils.equals(room.liveContext.getUserId(), userId)) {
            return false;
        }
        // REORDER_TO_FRONT brings an existing instance in the task forward. That instance keeps
        // its own context, so no extras are sent.
        activity.startActivity(new Intent(activity, LiveActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // valueOf throws when the role extra is missing or not a LiveRole name.
        LiveRole role = LiveRole.valueOf(intent.getStringExtra(EXTRA_ROLE));
        LiveModel live = (LiveModel) intent.getSerializableExtra(EXTRA_LIVE);
        // components is still empty here. The context keeps this same list, so the components
        // added below are the ones postEvent reaches.
        liveContext = new LiveContext(this, role, live, Const.getUserId(), intent.getStringExtra(EXTRA_NICK),
                intent.getStringExtra(EXTRA_AVATAR), intent.getStringExtra(EXTRA_NOTICE), components);
        // The content view must exist before collectComponents walks it. RoomComponent is added
        // first, so it gets each callback before the layout's components.
        setContentView(R.layout.ilr_activity_live);
        components.add(new RoomComponent());
        collectComponents(findViewById(android.R.id.content));
        boolean anchor = role == LiveRole.ANCHOR;
        // An anchor's new room always starts in its pre-start layer: 开始视频直播 is what starts the push.
        findViewById(R.id.preview_ready_layer).setVisibility(anchor ? View.VISIBLE : View.GONE);
        findViewById(R.id.preview_content_layer).setVisibility(anchor ? View.GONE : View.VISIBLE);
        findViewById(R.id.room_push_status).setVisibility(anchor ? View.VISIBLE : View.GONE);
        findViewById(R.id.room_bottom_layout).setVisibility(anchor ? View.GONE : View.VISIBLE);
        // onInit runs only after every component is collected, and before media starts or the
        // group is joined.
        for (IComponent component : new ArrayList<>(components)) {
            component.onInit(liveContext);
        }
        FrameLayout bigContainer = findViewById(R.id.room_preview_container);
        if (anchor) {
            // Only anchor rooms are remembered for resumeActiveAnchor.
            activeAnchor = new WeakReference<>(this);
            // Asks only for CAMERA or RECORD_AUDIO when missing; the answer arrives in
            // onRequestPermissionsResult.
            requestMediaPermissions();
            BeautyContextUtils.setCurAttachedViewContext(this);
            liveContext.getLiveService().startPreview(bigContainer);
        } else {
            liveContext.getLiveService().getPlayerService().startPlay(bigContainer);
        }
        // Both branches enter the room. A failed join only shows a toast with the error message,
        // and components still start.
        liveContext.getMessageService().joinGroup(liveContext.getNick(), liveContext.getAvatar(),
                new InteractionCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        enterRoom(live);
                    }

                    @Override
                    public void onError(InteractionError error) {
                        Toast.makeText(LiveActivity.this, "加入直播间消息组失败：" + error.msg, Toast.LENGTH_SHORT).show();
                        enterRoom(live);
                    }
                });
    }

    private void enterRoom(LiveModel live) {
        // The join can answer after the activity is gone; then components are not told.
        if (isDestroyed()) {
            return;
        }
        for (IComponent component : new ArrayList<>(components)) {
            component.onEnterRoomSuccess(live);
        }
    }

    /**
     * Depth-first and parent before children, so component order follows the layout order. A view
     * that is both holder types adds both its single and its multiple components.
     */
    private void collectComponents(View view) {
        if (view instanceof ComponentHolder) {
            components.add(((ComponentHolder) view).getComponent());
        }
        if (view instanceof MultiComponentHolder) {
            components.addAll(((MultiComponentHolder) view).getComponents());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectComponents(group.getChildAt(i));
            }
        }
    }

    private void requestMediaPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IComponent component : new ArrayList<>(components)) {
            component.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (IComponent component : new ArrayList<>(components)) {
            component.onActivityStop();
        }
    }

    @Override
    public void onBackPressed() {
        // The first component that returns true consumes the key; later components are not asked
        // and the activity stays open.
        for (IComponent component : new ArrayList<>(components)) {
            if (component.interceptBackKey()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // finish can be called more than once. The flag makes onActivityFinish fire only the first
        // time, while super.finish still runs on every call.
        if (!finishNotified) {
            finishNotified = true;
            for (IComponent component : new ArrayList<>(components)) {
                component.onActivityFinish();
            }
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IComponent component : new ArrayList<>(components)) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission answer goes only to the link-mic action view, with the request code
        // passed on unchecked.
        LiveLinkMicActionComponent linkMicAction = findViewById(R.id.preview_link_mic_action);
        linkMicAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Components are torn down before the group is left and the push is stopped.
        for (IComponent component : new ArrayList<>(components)) {
            component.onActivityDestroy();
        }
        liveContext.getMessageService().leaveGroup();
        // An anchor's room that goes away while pushing (a conflict, any finish) stops the push.
        if (liveContext.getLiveService().isPushing()) {
            liveContext.getLiveService().getPusherService().stopLive(null);
        }
        super.onDestroy();
    }

    /**
     * The room's own part: once the anchor's push starts, the live layer replaces the ready layer.
     */
    private class RoomComponent extends BaseComponent {
        @Override
        public void onEvent(String event, Object... args) {
            // Reacts to an event posted through LiveContext.postEvent. It swaps only the two
            // preview layers; the push-status and bottom views keep what onCreate set.
            if ("AnchorPushSuccess".equals(event)) {
                findViewById(R.id.preview_ready_layer).setVisibility(View.GONE);
                findViewById(R.id.preview_content_layer).setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Holds the state that one live room's components share, and routes events to them. The
 * constructor takes the starting LiveStatus from the LiveModel. It opens a message service on the
 * live's chatId and a LiveService on the activity. It also subscribes to the pusher, so
 * PUSH_STARTED switches the status to DOING. Most getters return either a stored field, a
 * LiveModel field or a LiveService value. postEvent moves to the main thread and then delivers to
 * each component in the list the caller passed in. That list is kept, not copied, so components
 * added to it later still get events.
 */
package com.aliyun.auipusher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alivc.auicommon.common.biz.exposable.enums.LiveStatus;
import com.aliyun.aliinteraction.roompaas.message.AUIMessageService;
import com.aliyun.aliinteraction.uikit.core.IComponent;
import com.aliyun.auiappserver.model.LiveModel;
import com.aliyun.auipusher.config.LiveEvent;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the components of one live room share: the room's activity, the live, the current user
 * and the room's event bus.
 */
public class LiveContext {

    private final Activity activity;
    private final LiveRole role;
    private final LiveModel liveModel;
    private final String userId;
    private final String nick;
    private final String avatar;
    private final String tips;
    private final List<IComponent> components;
    private final AUIMessageService messageService;
    private final LiveService liveService;
    /**
     * The only mutable field. It starts from liveModel.status, and within this class only a
     * PUSH_STARTED event from the pusher changes it.
     */
    private LiveStatus liveStatus;

    public LiveContext(Activity activity, LiveRole role, LiveModel liveModel, String userId, String nick,
                       String avatar, String tips, List<IComponent> components) {
        this.activity = activity;
        this.role = role;
        this.liveModel = liveModel;
        this.userId = userId;
        this.nick = nick;
        this.avatar = avatar;
        this.tips = tips;
        this.components = components;
        // liveModel must be non-null: its status seeds liveStatus and its chatId names the message
        // group.
        this.liveStatus = LiveStatus.of(liveModel.status);
        this.messageService = new AUIMessageService(liveModel.chatId);
        this.liveService = new LiveService(activity);
        liveService.addEventHandler(new SimpleLiveEventHandler() {
            @Override
            public void onPusherEvent(LiveEvent event, Map<String, Object> params) {
                // LiveService dispatches on the main thread, so this write and getLiveStatus reads
                // from the main thread see the same value.
                if (event == LiveEvent.PUSH_STARTED) {
                    liveStatus = LiveStatus.DOING;
                }
            }
        });
    }

    /** The anchor's big preview container. */
    public AnchorPreviewHolder getAnchorPreviewHolder() {
        // Stays null until LiveService.startPreview has run, which only the anchor path does.
        return liveService.getAnchorPreviewHolder();
    }

    public LiveLinkMicPushManager getLiveLinkMicPushManager() {
        return liveService.getLiveLinkMicPushManager();
    }

    public LiveService getLiveService() {
        return liveService;
    }

    public boolean isPushing() {
        return liveService.isPushing();
    }

    public AUIMessageService getMessageService() {
        return messageService;
    }

    public Activity getActivity() {
        return activity;
    }

    public LiveRole getRole() {
        return role;
    }

    public LiveModel getLiveModel() {
        return liveModel;
    }

    public String getLiveId() {
        return liveModel.id;
    }

    public String getUserId() {
        return userId;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * The notice given when the room was opened.
     */
    public String getTips() {
        return tips;
    }

    public String getGroupId() {
        return liveModel.chatId;
    }

    public String getAnchorId() {
        return liveModel.anchorId;
    }

    public LiveStatus getLiveStatus() {
        return liveStatus;
    }

    /**
     * Hands event and args to every component of the room, on the main thread.
     */
    public void postEvent(String event, Object... args) {
        // An explicit null array, as in postEvent("x", (Object[]) null), becomes an empty array,
        // so components never receive a null args array.
        Object[] values = args == null ? new Object[0] : args;
        // Off the main thread the call re-posts itself. The re-entry passes this check and
        // delivers, so such events arrive after any already queued on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> postEvent(event, values));
            return;
        }
        // Iterates over a copy so a component that changes the list while handling an event cannot
        // break the loop with a ConcurrentModificationException.
        for (IComponent component : new ArrayList<>(components)) {
            component.onEvent(event, values);
        }
    }
}

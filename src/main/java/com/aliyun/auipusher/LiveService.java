/*
 * Owns one room's pusher, player and link-mic manager, and relays the pusher's events. The
 * constructor gives the pusher a listener that moves every event to the main looper. There,
 * dispatch updates the pushing flag and then calls each registered handler in the order of
 * registration. startPreview attaches a beauty effect and starts the camera preview in the given
 * container. It then records the container's first child as the anchor's preview holder.
 */
package com.aliyun.auipusher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alivc.auibeauty.beauty.BeautyFactory;
import com.alivc.auibeauty.beauty.constant.BeautySDKType;
import com.aliyun.auipusher.config.LiveEvent;
import com.aliyun.auipusher.manager.LiveLinkMicPushManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A room's media: the anchor's pusher and the audience's player, both shown in the room's big
 * container, and the handlers that hear the pusher's events on the main thread.
 */
public class LiveService {

    /**
     * A copy-on-write list lets handlers be added from any thread, even during dispatch. A handler
     * added mid-dispatch is not called in that pass.
     */
    private final List<SimpleLiveEventHandler> handlers = new CopyOnWriteArrayList<>();
    private final LivePusherService pusherService;
    private final LivePlayerService playerService;
    private final LiveLinkMicPushManager linkMicPushManager;
    private AnchorPreviewHolder anchorPreviewHolder;
    /**
     * Written only in dispatch, which runs on the main looper.
     */
    private boolean pushing;

    public LiveService(Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        // Posting means the pusher's own callback thread never runs handlers directly; every
        // handler runs on the main thread.
        pusherService = new LivePusherService(context, (event, params) -> main.post(() -> dispatch(event, params)));
        playerService = new LivePlayerService(context);
        linkMicPushManager = new LiveLinkMicPushManager(context);
    }

    public LiveLinkMicPushManager getLiveLinkMicPushManager() {
        return linkMicPushManager;
    }

    public AnchorPreviewHolder getAnchorPreviewHolder() {
        return anchorPreviewHolder;
    }

    public void addEventHandler(SimpleLiveEventHandler handler) {
        handlers.add(handler);
    }

    public LivePusherService getPusherService() {
        return pusherService;
    }

    public LivePlayerService getPlayerService() {
        return playerService;
    }

    /**
     * True from the push's start until it stops.
     */
    public boolean isPushing() {
        return pushing;
    }

    /**
     * The anchor's camera preview, in the room's big container.
     */
    public void startPreview(FrameLayout container) {
        pusherService.setBeauty(BeautyFactory.createBeauty(BeautySDKType.QUEEN, container.getContext()));
        pusherService.startPreview(container);
        // Read after startPreview, so it holds whatever view sits first in the container at that
        // moment; with an empty container the view is null.
        anchorPreviewHolder = new AnchorPreviewHolder(container, container.getChildAt(0));
    }

    private void dispatch(LiveEvent event, Map<String, Object> params) {
        // The flag is updated before handlers run, so a handler that calls isPushing already sees
        // the new state.
        if (event == LiveEvent.PUSH_STARTED) {
            pushing = true;
        } else if (event == LiveEvent.PUSH_STOPPED) {
            pushing = false;
        }
        for (SimpleLiveEventHandler handler : handlers) {
            handler.onPusherEvent(event, params);
        }
    }
}

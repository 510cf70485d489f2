package com.aliyun.auipusher;

import com.aliyun.auipusher.config.LiveEvent;

import java.util.Map;

/**
 * Hears the pusher's events on the main thread; does nothing unless overridden.
 */
public class SimpleLiveEventHandler {

    public void onPusherEvent(LiveEvent event, Map<String, Object> params) {
    }
}

package com.aliyun.auipusher.config;

/**
 * What the pusher reports about the anchor's preview and push.
 */
public enum LiveEvent {
    PREVIEW_STARTED,
    FIRST_FRAME_PREVIEWED,
    PREVIEW_STOPPED,
    PUSH_STARTED,
    FIRST_FRAME_PUSHED,
    PUSH_PAUSED,
    PUSH_RESUMED,
    PUSH_STOPPED,
    NETWORK_POOR,
    NETWORK_RECOVERY,
    RECONNECT_START,
    RECONNECT_SUCCESS,
    RECONNECT_FAIL,
    CONNECTION_LOST,
    CONNECTION_FAIL,
    /** Args: "v_bitrate", the video upload bitrate in kbps. */
    UPLOAD_BITRATE_UPDATED
}

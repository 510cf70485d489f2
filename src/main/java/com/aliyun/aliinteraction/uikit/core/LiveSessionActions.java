/*
 * Holds the fixed set of string keys for live-session actions, in a class that has no instances
 * and only public static final String constants whose values all share one prefix and are all
 * distinct.
 */
package com.aliyun.aliinteraction.uikit.core;

/**
 * Being final with only a private constructor, the class cannot be subclassed or instantiated.
 */
public final class LiveSessionActions {

    private LiveSessionActions() {
    }

    /**
     * Literal-initialized static final strings are compile-time constants that Java inlines into
     * using classes, so changing a value requires recompiling those classes.
     */
    public static final String LIVE_STARTED = "qmag_live_started";
    public static final String INPUT_PANEL_OFFSET_CHANGED = "qmag_live_input_panel_offset_changed";
    public static final String STREAM_PAUSED = "qmag_live_stream_paused";
    public static final String STREAM_RECOVERING = "qmag_live_stream_recovering";
    public static final String SEND_COMMENT = "qmag_live_send_comment";
    public static final String ONLINE_COUNT_CHANGED = "qmag_live_online_count_changed";
    public static final String AUDIENCE_RANK_CHANGED = "qmag_live_audience_rank_changed";
    public static final String LIVE_TITLE_CHANGED = "qmag_live_title_changed";
    public static final String ADMIN_IDS_CHANGED = "qmag_live_admin_ids_changed";
    public static final String FORCE_REMOVED = "qmag_live_force_removed";
    /**
     * The value says session_ended rather than repeating the field name, so refer to the constant
     * instead of retyping the string.
     */
    public static final String LIVE_ENDED = "qmag_live_session_ended";
    public static final String SHOW_AUDIENCE_MANAGER = "qmag_live_show_audience_manager";
    public static final String MODERATION_STATE_CHANGED = "qmag_live_moderation_state_changed";
    public static final String MODERATION_USER_SELECTED = "qmag_live_moderation_user_selected";
    public static final String OPEN_LOTTERY_CREATOR = "qmag_live_open_lottery_creator";
    public static final String OPEN_LUCKY_BAG_CREATOR = "qmag_live_open_lucky_bag_creator";
    public static final String LOTTERY_AVAILABILITY_CHANGED = "qmag_live_lottery_availability_changed";
    /**
     * A new key should keep the shared prefix and stay distinct from every other value.
     */
    public static final String OPEN_HOST_SETTLEMENT = "qmag_live_open_host_settlement";
}

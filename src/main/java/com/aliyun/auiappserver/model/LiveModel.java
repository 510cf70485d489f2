/*
 * Binds one live room from the server's JSON, mapping snake_case keys onto fields and skipping
 * unknown keys here and in both nested types. The class and both nested types are Serializable, so
 * a whole LiveModel can go into an Intent or Bundle.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveModel implements Serializable {

    public String id;

    public String title;

    @JsonProperty("anchor_id")
    public String anchorId;

    @JsonProperty("anchor_nick")
    public String anchorNick;

    @JsonProperty("cover_url")
    public String coverUrl;

    public String notice;

    /**
     * The live's message group.
     */
    @JsonProperty("chat_id")
    public String chatId;

    /**
     * JSON text; "userAvatar" holds the anchor's avatar.
     */
    public String extend;

    /**
     * A LiveStatus value.
     */
    public int status;

    @JsonProperty("stream_state")
    public String streamState;

    /**
     * metrics and linkInfo stay null when the server omits them, so readers must check them before
     * use.
     */
    public Metrics metrics;

    @JsonProperty("link_info")
    public LinkInfo linkInfo;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metrics implements Serializable {

        /**
         * Named like its JSON key, so it binds without JsonProperty; it is 0 when absent.
         */
        public long like_count;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LinkInfo implements Serializable {

        @JsonProperty("rtc_push_url")
        public String rtcPushUrl;

        @JsonProperty("rtc_pull_url")
        public String rtcPullUrl;
    }
}

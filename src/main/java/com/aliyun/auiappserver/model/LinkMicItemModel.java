/*
 * Binds one link-mic member from the server's snake_case JSON and ignores undeclared keys.
 * micOpened and cameraOpened are false when the JSON omits them.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One member of a live's link-mic meeting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkMicItemModel {

    @JsonProperty("user_id")
    public String userId;
    @JsonProperty("user_nick")
    public String userNick;
    @JsonProperty("user_avatar")
    public String userAvatar;
    @JsonProperty("request_id")
    public String requestId;
    @JsonProperty("rtc_pull_url")
    public String rtcPullUrl;
    /**
     * The only field bound under its own name, so its JSON key is "state".
     */
    public String state;
    @JsonProperty("network_state")
    public String networkState;
    @JsonProperty("mic_opened")
    public boolean micOpened;
    @JsonProperty("camera_opened")
    public boolean cameraOpened;
}

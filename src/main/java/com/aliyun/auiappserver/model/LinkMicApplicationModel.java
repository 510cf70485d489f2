/*
 * Describes one link-mic request as read from snake_case JSON, with defaults for the keys a
 * payload may leave out.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkMicApplicationModel {

    /**
     * These are the two values the source field is set to here; a payload carrying other text
     * keeps that text as is.
     */
    public static final String SOURCE_AUDIENCE_APPLICATION = "AUDIENCE_APPLICATION";
    public static final String SOURCE_ANCHOR_INVITATION = "ANCHOR_INVITATION";

    @JsonProperty("request_id")
    public String requestId;
    public String source = SOURCE_AUDIENCE_APPLICATION;
    @JsonProperty("user_id")
    public String userId;
    @JsonProperty("user_nick")
    public String userNick;
    @JsonProperty("user_avatar")
    public String userAvatar;
    @JsonProperty("camera_opened")
    public boolean cameraOpened;
    /**
     * Defaults to true while cameraOpened defaults to false, so a payload without these keys reads
     * as microphone on and camera off.
     */
    @JsonProperty("mic_opened")
    public boolean micOpened = true;
    @JsonProperty("device_id")
    public String deviceId;
    @JsonProperty("applied_at")
    public long appliedAt;
    @JsonProperty("expires_at")
    public long expiresAt;
}

/*
 * Carries a moderation request body: the live room, the acting user, the target user, and an
 * action string sent as-is under "action".
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveModerationActionRequest implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    @JsonProperty("user_id")
    public String userId;

    @JsonProperty("target_user_id")
    public String targetUserId;

    public String action;
}

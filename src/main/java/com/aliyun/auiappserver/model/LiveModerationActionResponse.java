/*
 * Reports a finished moderation action, echoing the room, the action and both users, with the
 * target's resulting profile and flags as a nested LiveModerationUser.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveModerationActionResponse implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    public String action;

    @JsonProperty("operator_user_id")
    public String operatorUserId;

    @JsonProperty("target_user_id")
    public String targetUserId;

    @JsonProperty("target_state")
    public LiveModerationUser targetState;
}

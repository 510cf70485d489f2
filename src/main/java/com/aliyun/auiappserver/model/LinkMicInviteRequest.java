/*
 * Carries an invitation aimed at target_user_id, tied to an id and a request id.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkMicInviteRequest {

    public String id;
    @JsonProperty("target_user_id")
    public String targetUserId;
    @JsonProperty("request_id")
    public String requestId;
}

/*
 * Carries a decision on a link-mic request; agree stays false unless it is set.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkMicHandleRequest {

    public String id;
    @JsonProperty("request_id")
    public String requestId;
    public boolean agree;
}

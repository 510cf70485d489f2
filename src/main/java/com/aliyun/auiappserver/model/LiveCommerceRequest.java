/*
 * Base for commerce calls, carrying the user and live ids that its subclasses inherit.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveCommerceRequest implements Serializable {

    @JsonProperty("userId")
    public String userId;
    @JsonProperty("liveId")
    public String liveId;
}

/*
 * Names one lucky bag in one live room, plus the user making the request, under snake_case keys.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LuckyBagRequest implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    @JsonProperty("bag_id")
    public String bagId;

    @JsonProperty("user_id")
    public String userId;
}

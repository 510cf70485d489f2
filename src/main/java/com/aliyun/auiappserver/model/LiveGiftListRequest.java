/*
 * Asks for the gift list of the live session given under the "live_id" key.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveGiftListRequest implements Serializable {

    @JsonProperty("live_id")
    public String liveId;
}

/*
 * Pairs a user id, sent as user_id, with a plain id for a live business call.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveBusinessRequest implements Serializable {

    @JsonProperty("user_id")
    public String userId;
    public String id;
}

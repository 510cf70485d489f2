/*
 * One lottery participant with profile fields and joinedAt, a primitive long that reads 0 when
 * absent.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LotteryUser implements Serializable {

    @JsonProperty("user_id")
    public String userId;

    public String nick;

    public String avatar;

    @JsonProperty("joined_at")
    public long joinedAt;
}

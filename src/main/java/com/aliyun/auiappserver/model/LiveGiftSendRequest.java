/*
 * Sends a gift by id from a user in a live session, with a client request id and the sender's nick
 * and avatar.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveGiftSendRequest implements Serializable {

    @JsonProperty("live_id")
    public String liveId;
    @JsonProperty("user_id")
    public String userId;
    @JsonProperty("client_request_id")
    public String clientRequestId;
    @JsonProperty("gift_id")
    public long giftId;
    /**
     * Defaults to 1 when not set.
     */
    @JsonProperty("quantity")
    public int quantity = 1;
    @JsonProperty("sender_nick")
    public String senderNick;
    @JsonProperty("sender_avatar")
    public String senderAvatar;
}

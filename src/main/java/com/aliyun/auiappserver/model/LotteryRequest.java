/*
 * Identifies a lottery action by room, lottery and user, plus a clientRequestId string sent under
 * client_request_id.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LotteryRequest implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    @JsonProperty("lottery_id")
    public String lotteryId;

    @JsonProperty("user_id")
    public String userId;

    @JsonProperty("client_request_id")
    public String clientRequestId;
}

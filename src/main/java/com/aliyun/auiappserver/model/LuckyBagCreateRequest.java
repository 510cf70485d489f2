/*
 * Request body for creating a lucky bag: room and user, title, total amount, winner count,
 * duration, required comment and a client request id.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

public class LuckyBagCreateRequest implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    @JsonProperty("user_id")
    public String userId;

    public String title;

    @JsonProperty("total_amount")
    public BigDecimal totalAmount;

    /**
     * winnerCount and durationSeconds are primitive ints, so leaving out either key yields 0
     * rather than null, and this class checks no range.
     */
    @JsonProperty("winner_count")
    public int winnerCount;

    @JsonProperty("duration_seconds")
    public int durationSeconds;

    @JsonProperty("required_comment")
    public String requiredComment;

    @JsonProperty("client_request_id")
    public String clientRequestId;
}

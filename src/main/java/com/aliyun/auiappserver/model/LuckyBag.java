/*
 * State of a lucky bag in a live room: total amount, winner count, status, a required comment
 * string, participation fields and timing fields.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

public class LuckyBag implements Serializable {

    public String id;
    @JsonProperty("live_id")
    public String liveId;
    public String title;
    @JsonProperty("total_amount")
    public BigDecimal totalAmount;
    @JsonProperty("winner_count")
    public int winnerCount;
    public int status;
    @JsonProperty("required_comment")
    public String requiredComment;
    @JsonProperty("participant_count")
    public int participantCount;
    public boolean joined;
    /**
     * drawAt and serverTime are both primitive longs, so each reads 0 when its key is absent.
     */
    @JsonProperty("draw_at")
    public long drawAt;
    /**
     * reinvestBalance is a BigDecimal like totalAmount and stays null when its key is missing.
     */
    @JsonProperty("reinvest_balance")
    public BigDecimal reinvestBalance;
    @JsonProperty("server_time")
    public long serverTime;
}

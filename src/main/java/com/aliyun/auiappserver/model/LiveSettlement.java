/*
 * Sums up a live session: its duration, viewer and like counts, gift totals and an income amount,
 * all under snake_case keys.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

public class LiveSettlement implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    public String title;

    @JsonProperty("duration_seconds")
    public long durationSeconds;

    @JsonProperty("viewer_count")
    public long viewerCount;

    @JsonProperty("like_count")
    public long likeCount;

    /**
     * Money amounts use BigDecimal, so decimal values keep their exact scale instead of picking up
     * binary floating-point rounding.
     */
    @JsonProperty("gross_gift_amount")
    public BigDecimal grossGiftAmount;

    /**
     * The counters are primitive longs, so any key left out reads as 0.
     */
    @JsonProperty("gift_order_count")
    public long giftOrderCount;

    @JsonProperty("gift_quantity")
    public long giftQuantity;

    @JsonProperty("live_income_amount")
    public BigDecimal liveIncomeAmount;
}

/*
 * Reports an order's ids, status and goods, together with two amounts and two balances held as
 * BigDecimal, read from JSON.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveCommerceOrder implements Serializable {

    @JsonProperty("orderId")
    public int orderId;
    /**
     * orderSn is a long while orderId is an int, so the two number keys are parsed into different
     * ranges.
     */
    @JsonProperty("orderSn")
    public long orderSn;
    @JsonProperty("status")
    public int status;
    @JsonProperty("goodsId")
    public int goodsId;
    @JsonProperty("itemNo")
    public int itemNo;
    @JsonProperty("voucherBalance")
    public BigDecimal voucherBalance;
    @JsonProperty("fuelBalance")
    public BigDecimal fuelBalance;
    @JsonProperty("voucherAmount")
    public BigDecimal voucherAmount;
    @JsonProperty("fuelAmount")
    public BigDecimal fuelAmount;
    @JsonProperty("hotOrderCount")
    public long hotOrderCount;
}

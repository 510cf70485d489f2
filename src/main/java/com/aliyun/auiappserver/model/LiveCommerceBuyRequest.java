/*
 * Asks to buy goods in a live session, adding goods, address, quantity and a client request id to
 * the inherited user and live ids.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LiveCommerceBuyRequest extends LiveCommerceRequest {

    @JsonProperty("goodsId")
    public int goodsId;
    @JsonProperty("addressId")
    public int addressId;
    /**
     * Defaults to 1 when not set.
     */
    @JsonProperty("buyNum")
    public int buyNum = 1;
    @JsonProperty("clientRequestId")
    public String clientRequestId;
    @JsonProperty("tradePassword")
    public String tradePassword;
}

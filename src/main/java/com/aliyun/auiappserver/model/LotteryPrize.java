/*
 * Describes one prize tier of a lottery, linking a level and name to goods details and a quantity.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LotteryPrize implements Serializable {

    public long id;

    @JsonProperty("prize_level")
    public int prizeLevel;

    @JsonProperty("prize_name")
    public String prizeName;

    /**
     * goodsId is an int, so it only holds values up to 2147483647, unlike the long id.
     */
    @JsonProperty("goods_id")
    public int goodsId;

    @JsonProperty("goods_name")
    public String goodsName;

    @JsonProperty("goods_spec")
    public String goodsSpec;

    @JsonProperty("goods_image")
    public String goodsImage;

    public int quantity;
}

/*
 * One winning entry: the winner's profile, the prize level and name, the goods details carried
 * alongside them, and a claimStatus int.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LotteryWinner implements Serializable {

    public long id;

    @JsonProperty("user_id")
    public String userId;

    public String nick;

    public String avatar;

    @JsonProperty("prize_level")
    public int prizeLevel;

    @JsonProperty("prize_name")
    public String prizeName;

    @JsonProperty("goods_id")
    public int goodsId;

    @JsonProperty("goods_name")
    public String goodsName;

    @JsonProperty("goods_spec")
    public String goodsSpec;

    @JsonProperty("goods_image")
    public String goodsImage;

    /**
     * claimStatus is a primitive int, so a missing key deserializes as 0 and cannot be told apart
     * from an explicit 0.
     */
    @JsonProperty("claim_status")
    public int claimStatus;
}

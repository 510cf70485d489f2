/*
 * Bundles an activity's status, its goods and the saved addresses, all read from one JSON object
 * with unknown keys ignored.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveCommerceCatalog implements Serializable {

    @JsonProperty("activityId")
    public String activityId;
    /**
     * Boxed, so it stays null when the key is absent or null, a case a primitive 0 could not show.
     */
    @JsonProperty("currentGoodsId")
    public Integer currentGoodsId;
    @JsonProperty("liveId")
    public String liveId;
    @JsonProperty("status")
    public int status;
    @JsonProperty("goods")
    public List<LiveCommerceGoods> goods;
    @JsonProperty("addresses")
    public List<LiveCommerceAddress> addresses;
}

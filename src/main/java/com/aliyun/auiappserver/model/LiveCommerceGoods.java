/*
 * Describes one goods item with two prices, images, stock, sales and per-user purchase limits,
 * read from JSON with unknown keys ignored.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveCommerceGoods implements Serializable {

    @JsonProperty("itemNo")
    public int itemNo;
    @JsonProperty("id")
    public int id;
    @JsonProperty("goodsName")
    public String goodsName;
    @JsonProperty("specName")
    public String specName;
    /**
     * Prices are BigDecimal, so decimal amounts keep their exact digits instead of binary
     * rounding.
     */
    @JsonProperty("voucherPrice")
    public BigDecimal voucherPrice;
    @JsonProperty("fuelPrice")
    public BigDecimal fuelPrice;
    @JsonProperty("mainImage")
    public String mainImage;
    @JsonProperty("description")
    public String description;
    /**
     * Both image fields are held as single strings, not lists.
     */
    @JsonProperty("galleryImages")
    public String galleryImages;
    @JsonProperty("detailImages")
    public String detailImages;
    @JsonProperty("inventoryNum")
    public int inventoryNum;
    @JsonProperty("soldNum")
    public int soldNum;
    @JsonProperty("hotOrderCount")
    public long hotOrderCount;
    @JsonProperty("payMode")
    public int payMode;
    @JsonProperty("limitPerUser")
    public int limitPerUser;
    @JsonProperty("purchasedNum")
    public int purchasedNum;
    /**
     * Starts at -1 and keeps it when the JSON omits the key, so that case differs from a sent 0.
     */
    @JsonProperty("remainingLimit")
    public int remainingLimit = -1;
}

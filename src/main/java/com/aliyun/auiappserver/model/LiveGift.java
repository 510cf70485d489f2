/*
 * Describes one gift a live room offers: its code, name, price and sort order, its icon and effect
 * resource, and a face effect with its size and position.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveGift implements Serializable {

    @JsonProperty("id")
    public long id;
    @JsonProperty("giftCode")
    public String giftCode;
    @JsonProperty("giftName")
    public String giftName;
    /**
     * Price is a whole long, unlike the BigDecimal prices of commerce goods.
     */
    @JsonProperty("price")
    public long price;
    @JsonProperty("sortOrder")
    public int sortOrder;
    @JsonProperty("giftType")
    public int giftType;
    @JsonProperty("iconUrl")
    public String iconUrl;
    @JsonProperty("effectUrl")
    public String effectUrl;
    @JsonProperty("effectFormat")
    public String effectFormat;
    @JsonProperty("effectDurationMs")
    public int effectDurationMs;
    @JsonProperty("effectFileSize")
    public long effectFileSize;
    @JsonProperty("resourceVersion")
    public int resourceVersion;
    @JsonProperty("displayMode")
    public int displayMode;
    /**
     * An int, not a boolean, so the JSON number is kept as sent rather than mapped to true or
     * false.
     */
    @JsonProperty("faceEffectEnabled")
    public int faceEffectEnabled;
    @JsonProperty("faceEffectUrl")
    public String faceEffectUrl;
    @JsonProperty("faceEffectType")
    public String faceEffectType;
    @JsonProperty("faceEffectDurationMs")
    public int faceEffectDurationMs;
    /**
     * Scale and offsets are doubles, so fractional values from JSON are kept.
     */
    @JsonProperty("faceEffectScale")
    public double faceEffectScale;
    @JsonProperty("faceEffectOffsetX")
    public double faceEffectOffsetX;
    @JsonProperty("faceEffectOffsetY")
    public double faceEffectOffsetY;
}

/*
 * Sends a new address, giving each region both as a name and as a numeric id, plus receiver, phone
 * and a default flag.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveCommerceAddressSaveRequest implements Serializable {

    @JsonProperty("province")
    public String province;
    /**
     * The ids are primitives, so a missing id key leaves 0.
     */
    @JsonProperty("provinceId")
    public long provinceId;
    @JsonProperty("city")
    public String city;
    @JsonProperty("cityId")
    public long cityId;
    @JsonProperty("area")
    public String area;
    @JsonProperty("areaId")
    public long areaId;
    @JsonProperty("details")
    public String details;
    @JsonProperty("receiver")
    public String receiver;
    @JsonProperty("telephone")
    public String telephone;
    @JsonProperty("defaultNot")
    public int defaultNot;
}

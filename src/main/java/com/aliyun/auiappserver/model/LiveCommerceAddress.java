/*
 * Holds a saved delivery address and joins its region parts into one display string.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveCommerceAddress implements Serializable {

    @JsonProperty("id")
    public int id;
    @JsonProperty("receiver")
    public String receiver;
    @JsonProperty("telephone")
    public String telephone;
    @JsonProperty("province")
    public String province;
    @JsonProperty("city")
    public String city;
    @JsonProperty("area")
    public String area;
    @JsonProperty("town")
    public String town;
    @JsonProperty("village")
    public String village;
    @JsonProperty("details")
    public String details;
    @JsonProperty("defaultNot")
    public int defaultNot;

    /**
     * Joins province, city, area, town, village and details in that order, each trimmed and with
     * no separator; blank or null parts are skipped, so " A ", null, "B" gives "AB", and all blank
     * parts give an empty string.
     */
    public String fullAddress() {
        StringBuilder builder = new StringBuilder();
        append(builder, province);
        append(builder, city);
        append(builder, area);
        append(builder, town);
        append(builder, village);
        append(builder, details);
        return builder.toString();
    }

    /**
     * Skips null and whitespace-only values and appends the rest without their outer spaces.
     */
    private static void append(StringBuilder builder, String value) {
        if (value != null && !value.trim().isEmpty()) {
            builder.append(value.trim());
        }
    }
}

/*
 * One entry of a region list read from JSON, linked to its parent through the code given under the
 * "pcode" key.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveAreaOption implements Serializable {

    @JsonProperty("code")
    public long code;
    @JsonProperty("name")
    public String name;
    @JsonProperty("pcode")
    public long parentCode;
    @JsonProperty("level")
    public int level;
}

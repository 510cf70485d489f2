/*
 * Adds an optional goods id to the inherited user and live ids; the field is boxed, so it can be
 * null.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveCommerceExplainRequest extends LiveCommerceRequest implements Serializable {

    @JsonProperty("goodsId")
    public Integer goodsId;
}

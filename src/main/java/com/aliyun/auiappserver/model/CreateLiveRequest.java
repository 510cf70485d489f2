package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A new live for the anchor.
 */
public class CreateLiveRequest implements Serializable {

    public String title;

    public String notice;

    public String anchor;

    @JsonProperty("anchor_nick")
    public String anchorNick;

    /**
     * JSON text: "userAvatar" and the caller's "userExtension".
     */
    public String extend;

    public int model;
}

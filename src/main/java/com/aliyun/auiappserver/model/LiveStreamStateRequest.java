/*
 * Request body that reports a stream state for a room and user; streamState is a free string with
 * no value check in this class.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveStreamStateRequest implements Serializable {

    @JsonProperty("id")
    public String id;

    @JsonProperty("user_id")
    public String userId;

    @JsonProperty("stream_state")
    public String streamState;
}

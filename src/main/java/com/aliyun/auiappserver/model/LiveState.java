/*
 * Snapshot of a live room's current state: status, online count, stream state, a list of
 * AudienceRankUser entries and two timestamps.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so a sender can add fields
 * without breaking this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveState implements Serializable {

    @JsonProperty("id")
    public String id;

    @JsonProperty("status")
    public int status;

    /**
     * onlineCount is a boxed Long and can be null, while status is a primitive int that reads 0
     * when absent; both timestamps stay raw strings.
     */
    @JsonProperty("online_count")
    public Long onlineCount;

    @JsonProperty("stream_state")
    public String streamState;

    @JsonProperty("top_users")
    public List<AudienceRankUser> topUsers;

    @JsonProperty("stopped_at")
    public String stoppedAt;

    @JsonProperty("updated_at")
    public String updatedAt;
}

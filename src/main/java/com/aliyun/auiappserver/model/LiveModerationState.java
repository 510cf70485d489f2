/*
 * Describes one user's moderation standing in one live room, serialized with snake_case keys.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveModerationState implements Serializable {

    @JsonProperty("live_id")
    public String liveId;

    @JsonProperty("user_id")
    public String userId;

    /**
     * Jackson writes and reads each boolean here under its "is_" key, not under the field name.
     */
    @JsonProperty("is_admin")
    public boolean admin;

    @JsonProperty("is_muted")
    public boolean muted;

    @JsonProperty("is_blacklisted")
    public boolean blacklisted;

    /**
     * kickedAt is a boxed Long, so it can stay null, while the primitive booleans read as false
     * when their keys are missing.
     */
    @JsonProperty("kicked_at")
    public Long kickedAt;

    @JsonProperty("can_manage")
    public boolean canManage;

    @JsonProperty("is_owner")
    public boolean owner;
}

/*
 * Lists a user as moderators see them: profile, client type, moderation flags, presence and a
 * contribution score.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LiveModerationUser implements Serializable {

    @JsonProperty("user_id")
    public String userId;

    public String nick;

    public String avatar;

    @JsonProperty("client_type")
    public String clientType;

    /**
     * Each flag maps to an "is_" JSON key; online has no annotation and uses its field name.
     */
    @JsonProperty("is_admin")
    public boolean admin;

    @JsonProperty("is_muted")
    public boolean muted;

    @JsonProperty("is_blacklisted")
    public boolean blacklisted;

    public boolean online;

    /**
     * A primitive long, so a missing key deserializes as 0 rather than null.
     */
    @JsonProperty("contribution_score")
    public long contributionScore;
}

/*
 * Holds one viewer's row in an audience ranking, read from snake_case JSON with unknown keys
 * ignored.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudienceRankUser implements Serializable {

    @JsonProperty("user_id")
    public String userId;
    @JsonProperty("nick")
    public String nick;
    @JsonProperty("avatar")
    public String avatar;
    @JsonProperty("gift_score")
    public long giftScore;
    @JsonProperty("like_count")
    public long likeCount;
    /**
     * Read as its own field next to gift_score and like_count; no combination of them is computed
     * here.
     */
    @JsonProperty("score")
    public long score;
}

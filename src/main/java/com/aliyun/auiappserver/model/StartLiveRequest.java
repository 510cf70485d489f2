/*
 * Request body to start a live room, naming the room id and the starting user's nick and avatar;
 * unknown JSON keys are ignored.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartLiveRequest implements Serializable {

    // ID 建议尽量唯一，充当直播间唯一标识
    @JsonProperty("id")
    public String id;

    @JsonProperty("user_id")
    public String userId;

    @JsonProperty("nick")
    public String nick;

    @JsonProperty("avatar")
    public String avatar;
}

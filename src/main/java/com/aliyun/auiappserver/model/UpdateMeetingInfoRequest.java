/*
 * Partial update to a room's meeting info: enabled is a boxed Boolean and expectedRevision a boxed
 * Long, so an omitted key stays null instead of false or 0, and members has no empty default.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateMeetingInfoRequest {

    public String id;

    public Boolean enabled;

    public String layout;

    @JsonProperty("main_user_id")
    public String mainUserId;

    public List<LinkMicItemModel> members;

    @JsonProperty("expected_revision")
    public Long expectedRevision;
}

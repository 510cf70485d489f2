/*
 * Meeting state of a room: an enabled flag, a main user, a layout string, a revision counter, and
 * lists of members and applications.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MeetingInfo {

    /**
     * layout is a plain string; these constants give its two known values, and FLOATING is the
     * default when the key is absent.
     */
    public static final String LAYOUT_FLOATING = "FLOATING";
    public static final String LAYOUT_FIXED = "FIXED";

    public boolean enabled;

    @JsonProperty("main_user_id")
    public String mainUserId;

    public String layout = LAYOUT_FLOATING;

    public long revision;

    /**
     * Both lists start empty, so JSON without them yields empty lists rather than null.
     */
    public List<LinkMicItemModel> members = new ArrayList<>();

    public List<LinkMicApplicationModel> applications = new ArrayList<>();
}

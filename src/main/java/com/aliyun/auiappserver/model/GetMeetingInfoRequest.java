package com.aliyun.auiappserver.model;

public class GetMeetingInfoRequest {

    /** The live's id. */
    public String id;
}

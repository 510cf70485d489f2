package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * A guest leaves link-mic.
 */
public class LeaveLinkMicModel {

    public String reason;

    public String requestId;

    public long revision;
}

package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The anchor removes a guest from link-mic.
 */
public class KickUserFromLinkMicModel {

    public String userId;

    public String requestId;

    public long revision;
}

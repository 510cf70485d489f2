package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * A guest has started publishing.
 */
public class JoinLinkMicModel {

    public String rtcPullUrl;

    public String requestId;

    public long revision;
}

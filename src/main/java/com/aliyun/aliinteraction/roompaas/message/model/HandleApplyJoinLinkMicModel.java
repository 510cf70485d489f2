package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The anchor's answer to a link-mic application or invitation.
 */
public class HandleApplyJoinLinkMicModel {

    public boolean agree;

    public String userId;

    public String rtcPullUrl;

    public String requestId;

    public long revision;
}

package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * An audience member withdraws its link-mic application.
 */
public class CancelApplyJoinLinkMicModel {

    public String anchorId;

    public String requestId;

    public long revision;
}

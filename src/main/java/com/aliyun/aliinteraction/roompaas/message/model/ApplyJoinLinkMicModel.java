package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * An audience member asks the anchor to link mic.
 */
public class ApplyJoinLinkMicModel {

    public String anchorId;

    public String requestId;

    public boolean micOpened;

    public boolean cameraOpened;

    public long revision;
}

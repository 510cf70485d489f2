package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The sender's microphone was turned on or off.
 */
public class MicStatusUpdateModel {

    public boolean micOpened;

    public String requestId;

    public long revision;
}

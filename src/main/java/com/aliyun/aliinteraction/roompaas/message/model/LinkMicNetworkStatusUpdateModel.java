package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * A guest's network state changed.
 */
public class LinkMicNetworkStatusUpdateModel {

    public String requestId;

    public String networkState;

    public long revision;
}

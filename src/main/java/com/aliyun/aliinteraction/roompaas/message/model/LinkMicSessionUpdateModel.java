package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The anchor's link-mic session changed.
 */
public class LinkMicSessionUpdateModel {

    public boolean enabled;

    public String layout;

    public String mainUserId;

    public long revision;
}

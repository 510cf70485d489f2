package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * A link-mic member started or stopped speaking.
 */
public class LinkMicSpeakingUpdateModel {

    public String requestId;

    public boolean speaking;
}

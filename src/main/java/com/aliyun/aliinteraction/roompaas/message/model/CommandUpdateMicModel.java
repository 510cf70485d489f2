package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The anchor asks a guest to turn its microphone on or off.
 */
public class CommandUpdateMicModel {

    public String userId;

    public boolean needOpenMic;
}

package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The anchor asks a guest to turn its camera on or off.
 */
public class CommandUpdateCameraModel {

    public String userId;

    public boolean needOpenCamera;
}

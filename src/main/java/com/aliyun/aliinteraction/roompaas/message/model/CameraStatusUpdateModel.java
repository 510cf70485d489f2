package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The sender's camera was turned on or off.
 */
public class CameraStatusUpdateModel {

    public boolean cameraOpened;

    public String requestId;

    public long revision;
}

package com.aliyun.aliinteraction.roompaas.message.model;

/**
 * The live has ended.
 */
public class StopLiveModel {

    public String liveId;
}

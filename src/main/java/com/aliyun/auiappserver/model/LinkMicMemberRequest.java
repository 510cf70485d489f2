/*
 * Reports a target user's camera, microphone and network state, stamped with the device id taken
 * when the object is built.
 */
package com.aliyun.auiappserver.model;

import com.alivc.auicommon.common.base.util.CommonUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkMicMemberRequest {

    public String id;
    @JsonProperty("target_user_id")
    public String targetUserId;
    @JsonProperty("request_id")
    public String requestId;
    /**
     * Boxed, so either flag can be left null when only one of them is being reported.
     */
    @JsonProperty("camera_opened")
    public Boolean cameraOpened;
    @JsonProperty("mic_opened")
    public Boolean micOpened;
    @JsonProperty("network_state")
    public String networkState;
    @JsonProperty("device_id")
    public String deviceId = CommonUtil.getDeviceId();
}

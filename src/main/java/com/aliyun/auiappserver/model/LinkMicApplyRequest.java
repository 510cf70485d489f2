/*
 * Carries a link-mic application, with the device id filled in when the object is created.
 */
package com.aliyun.auiappserver.model;

import com.alivc.auicommon.common.base.util.CommonUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkMicApplyRequest {

    public String id;
    @JsonProperty("request_id")
    public String requestId;
    @JsonProperty("camera_opened")
    public Boolean cameraOpened;
    @JsonProperty("mic_opened")
    public Boolean micOpened;
    @JsonProperty("device_id")
    public String deviceId = CommonUtil.getDeviceId();
}

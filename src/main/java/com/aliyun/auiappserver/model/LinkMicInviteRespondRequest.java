/*
 * Answers an invitation by request id; agree defaults to false and the device id comes from
 * CommonUtil.getDeviceId() at construction.
 */
package com.aliyun.auiappserver.model;

import com.alivc.auicommon.common.base.util.CommonUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkMicInviteRespondRequest {

    public String id;
    @JsonProperty("request_id")
    public String requestId;
    public boolean agree;
    @JsonProperty("device_id")
    public String deviceId = CommonUtil.getDeviceId();
}

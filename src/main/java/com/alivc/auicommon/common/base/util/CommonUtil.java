package com.alivc.auicommon.common.base.util;

import java.util.UUID;

public class CommonUtil {

    private static final String DEVICE_ID = UUID.randomUUID().toString().replace("-", "");

    /**
     * One id for this process's device, made once; needs no Context.
     */
    public static String getDeviceId() {
        return DEVICE_ID;
    }
}

package com.aliyun.interaction.app;

import com.alivc.auimessage.GroupMessageService;
import com.aliyun.auiappserver.AppServerApi;

public class AUIInteractionLiveManager {

    /**
     * Points the app-server client and the message service at baseUrl.
     */
    public static void setup(String baseUrl) {
        AppServerApi.setBaseUrl(baseUrl);
        GroupMessageService.setServerUrl(baseUrl);
    }
}

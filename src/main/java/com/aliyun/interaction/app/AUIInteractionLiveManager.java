package com.aliyun.interaction.app;

import com.aliyun.auiappserver.AppServerApi;

public class AUIInteractionLiveManager {

    /**
     * Points the app-server client at baseUrl.
     */
    public static void setup(String baseUrl) {
        AppServerApi.setBaseUrl(baseUrl);
    }
}

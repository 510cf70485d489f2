package com.aliyun.auiappserver;

/**
 * The app server's token, without its "Bearer " scheme; AppServerApi sends it as a Bearer header.
 */
public class AppServerTokenManager {

    private static volatile String token;

    public static void setAppServerToken(String value) {
        token = value;
    }

    public static String getAppServerToken() {
        return token;
    }

    public static void clearAppServerToken() {
        token = null;
    }
}

package com.alivc.auicommon.common.roombase;

/**
 * The signed-in user of the live SDK.
 */
public class Const {

    private static volatile String userId;

    /**
     * Null clears the user.
     */
    public static void setUserId(String value) {
        userId = value;
    }

    public static String getUserId() {
        return userId;
    }
}

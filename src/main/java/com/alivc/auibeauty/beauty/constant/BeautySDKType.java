/*
 * Maps each beauty SDK type to its manager's class name; QUEEN names QueenBeautyManager, its only
 * constant.
 */
package com.alivc.auibeauty.beauty.constant;

public enum BeautySDKType {
    QUEEN("com.alivc.auibeauty.queenbeauty.QueenBeautyManager");

    private final String managerClassName;

    BeautySDKType(String managerClassName) {
        this.managerClassName = managerClassName;
    }

    public String getManagerClassName() {
        return managerClassName;
    }
}

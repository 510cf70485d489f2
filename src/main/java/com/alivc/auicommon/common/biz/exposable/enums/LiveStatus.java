/*
 * Maps server status numbers to the three live states.
 */
package com.alivc.auicommon.common.biz.exposable.enums;

/**
 * A live's status; value is the server's status number.
 */
public enum LiveStatus {
    NOT_START(0),
    DOING(1),
    END(2);

    public final int value;

    LiveStatus(int value) {
        this.value = value;
    }

    /**
     * Linear search over the values; an unknown number such as 5 falls back to NOT_START.
     */
    public static LiveStatus of(int value) {
        for (LiveStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NOT_START;
    }
}

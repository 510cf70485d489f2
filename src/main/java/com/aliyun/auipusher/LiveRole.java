/*
 * Who a user is in a room; LiveActivity picks layout and media by it.
 */
package com.aliyun.auipusher;

public enum LiveRole {
    ANCHOR,
    AUDIENCE
}

package com.alivc.auicommon.core.base;

/**
 * One row of the room's message list: who it is from and the text shown.
 */
public class MessageModel {

    public String userId;

    public String content;

    public MessageModel(String userId, String content) {
        this.userId = userId;
        this.content = content;
    }
}

package com.alivc.auicommon.core.base;

/**
 * One row of the room's message list: a comment or a join, and who it is from.
 */
public class MessageModel {

    public String userId;

    public String userNick;

    public String content;

    public MessageModel(String userId, String userNick, String content) {
        this.userId = userId;
        this.userNick = userNick;
        this.content = content;
    }
}

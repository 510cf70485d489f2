/*
 * Sender details carried with a group message: id, nickname, avatar.
 */
package com.alivc.auimessage.model.base;

public class AUIMessageUserInfo {

    public String userId;

    public String userNick;

    public String userAvatar;
}

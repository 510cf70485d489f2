package com.alivc.auimessage.model.base;

/**
 * A group message as a listener gets it: its type, its data and who sent it.
 */
public class AUIMessageModel<T> {

    public int type;

    public T data;

    public AUIMessageUserInfo senderInfo;
}

/*
 * Result of sending a group message: the message id returned.
 */
package com.alivc.auimessage.model.lwp;

public class SendMessageToGroupResponse {

    public String messageId;
}

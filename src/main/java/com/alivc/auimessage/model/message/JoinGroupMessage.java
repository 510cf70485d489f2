package com.alivc.auimessage.model.message;

/**
 * A user joined the group; the sender is that user.
 */
public class JoinGroupMessage {

    public String groupId;
}

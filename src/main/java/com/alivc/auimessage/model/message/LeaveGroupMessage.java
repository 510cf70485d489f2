package com.alivc.auimessage.model.message;

/**
 * A user left the group; the sender is that user.
 */
public class LeaveGroupMessage {

    public String groupId;
}

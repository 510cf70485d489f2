package com.alivc.auimessage.model.lwp;

public class SendMessageToGroupRequest {

    public String groupId;

    public int msgType;

    public int msgLevel;

    public String data;

    public boolean skipAudit;

    /**
     * False: the message is refused while the sender is muted in the group.
     */
    public boolean skipMuteCheck;

    public boolean noStorage;
}

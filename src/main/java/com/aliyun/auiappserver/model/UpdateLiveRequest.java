package com.aliyun.auiappserver.model;

import java.io.Serializable;

/**
 * The anchor's changes to a live's title, notice or extend.
 */
public class UpdateLiveRequest implements Serializable {

    public String id;

    public String anchor;

    public String title;

    public String extend;

    public String notice;
}

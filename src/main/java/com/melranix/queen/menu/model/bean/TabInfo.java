package com.melranix.queen.menu.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the beauty menu and its items.
 */
public class TabInfo {

    public int tabType;

    public List<TabItemInfo> tabItemInfoList = new ArrayList<>();
}

package com.melranix.queen.menu.model.bean;

/**
 * One item of a beauty-menu tab; names and icons are "@name" references that the menu resolves.
 */
public class TabItemInfo {

    public int itemId;

    public int itemType;

    public String itemName;

    public String itemIconNormal;

    public String itemIconSelected;
}

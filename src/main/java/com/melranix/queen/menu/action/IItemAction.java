package com.melranix.queen.menu.action;

import com.melranix.queen.menu.model.bean.TabInfo;
import com.melranix.queen.menu.model.bean.TabItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a beauty-menu tab does with its items.
 */
public abstract class IItemAction {

    public abstract void onAcitonClick(TabItemInfo itemInfo);

    /**
     * A new list of the tab's items, for the caller to change.
     */
    public List<TabItemInfo> getItemList(TabInfo item) {
        return new ArrayList<>(item.tabItemInfoList);
    }

    /**
     * The "none" item (id -1) of a tab.
     */
    protected TabItemInfo createNoneItemInfo(int tabType) {
        TabItemInfo none = new TabItemInfo();
        none.itemId = -1;
        none.itemType = tabType;
        none.itemName = "@none";
        none.itemIconNormal = "@none";
        none.itemIconSelected = "@none";
        return none;
    }
}

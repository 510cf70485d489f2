/*
 * Turns menu taps into changes on the shared beauty settings in QueenParamHolder: item 4 turns
 * body segmentation on, and the none item (id -1) resets face shape to the "close" preset and
 * turns segmentation off. getItemList puts that none item first when it is missing.
 */
package com.melranix.queen.menu.action;

import com.melranix.queen.menu.model.bean.TabInfo;
import com.melranix.queen.menu.model.bean.TabItemInfo;
import com.melranix.queen.param.QueenParam;
import com.melranix.queen.param.QueenParamFactory;
import com.melranix.queen.param.QueenParamHolder;

import java.util.List;

public class OnBlackTechnologyAction extends IItemAction {
    private final int ID_AUTO_RESHAPE = 1;
    private final int ID_BODY_SEGMENT = 4;

    @Override
    public void onAcitonClick(TabItemInfo itemInfo) {

        // Item 1 matches a case but changes nothing, and ids other than 1, -1 and 4 are ignored.
        switch (itemInfo.itemId) {
            case ID_AUTO_RESHAPE:
                break;
            case -1:
                disableAllFeature();
                break;
            case ID_BODY_SEGMENT:
                QueenParamHolder.getQueenParam().bodyShapeRecord.enableBodySegment = true;
                break;
        }
    }

    @Override
    public List<TabItemInfo> getItemList(TabInfo item) {
        List<TabItemInfo> tabItemInfos = super.getItemList(item);
        // The superclass list must hold at least one item here; inserting at index 0 moves every
        // other item down one place.
        if (tabItemInfos.get(0).itemId != -1) {
            TabItemInfo tabItemInfo = createNoneItemInfo(item.tabType);
            tabItemInfos.add(0, tabItemInfo);
        }
        return tabItemInfos;
    }

    /**
     * 禁用所有效果
     */
    private void disableAllFeature() {
        resetAllFeatures(); // 重置美型参数
        QueenParamHolder.getQueenParam().bodyShapeRecord.enableBodySegment = false;
    }




    /**
     * 重置美型参数
     */
    private void resetAllFeatures() {
        QueenParam.FaceShapeRecord smartFaceLift = QueenParamFactory.FaceShapeParams.getParams("close");
        // When no "close" preset is found, the current face shape record stays unchanged.
        if (smartFaceLift != null) {
            QueenParamHolder.getQueenParam().faceShapeRecord = smartFaceLift;
        }
    }
}

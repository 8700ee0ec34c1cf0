/*
 * Classifies a set of sibling frames as a row list, column list, grid, waterfall or unknown.
 * getListType compares two frames through GroupUtil: equal width and centre X put them in a
 * column, and equal height and centre Y put them in a row. getGroupType runs this over every pair
 * and collects the directions it finds. It then picks the type from how many distinct directions
 * appear and whether every aligned pair also shares its original size.
 */
package com.huawei.snap.chat.ux.enums;

import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.util.GroupUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 堆叠类型
 */

public enum GroupType {
    /**
     * 行列表
     */

    LIST_ROW("Row"),
    /**
     * 列列表
     */

    LIST_COLUMN("Column"),
    /**
     * 网格
     */

    GRID("List"),
    /**
     * 瀑布流
     */

    WATER_FLOW("WaterFlow"),
    /**
     * 树状结构
     */

    TREE("Tree"),
    /**
     * 未知
     */

    UNKNOWN("Unknown");

    private final String name;

    GroupType(String name) {
        this.name = name;
    }

    /**
     * 列表判别方法
     *
     * @param componentOne 比对组件一
     * @param componentTwo 比对组件二
     * @return 堆叠方向
     */
    public static GroupDirection getListType(FrameInterface componentOne, FrameInterface componentTwo) {
        // Column is tested first, so a pair that matches both tests counts as COLUMN.
        if (GroupUtil.isEqualWidth(componentOne, componentTwo) && GroupUtil.isEqualCenterX(componentOne, componentTwo)) {
            return GroupDirection.COLUMN;
        } else if (GroupUtil.isEqualHeight(componentOne, componentTwo)
            && GroupUtil.isEqualCenterY(componentOne, componentTwo)) {
            return GroupDirection.ROW;
        } else {
            return GroupDirection.UNKNOWN;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * 列表类型判别方法
     *
     * @param subComponentList 待判别组件列表
     * @return 堆叠类型
     */
    public static GroupType getGroupType(List<? extends FrameInterface> subComponentList) {
        // Fewer than two frames leave no pair to compare, so the type is UNKNOWN.
        if (CollectionUtils.isEmpty(subComponentList) || subComponentList.size() == 1) {
            return UNKNOWN;
        }
        Set<GroupDirection> groupDirectionSet = new HashSet<>();
        // Stays true until the first aligned pair whose original widths or heights differ, and is
        // never rechecked after that; pairs with no shared direction never affect it.
        boolean isEqualSize = true;
        for (int i = 0; i < subComponentList.size(); i++) {
            FrameInterface componentOne = subComponentList.get(i);
            // Starting j at i + 1 visits each unordered pair once; for example, three frames give
            // the pairs (0,1), (0,2) and (1,2).
            for (int j = i + 1; j < subComponentList.size(); j++) {
                FrameInterface componentTwo = subComponentList.get(j);
                GroupDirection listType = GroupType.getListType(componentOne, componentTwo);
                if (listType != GroupDirection.UNKNOWN) {
                    groupDirectionSet.add(listType);
                    if (isEqualSize) {
                        isEqualSize = GroupUtil.isEqualOriginWidth(componentOne, componentTwo)
                            && GroupUtil.isEqualOriginHeight(componentOne, componentTwo);
                    }
                }
            }
        }
        // A single direction means the frames form one list. When both ROW and COLUMN pairs
        // appear, the result is GRID if every aligned pair had equal original size and WATER_FLOW
        // otherwise; for example, a 2x2 block of equal tiles yields both directions and equal
        // sizes, so GRID.
        if (groupDirectionSet.isEmpty()) {
            return GroupType.UNKNOWN;
        } else if (groupDirectionSet.size() == 1) {
            if (groupDirectionSet.contains(GroupDirection.ROW)) {
                return GroupType.LIST_ROW;
            } else {
                return GroupType.LIST_COLUMN;
            }
        } else {
            if (isEqualSize) {
                return GroupType.GRID;
            } else {
                return GroupType.WATER_FLOW;
            }
        }
    }
}

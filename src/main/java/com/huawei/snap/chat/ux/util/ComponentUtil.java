/*
 * Static helpers that read and rearrange lists of FrameInterface layout elements. They pick the
 * element with the most children, flatten a ComponentFactory tree into one list, compute the
 * bounding frame of a group, write vertical and horizontal margins from frame positions, and sort
 * lists by position or by overlap. No state is shared between calls; each helper changes only the
 * list or elements passed to it.
 */
package com.huawei.snap.chat.ux.util;

import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.components.ArkTsImage;
import com.huawei.snap.chat.ux.components.ArkTsText;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.enums.FlexAlign;
import com.huawei.snap.chat.ux.enums.GroupDirection;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.LayoutDistance;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public class ComponentUtil {
    /**
     * 获取子元素数量最多的元素
     *
     * @param dataList 元素布局数据列表
     * @return 子元素数量最多的元素
     */
    public static FrameInterface getMaxSubComponent(List<? extends FrameInterface> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return null;
        }
        // Starts from the first element and replaces it only on a strictly larger child count, so
        // ties keep the earlier element: child counts [2, 5, 5] return the element at index 1.
        FrameInterface maxComponent = dataList.get(0);
        for (FrameInterface component : dataList) {
            if (component.getSubComponent().size() > maxComponent.getSubComponent().size()) {
                maxComponent = component;
            }
        }
        return maxComponent;
    }

    /**
     * 是否是图片
     *
     * @param f  元素对象
     * @return 是否是图片
     */
    public static boolean isImage(FrameInterface f) {
        // A null argument fails the instanceof test and yields false, as in isText.
        return (f instanceof ArkTsImage);
    }

    /**
     * 是否是文本
     *
     * @param f  元素对象
     * @return 是否是文本
     */
    public static boolean isText(FrameInterface f) {
        return (f instanceof ArkTsText);
    }

    /**
     * Depth-first walk that appends the root, if not already present, then each child before that
     * child's own descendants. A child added by its parent's loop is already in the list when the
     * recursive call checks contains, so it is not added twice by that check.
     */
    public static void getComponentFactorys(ComponentFactory componentFactory, List<ComponentFactory> allComponentFactorys) {
        if (componentFactory == null || allComponentFactorys == null) {
            return;
        }
        if (!allComponentFactorys.contains(componentFactory)) {
            allComponentFactorys.add(componentFactory);
        }
        componentFactory.getSubComponent().forEach(subCompt -> {
            allComponentFactorys.add(subCompt);
            getComponentFactorys(subCompt, allComponentFactorys);
        });
    }

    /**
     * 获取当前元素、普通元素父容器内的Frame
     * @param groups 元素布局信息列表
     * @return 最大Frame
     */
    public static Frame getMaxFrameByList(List<? extends FrameInterface> groups) {
        // An empty or null list returns a fresh Frame with its default values rather than null.
        Frame parentFrame = new Frame();
        if (CollectionUtils.isEmpty(groups)) {
            return parentFrame;
        }
        // The minimum-tracked fields start at Double.MAX_VALUE so the first item's value always
        // wins; maxX and maxY keep the Frame's default start values. For items spanning x 10..50
        // and 30..80, the result has x 10 and maxX 80.
        parentFrame.setX(Double.MAX_VALUE);
        parentFrame.setY(Double.MAX_VALUE);
        parentFrame.setAbsoluteX(Double.MAX_VALUE);
        parentFrame.setAbsoluteY(Double.MAX_VALUE);

        groups.forEach(item -> {
            parentFrame.setX(Math.min(parentFrame.getX(), item.getFrame().getX()));
            parentFrame.setMaxX(Math.max(parentFrame.getMaxX(), item.getFrame().getMaxX()));
            parentFrame.setY(Math.min(parentFrame.getY(), item.getFrame().getY()));
            parentFrame.setMaxY(Math.max(parentFrame.getMaxY(), item.getFrame().getMaxY()));
            parentFrame.setAbsoluteX(Math.min(parentFrame.getAbsoluteX(), item.getFrame().getAbsoluteX()));
            parentFrame.setAbsoluteY(Math.min(parentFrame.getAbsoluteY(), item.getFrame().getAbsoluteY()));
        });
        return parentFrame;
    }

    /**
     * 根据对齐方式设置y轴方向的margin值
     * @param groups 当前布局数据列表
     * @param parentFrame 当前布局的最大布局范围
     * @param type 对齐方式
     * @param direction 水平和垂直方向标识
     */
    public static void resetMarginYByAlign(List<? extends FrameInterface> groups, Frame parentFrame,
                                           FlexAlign type, GroupDirection direction) {
        if (CollectionUtils.isEmpty(groups)) {
            return;
        }
        FrameInterface firstGroupData = groups.get(0);
        FrameInterface parent = firstGroupData.getParent();
        // Nothing is changed unless the first item has a parent with a sub max frame and a
        // parentFrame is given.
        if (parent == null || parent.getSubMaxFrame() == null || parentFrame == null) {
            return;
        }

        for (FrameInterface item : groups) {
            double marginTop = 0;
            double marginBottom = 0;
            // With START, a parent top of 100 and an item top of 120 give marginTop 20 and
            // marginBottom 0.
            if (type == FlexAlign.START) {
                // 顶部对齐
                marginTop = item.getFrame().getY() - parentFrame.getY();
            } else if (type == FlexAlign.END) {
                // 底部对齐
                marginBottom = parentFrame.getMaxY() - item.getFrame().getMaxY();
            } else {
                // For a centred row with more than one item, both vertical margins become 0; this
                // path creates the margin first when it is missing.
                if (type == FlexAlign.CENTER && groups.size() > 1 && direction == GroupDirection.ROW) {
                    // 渲染元素为多个，且为水平方向上的一组元素，则y轴方向上的margin置为0
                    if (item.getMargin() == null) {
                        item.setMargin(new LayoutDistance());
                    }
                    item.getMargin().setTop(marginTop);
                    item.getMargin().setBottom(marginBottom);
                    continue;
                }
                // 其他情况，以父容器的y轴中心点为准，设置margin值
                if (item.getFrame().getCenterY() > parentFrame.getCenterY()) {
                    // The centre offset is doubled: an item centre at 60 under a parent centre at
                    // 50 gives marginTop 20 and marginBottom 0.
                    marginTop = (item.getFrame().getCenterY() - parentFrame.getCenterY()) * 2;
                } else {
                    marginBottom = (parentFrame.getCenterY() - item.getFrame().getCenterY()) * 2;
                }
            }
            // Every item ends with both top and bottom set, so a margin left from an earlier pass
            // is overwritten, including the side that is 0.
            if (item.getMargin() == null) {
                item.setMargin(new LayoutDistance());
            }
            item.getMargin().setTop(marginTop);
            item.getMargin().setBottom(marginBottom);
        }
    }

    /**
     * 重新设置横向布局下的x轴方向上的margin
     * @param groupData 当前布局数据
     * @param groups 当前元素相关的布局
     */
    public static void resetBetweenMarginX(FrameInterface groupData, List<? extends FrameInterface> groups) {
        if (CollectionUtils.isEmpty(groups) || groupData == null) {
            return;
        }
        if (groupData.getMargin() == null) {
            groupData.setMargin(new LayoutDistance());
        }
        // The left margin of groupData is forced to 0 whenever groups is non-empty.
        groupData.getMargin().setLeft(0d);

        // Index size minus 2 is positive only for three or more groups, so lists of one or two
        // skip the right-margin step.
        int lastIndex = groups.size() - 2;
        if (lastIndex > 0) {
            FrameInterface ly = groups.get(lastIndex);
            if (ly.getMargin() == null) {
                ly.setMargin(new LayoutDistance());
            }
            // The right margin is the gap from that element's right edge to groupData's left edge:
            // x 200 and maxX 180 give 20.
            ly.getMargin().setRight(groupData.getFrame().getX() - ly.getFrame().getMaxX());
        }
    }

    /**
     * 按照分组方向对数据列表进行排序
     *  @param dataList 布局数据列表
     * @param direction 排序方式
     */
    public static void sortListByDirection(List<? extends FrameInterface> dataList,
                                           GroupDirection direction) {
        // Lists of fewer than two elements and an UNKNOWN direction are left in their current
        // order.
        if (!CommonUtil.isSizeGreaterThanOne(dataList) || direction == GroupDirection.UNKNOWN) {
            return;
        }
        dataList.sort((LayoutData1, LayoutData2) ->
            compareComponentByDirection(LayoutData1, LayoutData2, direction));
    }

    /**
     * 按照方向比较布局数据
     * @param obj0 布局数据
     * @param obj1 布局数据
     * @param direction 排序方式
     * @return 比较结果
     */
    public static int compareComponentByDirection(FrameInterface obj0, FrameInterface obj1,
                                                  GroupDirection direction) {
        // COLUMN orders mainly by y and falls back to x when GroupUtil.isEqualY holds; every other
        // direction, including UNKNOWN when called directly, uses the x-first branch.
        if (direction == GroupDirection.COLUMN) {
            // 垂直方向，y轴上没有交集
            if (GroupUtil.isEqualY(obj0, obj1)) {
                return Double.compare(obj0.getFrame().getX(), obj1.getFrame().getX());
            } else {
                return Double.compare(obj0.getFrame().getY(), obj1.getFrame().getY());
            }
        } else {
            // 水平方向上，x轴上没有交集
            if (GroupUtil.isEqualX(obj0, obj1)) {
                return Double.compare(obj0.getFrame().getY(), obj1.getFrame().getY());
            } else {
                return Double.compare(obj0.getFrame().getX(), obj1.getFrame().getX());
            }
        }
    }

    /**
     * 按照zIndex值对重叠元素进行排序
     *
     * @param dataList lyFrame元素数据列表
     */
    public static void sortListByOverlap(List<? extends FrameInterface> dataList) {
        if (!CommonUtil.isSizeGreaterThanOne(dataList)) {
            return;
        }
        // Overlapping elements sort before non-overlapping ones, and two overlapping elements sort
        // by descending zIndex; two non-overlapping elements compare as equal.
        dataList.sort((f1, f2) -> {
            if (f1.isOverlap() && f2.isOverlap()) {
                return Integer.compare(f2.getFrame().getZIndex(), f1.getFrame().getZIndex());
            }
            return Boolean.compare(f2.isOverlap(), f1.isOverlap());
        });
    }

    /**
     * 获取元素对象的value值
     *
     * @param f  |元素数据对象
     * @return 拼装的value
     */
    public static String getParsingValue(FrameInterface f) {
        // Non-ComponentFactory elements, including null, give an empty string.
        if (f instanceof ComponentFactory) {
            ComponentFactory componentFactory = (ComponentFactory) f;
            return componentFactory.getInitialValue().getValue();
        }
        return "";
    }

    /**
     * 判断组件是否存在组件列表中
     *
     * @param componentList |组件列表
     * @param customComponent |组件
     * @return 是否存在
     */
    public static boolean isInList(List<ComponentFactory> componentList, CustomComponent customComponent) {
        if (customComponent == null || componentList == null) {
            return false;
        }
        for (ComponentFactory factory : componentList) {
            // Matching is by id only, through Objects.equals, so a null id matches another null
            // id.
            if (Objects.equals(factory.getId(), customComponent.getId())) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Geometry helpers that infer layout from FrameInterface nodes: approximate position and size
 * comparisons, row and column tests, grouping of siblings into repeated-list candidates, and
 * choice of flex direction and alignment. The row and column tests drive the direction, spacing
 * and grouping methods. The overlap tests drive classifyOverlapItems. Every method is static and
 * keeps no state between calls; splitGroup is the only one that mutates a list it receives, and
 * spliceGroup passes it a copy.
 */
package com.huawei.snap.chat.ux.util;

import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.enums.FlexAlign;
import com.huawei.snap.chat.ux.enums.GroupDirection;
import com.huawei.snap.chat.ux.enums.GroupType;
import com.huawei.snap.chat.ux.styles.Frame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class GroupUtil {
    /**
     * Tolerance in frame units for the approximate comparisons: values 10 and 12 count as equal,
     * but 10 and 13 do not.
     */
    private static final int PRECISION_THRESHOLD = 2;

    public static boolean isEqualCenterX(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getCenterX() - frame2.getFrame().getCenterX()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualCenterY(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getCenterY() - frame2.getFrame().getCenterY()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualX(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getX() - frame2.getFrame().getX()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualY(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getY() - frame2.getFrame().getY()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualWidth(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getWidth() - frame2.getFrame().getWidth()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualHeight(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getHeight() - frame2.getFrame().getHeight()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualOriginWidth(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getOriginWidth() - frame2.getFrame().getOriginWidth()) <= PRECISION_THRESHOLD;
    }

    public static boolean isEqualOriginHeight(FrameInterface frame1, FrameInterface frame2) {
        return Math.abs(frame1.getFrame().getOriginHeight() - frame2.getFrame().getOriginHeight()) <= PRECISION_THRESHOLD;
    }

    public static boolean isSizeEqual(FrameInterface frame1, FrameInterface frame2) {
        return isEqualWidth(frame1, frame2) && isEqualHeight(frame1, frame2);
    }

    /**
     * Compares origin sizes, not getWidth and getHeight; splitGroup uses this so that grouped
     * items must have matching original sizes.
     */
    public static boolean isOrdSizeEqual(FrameInterface frame1, FrameInterface frame2) {
        return isEqualOriginWidth(frame1, frame2) && isEqualOriginHeight(frame1, frame2);
    }

    /**
     * Inclusive test with no tolerance on X, Y, MaxX and MaxY; edges that coincide still count as
     * contained.
     */
    public static boolean isContain(FrameInterface frame1, FrameInterface frame2) {
        return frame1.getFrame().getX() <= frame2.getFrame().getX()
            && frame1.getFrame().getY() <= frame2.getFrame().getY()
            && frame1.getFrame().getMaxX() >= frame2.getFrame().getMaxX()
            && frame1.getFrame().getMaxY() >= frame2.getFrame().getMaxY();
    }

    /**
     * Uses absolute coordinates and origin sizes, and lets frame2 extend beyond each side of
     * frame1 by up to 10% of frame1's width or height. For example, if frame1 has absolute X 100
     * and width 200, frame2 may start at X 80 and end at 320. A null on either side gives false.
     */
    public static boolean isAbsoluteContain(FrameInterface frame1, FrameInterface frame2) {
        boolean isContain = false;
        if (frame1 == null || frame2 == null) {
            return false;
        }
        double sx = frame1.getFrame().getAbsoluteX();
        double sy = frame1.getFrame().getAbsoluteY();
        double sw = frame1.getFrame().getOriginWidth();
        double sh = frame1.getFrame().getOriginHeight();
        double x = frame2.getFrame().getAbsoluteX();
        double y = frame2.getFrame().getAbsoluteY();
        double w = frame2.getFrame().getOriginWidth();
        double h = frame2.getFrame().getOriginHeight();
        if (y - sy + sh * 0.1 >= 0 && x - sx + sw * 0.1 >= 0 && sh - (y - sy) - h + sh * 0.1 >= 0
            && sw - (x - sx) - w + sw * 0.1 >= 0) {
            isContain = true;
        }
        return isContain;
    }

    /**
     * 判断两个frame在同一行上
     *
     * @param frame1 frame1
     * @param frame2 frame2
     * @return 是否在同一行
     */
    public static boolean isSameRow(FrameInterface frame1, FrameInterface frame2) {
        if (frame1 == frame2) {
            return true;
        }
        // Checks both orders because compareRow tests only one side. Only X is examined, so frames
        // at any vertical offset can still be in the same row.
        return compareRow(frame1, frame2) || compareRow(frame2, frame1);
    }

    /**
     * True when frame1 starts no more than 2 units left of frame2's right edge, so X spans that
     * touch or overlap by up to 2 count as side by side. For example, frame2 ends at 50 and frame1
     * starts at 49: 50 - 49 = 1, so the test passes.
     */
    private static boolean compareRow(FrameInterface frame1, FrameInterface frame2) {
        return frame1.getFrame().getX() >= frame2.getFrame().getMaxX()
            || frame2.getFrame().getMaxX() - frame1.getFrame().getX() <= PRECISION_THRESHOLD;
    }

    /**
     * COLUMN selects the vertical test; every other value, including UNKNOWN and null, falls
     * through to the row test.
     */
    public static boolean isSameColumnRow(FrameInterface frame1, FrameInterface frame2, GroupDirection direction) {
        return GroupDirection.COLUMN.equals(direction) ? isSameColumn(frame1, frame2) : isSameRow(frame1, frame2);
    }

    /**
     * 判断两个frame在垂直方向上是否在同一排
     *
     * @param frame1 frame1
     * @param frame2 frame2
     * @return 是否在同一排
     */
    public static boolean isSameColumn(FrameInterface frame1, FrameInterface frame2) {
        if (frame1 == frame2) {
            return true;
        }

        // The row test mirrored onto the Y axis: frames must stack with at most 2 units of
        // overlap, and X is ignored.
        return compareColumn(frame1, frame2) || compareColumn(frame2, frame1);
    }

    private static boolean compareColumn(FrameInterface frame1, FrameInterface frame2) {
        return frame1.getFrame().getY() >= frame2.getFrame().getMaxY()
            || frame2.getFrame().getMaxY() - frame1.getFrame().getY() <= PRECISION_THRESHOLD;
    }

    /**
     * Each element of the result is one group. A single item is not grouped itself; it is replaced
     * by its sub components, and the method recurses until a level has zero or several items.
     */
    public static List<List<? extends FrameInterface>> spliceGroup(List<? extends FrameInterface> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        if (list.size() == 1) {
            return spliceGroup(list.get(0).getSubComponent());
        }
        List<List<? extends FrameInterface>> res = new ArrayList<>();
        // Works on a copy because splitGroup removes grouped items from its argument. Each pass
        // removes at least the seed, so the loop ends.
        List<FrameInterface> copyList = new ArrayList<>(list);
        while (!copyList.isEmpty()) {
            List<FrameInterface> group = splitGroup(copyList);
            if (!group.isEmpty()) {
                res.add(group);
            }
        }
        return res;
    }

    /**
     * The first element is the seed. In one pass over the rest, an item joins when it matches any
     * current member, including members added earlier in the same pass. A match needs a GroupType
     * direction other than UNKNOWN, the same ComponentFactory runtime class, and origin sizes
     * within 2. An item that matches only members added after it is not revisited, so it waits for
     * a later group.
     */
    private static List<FrameInterface> splitGroup(List<? extends FrameInterface> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        List<FrameInterface> group = new ArrayList<>();
        group.add(list.remove(0));
        for (FrameInterface listItem : list) {
            for (FrameInterface groupItem : group) {
                if (GroupType.getListType(listItem, groupItem) != GroupDirection.UNKNOWN && isSameClass(listItem,
                    groupItem) && isOrdSizeEqual(listItem, groupItem)) {
                    group.add(listItem);
                    // The break stops iteration over group right after it is modified, which would
                    // otherwise throw ConcurrentModificationException, and it prevents the item
                    // from being added twice.
                    break;
                }
            }
        }
        list.removeAll(group);
        return group;
    }

    /**
     * Items that are not ComponentFactory instances never match, so spliceGroup leaves each one
     * alone in its own group.
     */
    private static boolean isSameClass(FrameInterface frameInterface1, FrameInterface frameInterface2) {
        if (frameInterface1 instanceof ComponentFactory && frameInterface2 instanceof ComponentFactory) {
            return frameInterface1.getClass() == frameInterface2.getClass();
        }
        return false;
    }

    /**
     * Counts the first item plus each later item whose top or vertical centre is within 2 of the
     * first item's. For example, tops at 0, 1 and 40 give 2. An empty list also yields 1.
     */
    public static int getGroupLanes(List<? extends FrameInterface> group) {
        if (group.size() <= 1) {
            return 1;
        }
        int res = 1;
        FrameInterface first = group.get(0);
        for (int i = 1; i < group.size(); i++) {
            FrameInterface other = group.get(i);
            if (isEqualY(first, other) || isEqualCenterY(first, other)) {
                res++;
            }
        }
        return res;
    }

    /**
     * Finds the first later item stacked with the first item and returns the distance from the
     * first item's bottom to that item's top. For example, if the first item's top is 0 and its
     * height is 30, an item with top 40 gives 10. The result is negative when that item sits
     * above, and zero when no item qualifies.
     */
    public static double getListRowSpace(List<? extends FrameInterface> group) {
        if (group.isEmpty() || group.size() == 1) {
            return 0;
        }
        FrameInterface first = group.get(0);
        for (int i = 1; i < group.size(); i++) {
            FrameInterface other = group.get(i);
            if (isSameColumn(first, other)) {
                return other.getFrame().getY() - first.getFrame().getMaxY();
            }
        }
        return 0;
    }

    /**
     * Horizontal counterpart of getListRowSpace: the distance from the first item's right edge to
     * the left edge of the first later item in its row.
     */
    public static double getListColumnSpace(List<? extends FrameInterface> group) {
        if (group.isEmpty() || group.size() == 1) {
            return 0;
        }
        FrameInterface first = group.get(0);
        for (int i = 1; i < group.size(); i++) {
            FrameInterface other = group.get(i);
            if (isSameRow(first, other)) {
                return other.getFrame().getX() - first.getFrame().getMaxX();
            }
        }
        return 0;
    }

    /**
     * 获取布局一个容器中的孩子的走向
     *
     * @param list 要被判断的容器的孩子们
     * @return 走向，例如同一列，就是为GroupDirection.COLUMN
     */
    public static GroupDirection getSubDirection(List<? extends FrameInterface> list) {
        if (CollectionUtils.isEmpty(list)) {
            return GroupDirection.UNKNOWN;
        }
        FrameInterface first = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            FrameInterface sub = list.get(i);
            if (!isSameRow(first, sub)) {
                return GroupDirection.COLUMN;
            } else {
                // The reference becomes the taller frame, with ties going to the newer item, so
                // later items are tested against the tallest row member so far. A single item
                // yields ROW.
                first = first.getFrame().getHeight() > sub.getFrame().getHeight() ? first : sub;
            }
        }
        return GroupDirection.ROW;
    }

    /** 获取布局一个容器中的孩子的走向。与getSubDirection不同，这里要求任意两个元素都在同一行（或同一列）。 */
    public static GroupDirection getSubDirectionStrict(List<? extends FrameInterface> list) {
        if (!CommonUtil.isSizeGreaterThanOne(list)) {
            return GroupDirection.UNKNOWN;
        }
        // Every ordered pair is checked, including each item against itself, which passes by
        // identity. The row check runs first, so a list that passes both checks, such as two
        // diagonally separated frames, is ROW.
        if (list.stream().allMatch(item -> list.stream().allMatch(brother -> isSameRow(item, brother)))) {
            return GroupDirection.ROW;
        }
        if (list.stream().allMatch(item -> list.stream().allMatch(brother -> isSameColumn(item, brother)))) {
            return GroupDirection.COLUMN;
        }
        return GroupDirection.UNKNOWN;
    }

    /**
     * flex布局对齐方式判断
     *
     * @param list 列表
     * @param direction 方向
     * @return 对齐样式
     */
    public static FlexAlign getFlexAlign(List<? extends FrameInterface> list, GroupDirection direction) {
        if (list.isEmpty() || direction == GroupDirection.UNKNOWN) {
            return FlexAlign.CENTER;
        }
        List<Double> start = new ArrayList<>();
        List<Double> center = new ArrayList<>();
        List<Double> end = new ArrayList<>();
        // Offsets are measured against the sub max frame of the first item's parent, which must be
        // non-null. COLUMN measures on the X axis; ROW measures on the Y axis.
        FrameInterface parent = list.get(0).getParent();
        Frame subMaxFrame = parent.getSubMaxFrame();
        if (direction == GroupDirection.COLUMN) {
            for (FrameInterface frameInterface : list) {
                start.add(frameInterface.getFrame().getX() - subMaxFrame.getX());
                end.add(subMaxFrame.getMaxX() - frameInterface.getFrame().getMaxX());
                // The doubled centre offset equals the start gap minus the end gap. It is zero for
                // a centred item and is on the same scale as the other two lists.
                center.add((frameInterface.getFrame().getCenterX() - subMaxFrame.getCenterX()) * 2);
            }
        } else {
            for (FrameInterface frameInterface : list) {
                start.add(frameInterface.getFrame().getY() - subMaxFrame.getY());
                end.add(subMaxFrame.getMaxY() - frameInterface.getFrame().getMaxY());
                center.add((frameInterface.getFrame().getCenterY() - subMaxFrame.getCenterY()) * 2);
            }
        }
        // The list with the fewest distinct values wins, so the edge the items line up on most
        // consistently decides the alignment. On a full tie, centre beats start, and that winner
        // beats end. For example, start gaps 0,0,0 with end gaps 10,20,30 give START. The ==
        // checks work because the returned list is one of the arguments.
        List<Double> min = compareSetSizeAndAdd(compareSetSizeAndAdd(center, start), end);
        if (min == center) {
            return FlexAlign.CENTER;
        } else {
            if (min == end) {
                return FlexAlign.END;
            } else {
                return FlexAlign.START;
            }
        }
    }

    /**
     * Distinct values are counted exactly, with no tolerance. If the counts are equal, the smaller
     * absolute sum wins, and equal sums return arr1.
     */
    public static List<Double> compareSetSizeAndAdd(List<Double> arr1, List<Double> arr2) {
        Set<Double> set1 = new HashSet<>(arr1);
        Set<Double> set2 = new HashSet<>(arr2);
        if (set1.size() < set2.size()) {
            return arr1;
        }
        if (set2.size() < set1.size()) {
            return arr2;
        }
        double sum1 = Math.abs(sum(arr1));
        double sum2 = Math.abs(sum(arr2));
        return sum1 <= sum2 ? arr1 : arr2;
    }

    private static Double sum(List<Double> arr) {
        Double sum = 0.0;
        int i = 0;
        while (i < arr.size()) {
            sum = sum + arr.get(i++);
        }
        return sum;
    }

    /**
     * 获取当前节点处于父节点中的位置
     *
     * @param frameInterface 要被判断的节点
     * @return 处于父节点中的方向
     */
    public static FlexAlign directionRowInParent(FrameInterface frameInterface) {
        FrameInterface parent = frameInterface.getParent();
        if (parent == null) {
            return FlexAlign.START;
        }
        // A gap beyond COMPONENT_OFFSET_THRESHOLD becomes MAX_VALUE so it cannot win. Subtracting
        // MaxX from the parent's width treats X as an offset within the parent.
        double left = frameInterface.getFrame().getX();
        if (left > ConstantsUtil.COMPONENT_OFFSET_THRESHOLD) {
            left = Double.MAX_VALUE;
        }
        double right = parent.getFrame().getWidth() - frameInterface.getFrame().getMaxX();
        if (right > ConstantsUtil.COMPONENT_OFFSET_THRESHOLD) {
            right = Double.MAX_VALUE;
        }
        double center = Math.abs(parent.getFrame().getWidth() / 2 - frameInterface.getFrame().getCenterX());
        if (center > ConstantsUtil.COMPONENT_OFFSET_THRESHOLD) {
            center = Double.MAX_VALUE;
        }
        // CENTER must be strictly smallest, and START wins ties. For example, with parent width
        // 100 and a child spanning 10 to 90, the values are left 10, right 10 and centre 0, giving
        // CENTER. If all three gaps exceed the threshold, the result is START.
        if (center < left && center < right) {
            return FlexAlign.CENTER;
        }
        return (left <= right && left <= center) ? FlexAlign.START : FlexAlign.END;
    }

    /**
     * 判断是否和列表中的任意组件重叠。
     *
     * @param list 容器列表中的组件，多数是父布局的孩子节点
     * @param view 一个具体的组件
     * @param direction 父布局走向
     * @return 是否重叠
     */
    public static boolean isViewOverlapInList(List<? extends FrameInterface> list, FrameInterface view,
        GroupDirection direction) {
        if (CollectionUtils.isEmpty(list) || view == null) {
            return false;
        }
        for (FrameInterface item : list) {
            if (view == item) {
                continue;
            }
            // ROW compares X spans and any other direction compares Y spans. Edges that only touch
            // count as separate.
            if (GroupDirection.ROW.equals(direction)) {
                boolean isXSeparate = view.getFrame().getX() >= item.getFrame().getMaxX()
                    || item.getFrame().getX() >= view.getFrame().getMaxX();
                if (!isXSeparate) {
                    return true;
                }
            } else {
                boolean isYSeparate = view.getFrame().getY() >= item.getFrame().getMaxY()
                    || item.getFrame().getY() >= view.getFrame().getMaxY();
                if (!isYSeparate) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 列表中的组件两两比较，相互重叠的放在一起
     *
     * @param items 列表
     * @return 按是否相互交叉分好的组，相互有交叉的组件在同一组中
     */
    public static List<List<FrameInterface>> classifyOverlapItems(List<? extends FrameInterface> items) {
        // Each item joins every existing group that holds a frame overlapping it, and those groups
        // merge into the first one, so overlap is transitive. For example, A comes first, a
        // disjoint C opens a second group, and then B overlaps both, leaving one group A, C, B.
        List<List<FrameInterface>> classifyList = new ArrayList<>();
        for (FrameInterface item : items) {
            if (CollectionUtils.isEmpty(classifyList)) {
                List<FrameInterface> itemlist = new ArrayList<>();
                itemlist.add(item);
                classifyList.add(itemlist);
                continue;
            }
            List<List<FrameInterface>> saveList = classifyList.stream().filter(
                currentList -> isItemOverlapInList(item, currentList)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(saveList)) {
                List<FrameInterface> itemlist = new ArrayList<>();
                itemlist.add(item);
                classifyList.add(itemlist);
                continue;
            }
            // 合并所有与item重叠的已有数组
            saveList.stream().filter(current -> !current.equals(saveList.get(0))).forEach(current -> {
                saveList.get(0).addAll(current);
                classifyList.remove(current);
            });
            saveList.get(0).add(item);
        }
        return classifyList;
    }

    /**
     * 判断某一个item的范围与列表的组件是否有交叉
     *
     * @param item 某一个item
     * @param items 列表
     * @return 判断is overlap
     */
    public static boolean isItemOverlapInList(FrameInterface item, List<? extends FrameInterface> items) {
        return items.stream().anyMatch(currentItem -> currentItem.getFrame().isOverlap(item.getFrame()));
    }
}

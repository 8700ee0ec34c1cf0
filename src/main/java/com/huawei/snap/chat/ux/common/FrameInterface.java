package com.huawei.snap.chat.ux.common;

import com.huawei.snap.chat.ux.enums.GroupDirection;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.LayoutDistance;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.ConstantsUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Layout contract for a component tree: geometry, parent link and children, plus default passes
 * that derive padding, margin, overlap flags and z-order from child frames.
 */
public interface FrameInterface {
    /**
     * get name
     *
     * @return String
     */
    String getName();

    /**
     * get frame
     *
     * @return frame
     */
    Frame getFrame();

    /**
     * get parent control
     *
     * @return FrameInterface
     */
    FrameInterface getParent();

    /**
     * get maxFrame
     *
     * @return Frame
     */
    Frame getSubMaxFrame();

    /**
     * get sub component
     *
     * @return List
     */
    List<? extends FrameInterface> getSubComponent();

    /**
     * set overlap
     *
     * @param overlap boolean
     */
    void setOverlap(boolean overlap);

    /**
     * check overlap
     *
     * @return boolean
     */
    boolean isOverlap();

    /**
     * set parent
     *
     * @param parent frameInterface
     */
    void setParent(FrameInterface parent);

    /**
     * set margin
     *
     * @param margin LayoutDistance
     */
    void setMargin(LayoutDistance margin);

    /**
     * set padding
     *
     * @param padding LayoutDistance
     */
    void setPadding(LayoutDistance padding);

    /**
     * get padding
     *
     * @return LayoutDistance
     */
    LayoutDistance getPadding();

    /**
     * get margin
     *
     * @return LayoutDistance
     */
    LayoutDistance getMargin();

    /**
     * sort by from x to y
     */
    default void sortSubByXY() {
        ComponentUtil.sortListByDirection(getSubComponent(), GroupDirection.COLUMN);
    }

    /**
     * sort by overlap
     */
    default void sortListByOverlap() {
        ComponentUtil.sortListByOverlap(getSubComponent());
    }

    /**
     * sort by from y to x
     */
    default void sortSubByYX() {
        ComponentUtil.sortListByDirection(getSubComponent(), GroupDirection.ROW);
    }

    /**
     * Among this node's siblings (including itself, so callers must exclude it) returns the one
     * passing the filter with the largest comparator key, or null when there is no parent or no
     * match.
     */
    private FrameInterface checkBrother(Predicate<FrameInterface> filter, Comparator<FrameInterface> compare) {
        if (getParent() == null) {
            return null;
        }
        return getParent().getSubComponent().stream().filter(filter).max(compare).orElse(null);
    }

    /**
     * get top component
     *
     * @return FrameInterface
     */
    default FrameInterface getTopComponent() {
        // Nearest non-overlapping sibling in the same column that ends at or above this top edge;
        // the largest maxY wins because it sits closest above.
        return checkBrother(
            sub -> !sub.isOverlap() && GroupUtil.isSameColumn(this, sub)
                && sub.getFrame().getMaxY() <= this.getFrame().getY() && this != sub,
            Comparator.comparingDouble(item -> item.getFrame().getMaxY()));
    }

    /**
     * get left component
     *
     * @return FrameInterface
     */
    default FrameInterface getLeftComponent() {
        // Nearest non-overlapping sibling in the same row that ends at or left of this left edge;
        // the largest maxX is the closest one.
        return checkBrother(
            item -> !item.isOverlap() && GroupUtil.isSameRow(this, item)
                && item.getFrame().getMaxX() <= this.getFrame().getX() && this != item,
            Comparator.comparingDouble(item -> item.getFrame().getMaxX()));
    }

    /**
     * set x y by absolute
     */
    default void resetXYByAbsolute() {
        // Recursively copies absolute coordinates into x/y where they are set; a null absolute
        // value leaves the current coordinate unchanged.
        Frame frame = getFrame();
        if (frame.getAbsoluteX() != null) {
            frame.setX(frame.getAbsoluteX());
        }
        if (frame.getAbsoluteY() != null) {
            frame.setY(frame.getAbsoluteY());
        }
        for (FrameInterface child : getSubComponent()) {
            child.resetXYByAbsolute();
        }
    }

    /**
     * set padding and margin by relative position
     */
    default void setPaddingAndMargin() {
        double left;
        double top;
        double right = 0;
        double bottom = 0;
        // Set padding
        Frame frame = this.getFrame();
        List<? extends FrameInterface> subComponents = this.getSubComponent();
        // Need to traverse to the end before executing to set the margin,
        // because margins require subcomponents with relative positions
        if (!subComponents.isEmpty()) {
            // Min and max seeds: right and bottom start at 0, so children lying wholly at negative
            // coordinates still produce a bounding box that reaches 0.
            left = Double.MAX_VALUE;
            top = Double.MAX_VALUE;
            for (FrameInterface sub : subComponents) {
                left = Math.min(left, sub.getFrame().getX());
                top = Math.min(top, sub.getFrame().getY());
                right = Math.max(right, sub.getFrame().getMaxX());
                bottom = Math.max(bottom, sub.getFrame().getMaxY());
            }
            // Bounding box of the children, e.g. children at x 10..40 and 30..90 give left 10,
            // right 90, width 80.
            getSubMaxFrame().setFrame(left, top, right - left, bottom - top);
            LayoutDistance padding = getPadding();
            // Padding is clamped at 0, so children overflowing the frame never yield negative
            // padding.
            padding.setLeft(left < 0 ? 0 : left);
            padding.setTop(top < 0 ? 0 : top);
            padding.setBottom(frame.getHeight() - bottom < 0 ? 0 : frame.getHeight() - bottom);
            padding.setRight(frame.getWidth() - right < 0 ? 0 : frame.getWidth() - right);
        }
        // Parents are linked before the recursion so each child's sibling lookups inside
        // setSubMargin can reach this node.
        for (FrameInterface sub : subComponents) {
            sub.setParent(this);
            sub.setPaddingAndMargin();
        }
        // Runs after all children are processed, so getSubMaxFrame is already filled for this
        // node; with no children it returns early.
        this.setSubMargin();
    }

    /**
     * set every sub component margin
     */
    default void setSubMargin() {
        List<? extends FrameInterface> list = this.getSubComponent();
        if (list.isEmpty()) {
            return;
        }
        for (FrameInterface item : list) {
            if (item.isOverlap()) {
                // If it is an overlapping component, there will be no margin
                continue;
            }
            LayoutDistance margin = item.getMargin();
            FrameInterface topComponent = item.getTopComponent();
            // margin top
            if (topComponent != null) {
                // Margin is the gap to the nearest neighbour; with none, it is measured from the
                // children's bounding box rather than the frame edge.
                margin.setTop(item.getFrame().getY() - topComponent.getFrame().getMaxY());
            } else {
                margin.setTop(item.getFrame().getY() - this.getSubMaxFrame().getY());
            }

            // margin left
            FrameInterface leftComponent = item.getLeftComponent();
            if (leftComponent != null) {
                margin.setLeft(item.getFrame().getX() - leftComponent.getFrame().getMaxX());
            } else {
                margin.setLeft(item.getFrame().getX() - this.getSubMaxFrame().getX());
            }
        }
    }

    /**
     * check overlap
     */
    default void loadOverlapComponent() {
        List<? extends FrameInterface> subComponent = this.getSubComponent();
        // Overlap needs at least two children to compare.
        if (!CommonUtil.isSizeGreaterThanOne(subComponent)) {
            return;
        }
        for (int i = 0; i < subComponent.size(); i++) {
            FrameInterface frameInterface1 = subComponent.get(i);
            // Navigation bar doesn't need to set overlap
            if (ConstantsUtil.NAVIGATION_TYPE.contains(frameInterface1.getName())) {
                continue;
            }
            for (int j = i + 1; j < subComponent.size(); j++) {
                FrameInterface frameInterface2 = subComponent.get(j);
                if (ConstantsUtil.NAVIGATION_TYPE.contains(frameInterface2.getName())) {
                    continue;
                }
                // The component with the larger zIndex is the overlapping one
                FrameInterface overlapView = frameInterface1.getFrame().getZIndex()
                    >= frameInterface2.getFrame().getZIndex() ? frameInterface1 : frameInterface2;
                if (frameInterface1.getFrame().isOverlap(frameInterface2.getFrame())) {
                    // Set component overlap
                    overlapView.setOverlap(true);
                }
            }
        }
    }

    /**
     * reset Frame
     * set the frame offset to 0 and resize it to the display area
     */
    default void resetFrame() {
        Frame frame = this.getFrame();
        if (frame == null) {
            return;
        }
        // Need to reset the child component frames when not rootFrame
        FrameInterface parent = this.getParent();
        if (parent == null) {
            frame.setX(0d);
            frame.setY(0d);
            return;
        }
        Frame parentFrame = parent.getFrame();
        // A parent with no area gives nothing to clamp against, so the frame is left untouched.
        if (parentFrame == null || parentFrame.getHeight() <= 0 || parentFrame.getWidth() <= 0) {
            return;
        }
        // reset x,y value
        if (frame.getX() < 0) {
            // Shifts the children by the same amount the frame moves so they keep their on-screen
            // position.
            positionReduce(Math.abs(frame.getX()), true);
            frame.setX(0d);
        }
        if (frame.getY() < 0) {
            positionReduce(Math.abs(frame.getY()), false);
            frame.setY(0d);
        }
        // Clamps origin, then far edges, so the frame ends fully inside the parent's width and
        // height.
        if (frame.getX() > parentFrame.getWidth()) {
            frame.setX(parentFrame.getWidth());
        }
        if (frame.getY() > parentFrame.getHeight()) {
            frame.setY(parentFrame.getHeight());
        }

        // resize maxX
        if (frame.getMaxX() > parentFrame.getWidth()) {
            frame.setMaxX(parentFrame.getWidth());
        }
        // resize maxY
        if (frame.getMaxY() > parentFrame.getHeight()) {
            frame.setMaxY(parentFrame.getHeight());
        }
    }

    /**
     * Subtracts reduce from every direct child's x or y; deeper descendants are not moved.
     */
    private void positionReduce(double reduce, boolean isX) {
        List<? extends FrameInterface> subComponent = this.getSubComponent();
        if (CollectionUtils.isNotEmpty(subComponent)) {
            for (FrameInterface sub : subComponent) {
                Frame subFrame = sub.getFrame();
                if (isX) {
                    subFrame.setX(subFrame.getX() - reduce);
                } else {
                    subFrame.setY(subFrame.getY() - reduce);
                }
            }
        }
    }

    /**
     * sort frame from x to y by absolute x y
     */
    default void sortFrameByAbsXY() {
        List<? extends FrameInterface> subComponent = this.getSubComponent();
        if (CollectionUtils.isEmpty(subComponent)) {
            return;
        }
        subComponent.sort((frameInterface1, frameInterface2) -> {
            Frame frame1 = frameInterface1.getFrame();
            Frame frame2 = frameInterface2.getFrame();
            // If rows are the same, sort by X-coordinate ascending (left to right)
            if (Math.abs(frame1.getAbsoluteY() - frame2.getAbsoluteY()) < 1.0d) {
                return Double.compare(frame1.getAbsoluteX(), frame2.getAbsoluteX());
            }
            return Double.compare(frame1.getAbsoluteY(), frame2.getAbsoluteY());
        });
    }

    /**
     * load z-index
     */
    default void loadZIndex() {
        if (CollectionUtils.isEmpty(getSubComponent())) {
            return;
        }
        // Siblings get 1, 2, 3… in list order, restarting per level, so later children rank higher
        // in overlap checks.
        int i = 1;
        for (FrameInterface item : getSubComponent()) {
            item.getFrame().setZIndex(i++);
            item.loadZIndex();
        }
    }
}

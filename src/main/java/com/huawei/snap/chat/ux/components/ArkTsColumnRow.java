/*
 * Turns a component's flat list of children into a tree of Column and Row containers, grouped by
 * where each child sits on screen. getColumnRowByComponent is the entry point. It sets aside
 * children that are marked overlap or are ArkTsBindSheet, then groups the rest with
 * splitColumnRows, splitColumnRowsEasy and splitColumnRowsStrict, which call one another and
 * alternate direction at each level. Next it copies the source component's styles and computes
 * frames and relative offsets in loadFrame. Last, it derives alignItems and justifyContent from
 * the top down. The overlapping children come first among the result's sub-components but play no
 * part in alignment, which reads unOverlapComponent.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsBindSheet;
import com.huawei.snap.chat.ux.enums.FlexAlign;
import com.huawei.snap.chat.ux.enums.GroupDirection;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.AlignItems;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.JustifyContent;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ArkTsColumnRow extends ComponentFactory {
    /**
     * Children flagged as overlap, or bind sheets. They are placed ahead of the grouped children
     * and take no part in grouping or alignment.
     */
    private final List<ComponentFactory> overlapComponent = new ArrayList<>(8);

    /**
     * Children that drive grouping, sorting and alignment. Nodes built by splitColumnRowsEasy fill
     * it from their own sub-components.
     */
    private final List<ComponentFactory> unOverlapComponent = new ArrayList<>(8);

    private GroupDirection direction = GroupDirection.COLUMN;

    private AlignItems alignItems = new AlignItems();

    private JustifyContent justifyContent = new JustifyContent();

    /**
     * Nested column and row nodes created by splitting. They also appear among the sub-components.
     * loadFrame and loadJustifyContentAndAlignItems recurse through this list.
     */
    private final List<ArkTsColumnRow> subColumnRow = new ArrayList<>();

    /**
     * Set by getColumnRowByComponent when the source's parent is a column or row, and by a
     * parent's loadFrame for its children. When it is null, loadJustifyContentRow skips the
     * vertical margin reset.
     */
    private ArkTsColumnRow parentColumnRow;

    public ArkTsColumnRow() {
        super();
        this.setName("Column");
    }

    @Override
    public String getName() {
        // UNKNOWN has no container of its own, so the name falls back to Column.
        if (GroupDirection.UNKNOWN.equals(this.direction)) {
            return GroupDirection.COLUMN.getName();
        } else {
            return this.direction.getName();
        }
    }

    /**
     * Keeps the direction, the alignItems direction and the stored name in step. Change direction
     * through this method so that none of the three is left stale.
     */
    public void setDirection(GroupDirection direction) {
        this.direction = direction;
        this.alignItems.setDirection(direction);
        this.setName(direction.getName());
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> list = super.getStyleFactories();
        list.add(this.alignItems);
        list.add(this.justifyContent);
        return list;
    }

    /**
     * Adopts the source's children as this node's children. Each child goes into exactly one of
     * the two lists: overlap (including any ArkTsBindSheet) or unOverlap.
     */
    private void loadComponent(ComponentFactory componentFactory) {
        this.setSubComponent(componentFactory.getSubComponent());
        componentFactory.getSubComponent().forEach(component -> {
            if (!component.isOverlap() && !(component instanceof ArkTsBindSheet)) {
                this.unOverlapComponent.add(component);
            } else {
                this.overlapComponent.add(component);
            }
        });
    }

    /**
     * Returns null for a null source or one without children. Otherwise it groups the
     * non-overlapping children and copies the source's styles and frame. It links the result to a
     * column-row parent when there is one, then computes alignment. The result can be one of the
     * nested nodes rather than a new wrapper.
     */
    public static ArkTsColumnRow getColumnRowByComponent(ComponentFactory componentFactory) {
        if (componentFactory == null || CollectionUtils.isEmpty(componentFactory.getSubComponent())) {
            return null;
        }
        ArkTsColumnRow columnRow = new ArkTsColumnRow();
        columnRow.loadComponent(componentFactory);
        ArkTsColumnRow resultColumn = ArkTsColumnRow.splitColumnRows(columnRow.unOverlapComponent);
        // A wrapper whose only child is a single nested group adds nothing, so that group is used
        // in its place.
        if (resultColumn.getSubColumnRow().size() == 1 && resultColumn.getSubComponent().size() == 1) {
            resultColumn = resultColumn.getSubColumnRow().get(0);
        }
        resultColumn.getOverlapComponent().addAll(columnRow.getOverlapComponent());
        // unOverlap is rebuilt from the grouped children before the overlap children are inserted
        // at index 0. It then lists exactly the grouped and loose children, while the overlap ones
        // lead the child order.
        resultColumn.unOverlapComponent.clear();
        resultColumn.unOverlapComponent.addAll(resultColumn.getSubComponent());
        resultColumn.getSubComponent().addAll(0, columnRow.overlapComponent);
        // Styles and frames must be in place before alignment, because alignment reads frames,
        // padding and margins.
        resultColumn.setStyleByComponent(componentFactory);
        if (componentFactory.getParent() instanceof ArkTsColumnRow parent) {
            resultColumn.parentColumnRow = parent;
        }
        resultColumn.loadJustifyContentAndAlignItems();
        return resultColumn;
    }

    /**
     * Parent and id are set before loadFrame, because loadFrame clamps against the parent's frame
     * and picks the margin rule by whether the parent lists this node. loadFrame computes the
     * children's offsets against the union of their frames. Afterwards the node's own frame and
     * position type are replaced by the source component's.
     */
    private void setStyleByComponent(ComponentFactory oldComponentFactory) {
        this.setParent(oldComponentFactory.getParent());
        this.setId(oldComponentFactory.getId());
        this.loadFrame();
        Frame frame = this.getFrame();
        frame.setFrame(oldComponentFactory.getFrame());
        frame.setPositionType(oldComponentFactory.getFrame().getPositionType());
        this.setSubMaxFrame(oldComponentFactory.getSubMaxFrame());
        this.setPadding(oldComponentFactory.getPadding());
        this.setMargin(oldComponentFactory.getMargin());
        this.setBorder(oldComponentFactory.getBorder());
        this.setRadius(oldComponentFactory.getRadius());
        this.getBackground().setColor(oldComponentFactory.getBackground().getColor());
        this.getBackground().setSrc(oldComponentFactory.getBackground().getSrc());
        this.setOverlap(oldComponentFactory.isOverlap());
    }

    /**
     * First cuts the list into bands with splitColumnRowsEasy. A band with one member is added as
     * a loose child. A band whose strict direction is known is kept whole. Otherwise it is
     * regrouped with splitColumnRowsStrict. An empty input returns an empty node, which ends the
     * recursion.
     */
    private static ArkTsColumnRow splitColumnRows(List<ComponentFactory> componentFactoryList) {
        ArkTsColumnRow resultColumn = new ArkTsColumnRow();
        if (CollectionUtils.isEmpty(componentFactoryList)) {
            return resultColumn;
        }
        GroupDirection simpleDirection = GroupUtil.getSubDirection(componentFactoryList);
        ArkTsColumnRow splitColumnRow = splitColumnRowsEasy(componentFactoryList, simpleDirection);
        for (ArkTsColumnRow subColumn : splitColumnRow.getSubColumnRow()) {
            // A single component needs no wrapper, so it is added directly.
            if (!CommonUtil.isSizeGreaterThanOne(subColumn.getSubComponent())) {
                ComponentFactory row = subColumn.getSubComponent().get(0);
                resultColumn.getSubComponent().add(row);
                continue;
            }
            GroupDirection subDirection = GroupUtil.getSubDirectionStrict(subColumn.getSubComponent());
            if (GroupDirection.UNKNOWN.equals(subDirection)) {
                GroupDirection trySubDirection = GroupUtil.getSubDirection(subColumn.getSubComponent());
                ArkTsColumnRow splitColumn = splitColumnRowsStrict(subColumn.getSubComponent(), trySubDirection);
                // More than one nested group means the loose direction did not separate the band.
                // The reversed direction is tried, and its result is kept without comparing the
                // two.
                if (CommonUtil.isSizeGreaterThanOne(splitColumn.getSubColumnRow())) {
                    trySubDirection = trySubDirection.reverseDirection();
                    splitColumn = splitColumnRowsStrict(subColumn.getSubComponent(), trySubDirection);
                }
                splitColumn.setDirection(trySubDirection);
                resultColumn.getSubColumnRow().add(splitColumn);
                resultColumn.getSubComponent().add(splitColumn);
            } else {
                subColumn.setDirection(subDirection);
                resultColumn.getSubComponent().add(subColumn);
                resultColumn.getSubColumnRow().add(subColumn);
            }
        }
        return resultColumn;
    }

    /**
     * Greedy banding along parentDirection. It sorts a copy, then walks it, adding each component
     * to the current band if GroupUtil reports it is in the same cross-direction line or contained
     * in the band. Otherwise it opens a new band. Example: sorted A, B, C where only B passes
     * against A's band gives bands [A, B] and [C], each with the reversed direction.
     */
    private static ArkTsColumnRow splitColumnRowsEasy(List<ComponentFactory> allComponent, GroupDirection parentDirection) {
        ArkTsColumnRow resultColumn = new ArkTsColumnRow();
        if (CollectionUtils.isEmpty(allComponent)) {
            return resultColumn;
        }
        ArkTsColumnRow columnRow = new ArkTsColumnRow();
        // Sorting and removing work on a copy. The caller's list keeps its order and becomes the
        // result's sub-components.
        List<ComponentFactory> componentList = new ArrayList<>(allComponent);
        ComponentUtil.sortListByDirection(componentList, parentDirection);
        ComponentFactory componentFactory = componentList.get(0);
        componentList.remove(componentFactory);
        columnRow.getSubComponent().add(componentFactory);
        columnRow.getFrame().setFrame(componentFactory.getFrame());
        GroupDirection subDirection = parentDirection.reverseDirection();
        columnRow.setDirection(subDirection);
        resultColumn.getSubColumnRow().add(columnRow);
        resultColumn.setSubComponent(allComponent);
        resultColumn.setFrame(ComponentUtil.getMaxFrameByList(allComponent));
        resultColumn.setDirection(parentDirection);
        while (CollectionUtils.isNotEmpty(componentList)) {
            ComponentFactory needJudgeComponent = componentList.get(0);
            componentList.remove(needJudgeComponent);
            // A component is checked only against the most recent band, never against earlier
            // ones.
            if (GroupUtil.isSameColumnRow(columnRow, needJudgeComponent, subDirection)
                    || GroupUtil.isContain(columnRow, needJudgeComponent)) {
                columnRow.getSubComponent().add(needJudgeComponent);
                // The band's frame grows to the union of its members after each addition.
                columnRow.setFrame(ComponentUtil.getMaxFrameByList(columnRow.getSubComponent()));
            } else {
                ArkTsColumnRow newColumnRow = new ArkTsColumnRow();
                newColumnRow.getSubComponent().add(needJudgeComponent);
                resultColumn.getSubColumnRow().add(newColumnRow);
                newColumnRow.setFrame(ComponentUtil.getMaxFrameByList(newColumnRow.getSubComponent()));
                newColumnRow.setDirection(subDirection);
                columnRow = newColumnRow;
            }
        }
        // Fills each band's unOverlap list so that later direction and alignment steps see its
        // members.
        resultColumn.getSubColumnRow()
                .forEach(item -> item.getUnOverlapComponent().addAll(item.getSubComponent()));
        return resultColumn;
    }

    /**
     * Keeps as direct children the components that GroupUtil says do not overlap others along
     * parentDirection. The rest are regrouped through splitColumnRows. A regrouping with zero or
     * several groups is nested as one child. Exactly one group is lifted up a level so no extra
     * wrapper is created.
     */
    private static ArkTsColumnRow splitColumnRowsStrict(List<ComponentFactory> allComponent, GroupDirection parentDirection) {
        List<ComponentFactory> separateComponent = allComponent.stream()
                .filter(componentFactory -> !GroupUtil.isViewOverlapInList(allComponent, componentFactory, parentDirection)).toList();
        List<ComponentFactory> surplusComponent = new ArrayList<>(allComponent);
        surplusComponent.removeAll(separateComponent);
        ArkTsColumnRow secondColumnRow = splitColumnRows(surplusComponent);
        ArkTsColumnRow resultColumn = new ArkTsColumnRow();
        resultColumn.getSubComponent().addAll(separateComponent);
        if (CollectionUtils.isEmpty(secondColumnRow.getSubColumnRow())
                || CommonUtil.isSizeGreaterThanOne(secondColumnRow.getSubColumnRow())) {
            resultColumn.getSubComponent().add(secondColumnRow);
            resultColumn.getSubColumnRow().add(secondColumnRow);
        } else {
            resultColumn.getSubComponent().addAll(secondColumnRow.getSubColumnRow());
            resultColumn.getSubColumnRow().addAll(secondColumnRow.getSubColumnRow());
        }
        resultColumn.setDirection(parentDirection);
        return resultColumn;
    }

    /**
     * Works bottom-up: each nested node is linked and framed first. This node's frame is then the
     * union of its children's frames, with its origin never left of or above the parent's. Each
     * child's x and y are its absolute position minus this origin, floored at 0. Example: origin
     * absoluteX 100 gives a child at 130 x = 30, and a child at 90 x = 0.
     */
    private void loadFrame() {
        this.subColumnRow.forEach(arkTsColumnRow -> {
            arkTsColumnRow.setParentColumnRow(this);
            arkTsColumnRow.loadFrame();
        });
        Frame maxFrame = ComponentUtil.getMaxFrameByList(this.getSubComponent());
        if (this.getParent() != null) {
            maxFrame.setAbsoluteX(Math.max(this.getParent().getFrame().getAbsoluteX(), maxFrame.getAbsoluteX()));
            maxFrame.setAbsoluteY(Math.max(this.getParent().getFrame().getAbsoluteY(), maxFrame.getAbsoluteY()));
        }
        this.getFrame().setFrame(maxFrame);
        this.getSubComponent().forEach(componentFactory -> {
            componentFactory.setParent(this);
            componentFactory.getFrame()
                    .setX(Math.max(componentFactory.getFrame().getAbsoluteX() - this.getFrame().getAbsoluteX(), 0d));
            componentFactory.getFrame()
                    .setY(Math.max(componentFactory.getFrame().getAbsoluteY() - this.getFrame().getAbsoluteY(), 0d));
        });
        // Children are sorted along the direction derived from unOverlap, and that direction is
        // applied last through setDirection, so alignItems matches the order.
        GroupDirection groupDirection = GroupUtil.getSubDirection(this.unOverlapComponent);
        ComponentUtil.sortListByDirection(this.getSubComponent(), groupDirection);
        ComponentUtil.sortListByDirection(this.unOverlapComponent, groupDirection);
        // A top-level node, or one its parent does not list as a child, gets setSubMargin. Any
        // other node gets setPaddingAndMargin.
        if (this.getParent() == null || !this.getParent().getSubComponent().contains(this)) {
            this.setSubMargin();
        } else {
            this.setPaddingAndMargin();
        }
        this.setDirection(groupDirection);
    }

    /**
     * Returns early on no children, which also skips all descendants. Otherwise it sets cross-axis
     * alignment from unOverlap, main-axis justification for the current direction, then recurses
     * into nested groups.
     */
    private void loadJustifyContentAndAlignItems() {
        if (CollectionUtils.isEmpty(this.getSubComponent())) {
            return;
        }
        this.alignItems.setAlignItems(GroupUtil.getFlexAlign(this.unOverlapComponent, this.direction));
        if (GroupDirection.ROW.equals(this.direction)) {
            this.loadJustifyContentRow();
        } else {
            this.loadJustifyContentColumn();
        }
        this.subColumnRow.forEach(ArkTsColumnRow::loadJustifyContentAndAlignItems);
    }

    /**
     * Uses unOverlap, or all children when that is empty. Any alignment other than START clears
     * the left margins. END sets each right margin to the inner right edge minus the child's maxX.
     * Example: width 300, right padding 16 and child maxX 250 give a right margin of 34.
     */
    private void loadJustifyContentColumn() {
        List<? extends ComponentFactory> componentFactories = CollectionUtils.isEmpty(this.unOverlapComponent)
                ? this.getSubComponent() : this.unOverlapComponent;
        if (CollectionUtils.isEmpty(componentFactories)) {
            return;
        }
        if (this.alignItems.getAlignItems() != FlexAlign.START) {
            componentFactories.forEach(componentFactory -> componentFactory.getMargin().setLeft(0d));
        }
        if (this.alignItems.getAlignItems() == FlexAlign.END) {
            final double parentMaxX = this.getFrame().getWidth() - this.getPadding().getRight();
            componentFactories.forEach(
                    componentFactory -> componentFactory.getMargin().setRight(parentMaxX - componentFactory.getFrame().getMaxX()));
        }
    }

    /**
     * The list used here is never empty: the caller returns early on no children, and this falls
     * back to them. Justification comes from where the first and last children sit in their
     * parent. START with END gives BETWEEN, a margin reset, a WIDTH position type and a max width
     * on the widest middle child. A first child at CENTER takes the last child's alignment.
     * Otherwise the first child's alignment is used, and a single child uses its own.
     */
    private void loadJustifyContentRow() {
        List<? extends ComponentFactory> useComponent = CollectionUtils.isEmpty(this.unOverlapComponent)
                ? this.getSubComponent() : this.unOverlapComponent;
        ComponentFactory firstComponent = useComponent.get(0);
        if (CommonUtil.isSizeGreaterThanOne(useComponent)) {
            ComponentFactory lastComponent = CommonUtil.getLastObject(useComponent);
            FlexAlign firstAlign = GroupUtil.directionRowInParent(firstComponent);
            FlexAlign lastAlign = GroupUtil.directionRowInParent(lastComponent);
            if (firstAlign == FlexAlign.START && lastAlign == FlexAlign.END) {
                this.justifyContent.setAlign(FlexAlign.BETWEEN);
                ComponentUtil.resetBetweenMarginX(lastComponent, useComponent);
                this.getFrame().addPositionType(PositionType.WIDTH);
                this.fixedMaxWidth(useComponent);
            } else if (firstAlign == FlexAlign.CENTER) {
                this.justifyContent.setAlign(lastAlign);
            } else {
                this.justifyContent.setAlign(firstAlign);
            }
        } else {
            this.justifyContent.setAlign(GroupUtil.directionRowInParent(firstComponent));
        }
        // Under START or BETWEEN the first child's left margin still places it. Any other
        // justification clears it.
        if (this.justifyContent.getAlign() != FlexAlign.START && this.justifyContent.getAlign() != FlexAlign.BETWEEN) {
            firstComponent.getMargin().setLeft(0d);
        }
        if (this.parentColumnRow == null) {
            return;
        }
        // Vertical margins are reset against a frame holding only the sub max frame height.
        Frame maxFrame = new Frame();
        maxFrame.setHeight(this.getSubMaxFrame().getHeight());
        ComponentUtil.resetMarginYByAlign(useComponent, maxFrame, this.alignItems.getAlignItems(), GroupDirection.COLUMN);
    }

    /**
     * Picks the widest child, looking only at interior positions 1 to size−2; on equal widths the
     * earlier one wins. Example: widths [50, 120, 80, 40] mark the child at index 1 with
     * MAX_WIDTH. With fewer than three children nothing is marked.
     */
    private void fixedMaxWidth(List<? extends ComponentFactory> useComponent) {
        if (CollectionUtils.isEmpty(useComponent)) {
            return;
        }
        ComponentFactory useComponentFactory = null;
        for (int i = 1; i < useComponent.size() - 1; i++) {
            ComponentFactory componentFactory = useComponent.get(i);
            if (useComponentFactory == null
                    || componentFactory.getFrame().getWidth() > useComponentFactory.getFrame().getWidth()) {
                useComponentFactory = componentFactory;
            }
        }
        if (useComponentFactory != null) {
            Frame frame = useComponentFactory.getFrame();
            frame.addPositionType(PositionType.MAX_WIDTH);
        }
    }

    // /////////////////////////////////////////////////////
    // / Getter Setter
    // /////////////////////////////////////////////////////

    public List<ComponentFactory> getOverlapComponent() {
        return overlapComponent;
    }

    public List<ComponentFactory> getUnOverlapComponent() {
        return unOverlapComponent;
    }

    public GroupDirection getDirection() {
        return direction;
    }

    public AlignItems getAlignItems() {
        return alignItems;
    }

    public JustifyContent getJustifyContent() {
        return justifyContent;
    }

    public List<ArkTsColumnRow> getSubColumnRow() {
        return subColumnRow;
    }

    public ArkTsColumnRow getParentColumnRow() {
        return parentColumnRow;
    }

    public void setAlignItems(AlignItems alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(JustifyContent justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setParentColumnRow(ArkTsColumnRow parentColumnRow) {
        this.parentColumnRow = parentColumnRow;
    }
}

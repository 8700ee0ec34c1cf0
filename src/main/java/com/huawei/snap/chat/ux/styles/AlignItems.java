/*
 * Produces the alignItems prompt text and ArkTS code for a container. It uses HorizontalAlign for
 * a COLUMN direction and VerticalAlign for any other direction. Defaults are COLUMN and CENTER,
 * and isAvailable is false for CENTER.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.enums.FlexAlign;
import com.huawei.snap.chat.ux.enums.GroupDirection;

/**
 * 生成对齐属性提示词以及属性代码类
 */
public class AlignItems extends StyleFactory {
    private GroupDirection direction = GroupDirection.COLUMN;
    private FlexAlign alignItems = FlexAlign.CENTER;

    @Override
    protected String getPrompt() {
        // Any value other than START maps to End for a column and Bottom otherwise.
        if (alignItems == FlexAlign.START) {
            return "alignItems属性是" + (direction == GroupDirection.COLUMN
                ? "HorizontalAlign.Start," : "VerticalAlign.Top,");
        } else {
            return "alignItems属性是" + (direction == GroupDirection.COLUMN
                ? "HorizontalAlign.End," : "VerticalAlign.Bottom,");
        }
    }

    @Override
    protected String getCode() {
        // Example: START with a non-COLUMN direction gives alignItems(VerticalAlign.Top), and END
        // with COLUMN gives alignItems(HorizontalAlign.End).
        if (alignItems == FlexAlign.START) {
            return direction == GroupDirection.COLUMN ? "alignItems(HorizontalAlign.Start)"
                : "alignItems(VerticalAlign.Top)";
        } else {
            return direction == GroupDirection.COLUMN ? "alignItems(HorizontalAlign.End)"
                : "alignItems(VerticalAlign.Bottom)";
        }
    }

    @Override
    public boolean isAvailable() {
        return alignItems != FlexAlign.CENTER;
    }

    public GroupDirection getDirection() {
        return direction;
    }

    public FlexAlign getAlignItems() {
        return alignItems;
    }

    public void setDirection(GroupDirection direction) {
        this.direction = direction;
    }

    public void setAlignItems(FlexAlign alignItems) {
        this.alignItems = alignItems;
    }
}

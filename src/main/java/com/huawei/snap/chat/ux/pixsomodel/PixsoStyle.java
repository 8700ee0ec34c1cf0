/*
 * Holds a layer's frame, background color, border, radius, alignment and padding as deserialized
 * from design JSON, where the background arrives under the backgroundColor key. PixsoComponent
 * reads each field through its get-prefixed getter and passes non-null values on under the field
 * name, so the background is passed as background. calculationFrame may replace the whole object
 * with one that holds only a frame.
 */
package com.huawei.snap.chat.ux.pixsomodel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.ux.styles.Align;
import com.huawei.snap.chat.ux.styles.Border;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.LayoutDistance;
import com.huawei.snap.chat.ux.styles.Radius;

/**
 * pixso样式，作为中间件
 */
public class PixsoStyle {
    private Frame frame;
    @JsonProperty("backgroundColor")
    private Color background;
    private Border border;
    private Radius radius;
    private Align align;
    private LayoutDistance padding;

    public Frame getFrame() {
        return frame;
    }

    public Color getBackground() {
        return background;
    }

    public Border getBorder() {
        return border;
    }

    public Radius getRadius() {
        return radius;
    }

    public Align getAlign() {
        return align;
    }

    public LayoutDistance getPadding() {
        return padding;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    @JsonProperty("backgroundColor")
    public void setBackground(Color background) {
        this.background = background;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setRadius(Radius radius) {
        this.radius = radius;
    }

    public void setAlign(Align align) {
        this.align = align;
    }

    public void setPadding(LayoutDistance padding) {
        this.padding = padding;
    }
}

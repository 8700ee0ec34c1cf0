/*
 * Holds the horizontal and vertical alignment strings of a design layer; PixsoStyle carries it as
 * one of its fields.
 */
package com.huawei.snap.chat.ux.styles;

/**
 * 设计稿pixso对齐类
 */
public class Align {
    private String alignHorizontal;
    private String vertical;

    public String getAlignHorizontal() {
        return alignHorizontal;
    }

    public String getVertical() {
        return vertical;
    }

    public void setAlignHorizontal(String alignHorizontal) {
        this.alignHorizontal = alignHorizontal;
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

}

/*
 * Carries the main-axis alignment for a flex container and renders it as
 * justifyContent(FlexAlign.X) code or matching prompt text, writing nothing for the default START.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.enums.FlexAlign;

/**
 * 内容在主轴方向的对齐方式
 *
 */
public class JustifyContent extends StyleFactory {

    /**
     * 主轴对齐方式
     */
    private FlexAlign align = FlexAlign.START;

    @Override
    public boolean isAvailable() {
        // START为默认值，不需要出码
        return this.align != FlexAlign.START;
    }

    @Override
    protected String getPrompt() {
        // The prompt fragment starts with 的 and ends with a comma, so it reads only when joined
        // after other text.
        return "的justifyContent属性是FlexAlign." + this.align.getName() + ",";
    }

    @Override
    protected String getCode() {
        return "justifyContent(FlexAlign." + this.align.getName() + ")";
    }

    public FlexAlign getAlign() {
        return this.align;
    }

    public void setAlign(FlexAlign align) {
        this.align = align;
    }

}

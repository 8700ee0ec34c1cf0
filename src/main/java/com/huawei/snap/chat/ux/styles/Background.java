/*
 * Renders a component background as prompt text and as code, preferring the color over the image
 * source when both are set. The name backgroundColor prefixes the color code.
 */
package com.huawei.snap.chat.ux.styles;

import org.apache.commons.lang3.StringUtils;

/**
 * 组件的背景样式类
 */
public class Background extends StyleFactory {
    private String src;
    private Color color;

    public Background() {
        setName("backgroundColor");
    }

    @Override
    protected String getPrompt() {
        if (color != null) {
            return "背景色是" + color.toPrompt();
        }
        return "背景图是" + src;
    }

    @Override
    protected String getCode() {
        if (color != null) {
            return getName() + color.toCode();
        }
        // With no color, an empty source yields no code, while a non-empty source becomes a
        // backgroundImage call that wraps it in $r.
        if (StringUtils.isNotEmpty(src)) {
            return "backgroundImage($r('" + src + "'))";
        }
        return "";
    }

    @Override
    public boolean isAvailable() {
        return src != null || (color != null && color.isAvailable());
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getSrc() {
        return src;
    }

    public Color getColor() {
        return color;
    }
}

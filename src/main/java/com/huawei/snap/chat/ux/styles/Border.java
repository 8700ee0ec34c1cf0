/*
 * Describes a layer border with a style, a width and a color, read from the JSON keys style, width
 * and color. It renders the border as prompt text and as a border({...}) code call. isAvailable
 * needs a positive width and a usable color. SOLID is the default style and is left out of both
 * outputs.
 */
package com.huawei.snap.chat.ux.styles;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.ux.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 设计稿pixso边框类
 */
public class Border extends StyleFactory {
    @JsonProperty("style")
    private BorderStyle pixsoStyle = BorderStyle.SOLID;
    @JsonProperty("width")
    private double pixsoWidth;
    private Color color;

    public Border() {
        setName("border");
    }

    @Override
    public boolean isAvailable() {
        return pixsoWidth > 0 && color != null && color.isAvailable();
    }

    @Override
    protected String getPrompt() {
        StringBuilder stringBuilder = new StringBuilder();
        if (BorderStyle.SOLID != pixsoStyle) {
            stringBuilder.append("边框样式是").append(pixsoStyle.value);
        }
        if (color != null) {
            String colorStr = color.toPrompt();
            if (StringUtils.isNotEmpty(colorStr)) {
                stringBuilder.append("边框").append(colorStr);
                // The width is written only together with a non-empty color string. It is
                // multiplied by ten, passed through CommonUtil.rounding and divided by 10.0.
                stringBuilder.append("边框宽度是")
                    .append(CommonUtil.rounding(pixsoWidth * 10) / 10.0);
            }
        }
        return stringBuilder.toString();
    }

    @Override
    protected String getCode() {
        StringBuilder stringBuilder = new StringBuilder(getName());
        stringBuilder.append("({");
        List<String> list = new ArrayList<>();
        // The width entry is added unless it is NaN, so a zero width still appears.
        if (!Double.isNaN(pixsoWidth)) {
            list.add("width:" + CommonUtil.rounding(pixsoWidth * 10) / 10.0);
        }
        if (pixsoStyle != BorderStyle.SOLID) {
            list.add("style:BorderStyle." + pixsoStyle.value);
        }
        if (color != null) {
            String colorStr = color.getColor2Hex();
            if (StringUtils.isNotEmpty(colorStr)) {
                list.add("color:'" + colorStr + "'");
            }
        }
        // With no entries the result is an empty string rather than border({}).
        if (list.isEmpty()) {
            return "";
        }
        // Entries are comma-joined, for example style:BorderStyle.Dashed followed by color:'#...'
        // inside the braces.
        return stringBuilder.append(StringUtils.join(list, ",")).append("})").toString();
    }

    public BorderStyle getPixsoStyle() {
        return pixsoStyle;
    }

    public double getPixsoWidth() {
        return pixsoWidth;
    }

    public Color getColor() {
        return color;
    }

    @JsonProperty("style")
    public void setPixsoStyle(BorderStyle pixsoStyle) {
        this.pixsoStyle = pixsoStyle;
    }

    @JsonProperty("width")
    public void setPixsoWidth(double pixsoWidth) {
        this.pixsoWidth = pixsoWidth;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * 边框的样式属性
     */
    public enum BorderStyle {
        DOTTED("Dotted"), DASHED("Dashed"), SOLID("Solid");

        /**
         * Capitalized name used in the generated BorderStyle reference and in the prompt text.
         */
        private final String value;

        BorderStyle(String value) {
            this.value = value;
        }
    }
}

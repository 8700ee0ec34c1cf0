/*
 * Describes a font's size, color, style, weight and family, and renders it as prompt phrases and
 * as ArkTS code, leaving out values equal to their defaults. getPromptOrCode builds the list of
 * parts used by both outputs. The prompt joins those parts with commas, while toCode wraps them in
 * name({...}) and appends a fontColor call. getFontStyle reduces the settings to a 0, 1 or 2 code.
 */
package com.huawei.snap.chat.ux.styles;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.ux.enums.CommonFontStyle;
import com.huawei.snap.chat.ux.util.ConstantsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 组件的字体样式类
 */
public class Font extends StyleFactory {
    /**
     * A size equal to this default is left out of both outputs.
     */
    private double size = ConstantsUtil.DEFAULT_TEXT_SIZE;
    private Color color;
    private CommonFontStyle style;
    private Weight weight = Weight.NORMAL;
    private String family;

    public Font() {
        super();
        setName("font");
    }

    public Font(String name) {
        super();
        setName(name);
    }

    @Override
    protected String getPrompt() {
        return StringUtils.join(getPromptOrCode(true), ",");
    }

    /**
     * With no non-default parts but a color set, the result starts directly with fontColor and has
     * no leading dot.
     */
    @Override
    public String toCode() {
        List<String> list = getPromptOrCode(false);
        boolean isEmpty = list.isEmpty();
        StringBuilder stringBuilder = new StringBuilder();
        if (!isEmpty) {
            stringBuilder.append(getName());
            stringBuilder.append("({");
            stringBuilder.append(StringUtils.join(list, ","));
            stringBuilder.append("})");
        }
        if (color != null) {
            stringBuilder.append(isEmpty ? "" : ".").append("fontColor").append(color.toCode());
        }
        return stringBuilder.toString();
    }

    /**
     * The color is listed only in prompts, because toCode appends it separately. Example: a
     * non-default size 20 and weight BOLD give the code parts " size: 20.0" and " weight:
     * FontWeight.Bold".
     */
    protected List<String> getPromptOrCode(boolean isPrompt) {
        List<String> list = new ArrayList<>();
        if (color != null && isPrompt) {
            list.add(getName() + "字体颜色是" + color.toPrompt());
        }
        if (size != ConstantsUtil.DEFAULT_TEXT_SIZE) {
            list.add(isPrompt ? getName() + "大小是" + size : " size: " + size);
        }
        if (weight != Weight.NORMAL) {
            list.add(isPrompt ? getName() + "粗细是" + weight.value : " weight: FontWeight."
                + weight.value);
        }
        // HarmonyHeiTi is treated as the default family and omitted.
        if (StringUtils.isNotEmpty(family) && !"HarmonyHeiTi".equals(family)) {
            list.add(isPrompt ? getName() + "字体是" + family : " family: '" + family + "'");
        }
        if (style == CommonFontStyle.ITALIC) {
            list.add(isPrompt ? getName() + "样式是斜体" : " style: CommonFontStyle." + CommonFontStyle.ITALIC);
        }
        return list;
    }

    /**
     * 获取字体样式：0为常规，1为粗体，2为斜体
     *
     * @return 字体样式
     */
    public int getFontStyle() {
        // Italic takes precedence over weight, so an italic bold font returns 2.
        if (style == CommonFontStyle.ITALIC) {
            return 2;
        }
        // Only BOLD and BOLDER count as bold; MEDIUM and the lighter weights return 0.
        if (Weight.BOLDER == weight || Weight.BOLD == weight) {
            return 1;
        } else {
            return 0;
        }
    }

    public double getSize() {
        return size;
    }

    public Color getColor() {
        return color;
    }

    public CommonFontStyle getStyle() {
        return style;
    }

    public Weight getWeight() {
        return weight;
    }

    public String getFamily() {
        return family;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setStyle(CommonFontStyle style) {
        this.style = style;
    }

    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    /**
     * 字体粗细的枚举
     */
    public enum Weight {
        @JsonProperty("Lighter") LIGHTER("Lighter"),
        /**
         * NORMAL is the fallback for unknown weight strings when Jackson's
         * read-unknown-enum-values-using-default-value feature is enabled.
         */
        @JsonProperty("Normal") @JsonEnumDefaultValue NORMAL("Normal"),
        @JsonProperty("Regular") REGULAR("Regular"),
        @JsonProperty("Medium") MEDIUM("Medium"),
        @JsonProperty("Bold") BOLD("Bold"),
        @JsonProperty("Bolder") BOLDER("Bolder");
        final String value;

        public String getValue() {
            return value;
        }

        Weight(String value) {
            this.value = value;
        }
    }
}

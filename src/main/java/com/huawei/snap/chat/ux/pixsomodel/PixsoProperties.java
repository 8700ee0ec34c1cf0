/*
 * Holds component properties read from design JSON. Jackson maps the keys 状态, 个数, 类型, 尺寸,
 * Selected, Icon, Text and Multi selection onto state, number, kind, controlSize, selected, icon,
 * isText and multiply, and the other fields use their own names. PixsoComponent copies each
 * non-null field onto the built component by reflection. It looks up a getter named get plus the
 * capitalized field name and passes the value under the field name. Renaming a field or its getter
 * therefore changes which values reach the component and under what name.
 */
package com.huawei.snap.chat.ux.pixsomodel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.ux.components.ArkTsToggle;
import com.huawei.snap.chat.ux.enums.SelectionStatus;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.Font;
import com.huawei.snap.chat.ux.styles.TitleOptions;

import java.util.List;

/**
 * pixso属性类，作为中间件
 */
public class PixsoProperties {
    @JsonProperty("状态")
    private String state;
    @JsonProperty("个数")
    private String number;
    @JsonProperty("类型")
    private String kind;
    @JsonProperty("尺寸")
    private String controlSize;
    /**
     * A toggle type enum, distinct from the String type field of PixsoComponent.
     */
    private ArkTsToggle.ArkToggleType type;
    @JsonProperty("Selected")
    private SelectionStatus selected;
    private Font font;
    private String placeholder;
    private Color placeholderColor;
    private Font placeholderFont;
    private TitleOptions title;
    private String preferType;
    private Color maskColor;
    /**
     * Nested layers kept as PixsoComponent objects; the reflective copy hands this list reference
     * to setStyleByNameValue.
     */
    private List<PixsoComponent> content;
    @JsonProperty("Icon")
    private Object icon;
    @JsonProperty("Text")
    private boolean isText;
    @JsonProperty("Multi selection")
    private String multiply;

    public String getState() {
        return state;
    }

    public String getNumber() {
        return number;
    }

    public String getKind() {
        return kind;
    }

    public String getControlSize() {
        return controlSize;
    }

    public ArkTsToggle.ArkToggleType getType() {
        return type;
    }

    public SelectionStatus getSelected() {
        return selected;
    }

    public Font getFont() {
        return font;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public Color getPlaceholderColor() {
        return placeholderColor;
    }

    public Font getPlaceholderFont() {
        return placeholderFont;
    }

    public TitleOptions getTitle() {
        return title;
    }

    public String getPreferType() {
        return preferType;
    }

    public Color getMaskColor() {
        return maskColor;
    }

    public List<PixsoComponent> getContent() {
        return content;
    }

    public Object getIcon() {
        return icon;
    }

    public boolean isText() {
        return isText;
    }

    public String getMultiply() {
        return multiply;
    }

    /**
     * The setters repeat the key annotations so that reading and writing use the same JSON names
     * as the fields.
     */
    @JsonProperty("状态")
    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty("个数")
    public void setNumber(String number) {
        this.number = number;
    }

    @JsonProperty("类型")
    public void setKind(String kind) {
        this.kind = kind;
    }

    @JsonProperty("尺寸")
    public void setControlSize(String controlSize) {
        this.controlSize = controlSize;
    }

    public void setType(ArkTsToggle.ArkToggleType type) {
        this.type = type;
    }

    @JsonProperty("Selected")
    public void setSelected(SelectionStatus selected) {
        this.selected = selected;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setPlaceholderColor(Color placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    public void setPlaceholderFont(Font placeholderFont) {
        this.placeholderFont = placeholderFont;
    }

    public void setTitle(TitleOptions title) {
        this.title = title;
    }

    public void setPreferType(String preferType) {
        this.preferType = preferType;
    }

    public void setMaskColor(Color maskColor) {
        this.maskColor = maskColor;
    }

    public void setContent(List<PixsoComponent> content) {
        this.content = content;
    }

    @JsonProperty("Icon")
    public void setIcon(Object icon) {
        this.icon = icon;
    }

    /**
     * Named setText rather than setIsText; the annotation binds it to the Text key.
     */
    @JsonProperty("Text")
    public void setText(boolean text) {
        isText = text;
    }

    @JsonProperty("Multi selection")
    public void setMultiply(String multiply) {
        this.multiply = multiply;
    }
}

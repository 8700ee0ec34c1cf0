/*
 * Generates a Toggle component whose constructor parameters carry the toggle type and on/off
 * state, and whose prompt text repeats both. The inner SwitchStyle reads the enclosing toggle's
 * type. It adds an unselected-color style only for the switch type and only when a color is set.
 * Otherwise it returns empty strings, which the base class skips. The initial value is removed
 * from the style list, so neither the code nor the prompt includes it.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.enums.SelectionStatus;
import com.huawei.snap.chat.ux.styles.Background;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.StyleFactory;

import java.util.List;

/**
 * 开关
 */
public class ArkTsToggle extends ComponentFactory {
    /**
     * 开关类型
     */
    private ArkToggleType type = ArkToggleType.SWITCH;
    /**
     * 各类型选中状态
     */
    private SelectionStatus selected = SelectionStatus.OFF;
    /** 获取switch样式
     */
    private SwitchStyle switchStyle = new SwitchStyle();

    {
        this.setName("Toggle");
        // The inherited background is renamed so it stands for the selected color; replacing it
        // later through setStyleByNameValue with a whole Background object does not carry this
        // name over.
        Background background = getBackground();
        if (background != null) {
            background.setName("selectedColor");
        }
    }

    @Override
    public String toPrompt() {
        return new StringBuilder(super.toPrompt())
                .append(",").append(getName()).append("组件的样式为ToggleType.").append(type.value)
                .append(",").append(getName()).append("组件的状态是").append(selected.isOn() ? "开启" : "关闭")
                .toString();
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> styleFactories = super.getStyleFactories();
        styleFactories.add(switchStyle);
        styleFactories.remove(getInitialValue());
        return styleFactories;
    }

    @Override
    public String getParams() {
        // With the defaults this yields { type:ToggleType.Switch,isOn:false}.
        return new StringBuilder("{ type:ToggleType.")
                .append(type.value)
                .append(",isOn:")
                .append(selected.isOn())
                .append("}")
                .toString();
    }

    /**
     * 开关选择方式
     */
    public enum ArkToggleType {
        /**
         * 复选框
         */
        CHECK_BOX("Checkbox"),
        /**
         * 按钮
         */
        BUTTON("Button"),
        /**
         * 开关类型
         */
        SWITCH("Switch");

        /**
         * The text written after ToggleType. in both code and prompt.
         */
        private String value;

        ArkToggleType(String item) {
            this.value = item;
        }
    }

    /** 获取switch样式属性
     */
    class SwitchStyle extends StyleFactory {
        /** 设置未选中颜色
         */
        private Color unselectedColor;

        public SwitchStyle() {
            this.setName("switchStyle");
        }

        @Override
        protected String getPrompt() {
            return ((ArkTsToggle.this.type == ArkToggleType.SWITCH) && (unselectedColor != null)) ?
                    "关闭状态的背景颜色" + unselectedColor.getColor2Hex() : "";
        }

        @Override
        public String toCode() {
            // With a switch type and a color set, this produces switchStyle({ unselectedColor:
            // '...'}) filled with the color's hex string; a checkbox or button toggle with a color
            // still yields nothing.
            return (ArkTsToggle.this.type == ArkToggleType.SWITCH) && (unselectedColor != null) ?
                    getName() + "({ unselectedColor: '" + unselectedColor.getColor2Hex() + "'})" : "";
        }

        public Color getUnselectedColor() {
            return unselectedColor;
        }

        public void setUnselectedColor(Color unselectedColor) {
            this.unselectedColor = unselectedColor;
        }
    }

    public ArkToggleType getType() {
        return type;
    }

    public SelectionStatus getSelected() {
        return selected;
    }

    public SwitchStyle getSwitchStyle() {
        return switchStyle;
    }

    public void setType(ArkToggleType type) {
        this.type = type;
    }

    public void setSelected(SelectionStatus selected) {
        this.selected = selected;
    }

    public void setSwitchStyle(SwitchStyle switchStyle) {
        this.switchStyle = switchStyle;
    }
}

/*
 * Models a button component that can be turned into natural-language prompt text or into ArkTS
 * code. Button type, style, size and label font are kept in fields. One shared builder turns them
 * into parallel lists of option entries. toPrompt appends that list as descriptive text, and
 * getParams wraps it in an options object after the initial value. The label font joins the
 * inherited style output through getStyleFactories.
 */
package com.huawei.snap.chat.ux.components;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.Font;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ArkTsButton extends ComponentFactory {
    private LabelStyle labelStyle;
    /**
     * With these defaults, getParamCodeOrPrompt emits type, buttonStyle and controlSize entries
     * unless a setter later passes null.
     */
    private ButtonType type = ButtonType.NORMAL;
    private ControlSize controlSize = ControlSize.NORMAL;
    private ButtonStyle buttonStyle = ButtonStyle.NORMAL;

    public ArkTsButton() {
        this.setName("Button");
        this.labelStyle = new LabelStyle();
        this.getFrame().setPositionType(PositionType.SIZE.getValue());
    }

    /**
     * set kind
     *
     * @param kind kind
     */
    public void setKind(String kind) {
        // An empty or unrecognised kind falls back to NORMAL through lookup instead of failing.
        this.setButtonStyle(ButtonStyle.lookup(kind));
    }

    /**
     * set control size
     *
     * @param value value
     */
    public void setControlSize(String value) {
        if (value == null) {
            return;
        }
        // Only "Small", in any letter case, selects SMALL; any other non-null value, such as
        // "Large", resets to NORMAL, while null keeps the current size.
        controlSize = "Small".equalsIgnoreCase(value) ? ControlSize.SMALL : ControlSize.NORMAL;
    }

    /**
     * set font
     *
     * @param font font
     */
    public void setFont(Font font) {
        if (font == null) {
            return;
        }
        // A fresh style replaces the old one, so a maxLines set on the previous labelStyle is not
        // carried over.
        LabelStyle style = new LabelStyle();
        style.setColor(font.getColor());
        style.setSize(font.getSize());
        style.setFamily(font.getFamily());
        style.setStyle(font.getStyle());
        style.setWeight(font.getWeight());
        this.labelStyle = style;
    }

    @Override
    public String toPrompt() {
        return new StringBuilder(
            super.toPrompt()).append(",").append(StringUtils.join(getParamCodeOrPrompt(true), ",")).toString();
    }

    @Override
    public String getParams() {
        // With the defaults, the braces hold stateEffect: true,type:
        // ButtonType.Normal,buttonStyle: ButtonStyleMode.NORMAL,controlSize: ControlSize.NORMAL.
        return new StringBuilder(getInitialValue().toCode())
            .append(",{")
            .append(StringUtils.join(getParamCodeOrPrompt(false), ","))
            .append("}")
            .toString();
    }

    /**
     * Builds one entry per option in a fixed order, as Chinese descriptive text when isPrompt is
     * true and as ArkTS property syntax otherwise, so prompt and code list the same options; the
     * press-state entry always comes first and null options are skipped.
     */
    private List<String> getParamCodeOrPrompt(boolean isPrompt) {
        List<String> list = new ArrayList<>();
        list.add(isPrompt ? "Button组件开启按压态显示效果" : "stateEffect: true");
        if (type != null) {
            list.add(isPrompt ? "显示样式为ButtonType." + type.value : "type: ButtonType." + type.value);
        }
        if (buttonStyle != null) {
            list.add(
                isPrompt ? "样式和重要程度为ButtonStyleMode." + buttonStyle.value : "buttonStyle: ButtonStyleMode."
                    + buttonStyle.value);
        }
        if (controlSize != null) {
            list.add(isPrompt ? "按钮的尺寸为ControlSize." + controlSize.value : "controlSize: ControlSize."
                + controlSize.value);
        }
        return list;
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> factories = super.getStyleFactories();
        // Appends the label style after the inherited styles so its output follows theirs.
        if (labelStyle != null) {
            factories.add(labelStyle);
        }
        return factories;
    }

    public LabelStyle getLabelStyle() {
        return labelStyle;
    }

    public ButtonType getType() {
        return type;
    }

    public ControlSize getControlSize() {
        return controlSize;
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    public void setLabelStyle(LabelStyle labelStyle) {
        this.labelStyle = labelStyle;
    }

    public void setType(ButtonType type) {
        this.type = type;
    }

    public void setButtonStyle(ButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    /**
     * label style
     */
    class LabelStyle extends Font {
        /**
         * Null leaves out the maxLines entry in both code and prompt.
         */
        private Double maxLines;

        public LabelStyle() {
            this.setName("labelStyle");
        }

        @Override
        public String toCode() {
            // Wraps maxLines and the font settings in one labelStyle call, e.g. maxLines 2.0 with
            // a font size gives labelStyle({maxLines: 2.0,font :{...}}); the string is empty when
            // nothing is set.
            List<String> list = new ArrayList<>();
            if (maxLines != null) {
                list.add("maxLines: " + maxLines);
            }
            List<String> fontlist = getPromptOrCode(false);
            if (!fontlist.isEmpty()) {
                list.add("font :{" + StringUtils.join(fontlist, ",") + "}");
            }
            StringBuilder stringBuilder = new StringBuilder();
            boolean isEmpty = list.isEmpty();
            if (!isEmpty) {
                stringBuilder.append("labelStyle({").append(StringUtils.join(list, ",")).append("})");
            }
            if (super.getColor() != null) {
                // The colour becomes a chained fontColor call, and the leading dot is dropped when
                // no labelStyle call precedes it.
                stringBuilder.append(isEmpty ? "" : ".").append("fontColor").append(super.getColor().toCode());
            }
            return stringBuilder.toString();
        }

        @Override
        protected String getPrompt() {
            // Renames the style before building text so each fragment carries the label wording;
            // the rename persists, so later getName calls no longer return labelStyle.
            super.setName("label文本");
            this.setName("label文本");
            List<String> list = getPromptOrCode(true);
            if (maxLines != null) {
                list.add(getName() + "最大行数是" + maxLines);
            }
            return StringUtils.join(list, ",");
        }

        public Double getMaxLines() {
            return maxLines;
        }

        /**
         * set max lines
         *
         * @param maxLines maxLines
         */
        public void setMaxLines(Double maxLines) {
            this.maxLines = maxLines;
        }
    }

    /**
     * control size
     */
    public enum ControlSize {
        /**
         * The value equals the constant name and is emitted as ControlSize.SMALL or
         * ControlSize.NORMAL.
         */
        SMALL("SMALL"), NORMAL("NORMAL");
        private String value;

        ControlSize(String value) {
            this.value = value;
        }
    }

    /**
     * button style
     */
    public enum ButtonStyle {
        /**
         * The JsonProperty names let Jackson read Emphasized, Normal and Text into these
         * constants.
         */
        @JsonProperty("Emphasized") EMPHASIZED("EMPHASIZED"), @JsonProperty("Normal") NORMAL(
            "NORMAL"), @JsonProperty("Text") TEXTUAL("TEXTUAL");
        private String value;
        /**
         * Keyed by constant name, so lookup matches the upper-cased input against EMPHASIZED,
         * NORMAL or TEXTUAL; the JSON name Text is also accepted for TEXTUAL.
         */
        private static final Map<String, ButtonStyle> buttonStyleMap = Arrays.stream(values())
            .collect(Collectors.toMap(String::valueOf, val -> val));

        ButtonStyle(String value) {
            this.value = value;
        }

        /**
         * lookup
         *
         * @param string string
         * @return ButtonStyle
         */
        public static ButtonStyle lookup(String string) {
            // Null and empty input both give NORMAL.
            if (StringUtils.isEmpty(string)) {
                return NORMAL;
            }
            // toRootUpperCase uses the root locale, so matching does not depend on the default
            // locale; e.g. "emphasized" gives EMPHASIZED and "Primary" gives NORMAL.
            return buttonStyleMap.getOrDefault(StringUtils.toRootUpperCase(string),
                "Text".equalsIgnoreCase(string) ? TEXTUAL : NORMAL);
        }
    }

    /**
     * button type
     */
    public enum ButtonType {
        /**
         * The mixed-case value is what follows ButtonType. in both prompt and code.
         */
        CAPSULE("Capsule"), CIRCLE("Circle"), NORMAL("Normal");
        private String value;

        ButtonType(String value) {
            this.value = value;
        }
    }
}

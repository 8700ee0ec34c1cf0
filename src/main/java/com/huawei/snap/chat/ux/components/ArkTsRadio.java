/*
 * Radio component whose output carries a value from its name and id, a group from its parent's id
 * and a fixed indicator type. It adds a .checked() state and, when an indicator image is set, a
 * @Builder variable for it.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.enums.SelectionStatus;
import com.huawei.snap.chat.ux.styles.Color;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArkTsRadio extends ComponentFactory {
    private String group;

    /**
     * Static and fixed, so every radio shares it. String concatenation prints the enum constant
     * name, e.g. RadioIndicatorType.TICK.
     */
    private static final RadioIndicatorType indicatorType = RadioIndicatorType.TICK;

    private Color checkedBackgroundColor;

    private String indicatorBuilder;

    private String indicatorImage;

    private boolean isChecked;


    public ArkTsRadio() {
        super();
        setName("Radio");
    }

    @Override
    public String getParams() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        // Example: name Radio with id 5 gives value 'Radio5'. A null id gives an empty value.
        stringBuilder.append(getId() == null ? "value:''" : "value: '" + getName() + getId() + "'").append(",");
        stringBuilder.append(group == null ? "group:''" : "group: '" + group + "'").append(",");
        stringBuilder.append("indicatorType: RadioIndicatorType." + indicatorType).append(",");
        if (indicatorType == RadioIndicatorType.CUSTOM) {
            stringBuilder.append("indicatorBuilder:()=>{this.indicatorBuilder()}");
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    @Override
    public void setGroupInclude(boolean isGroupInclude) {
        super.setGroupInclude(isGroupInclude);
        group = getName() + "Group" + "_" + getParent().getId();
    }

    @Override
    public String toPrompt() {
        StringBuilder stringBuilder = new StringBuilder(super.toPrompt());

        stringBuilder.append("当前单选框的值为").append(getName()).append(getId()).append(",")
                .append(group == null ? "" : "当前单选框的所属群组名为" + group);
        return stringBuilder.toString();
    }

    public void setSelected(SelectionStatus isSelected) {
        // A null status leaves the current checked state as it is.
        if (isSelected != null) {
            this.isChecked = isSelected.isOn();
        }
    }

    @Override
    public Map<String, String> toVariablesCode() {
        Map<String, String> variablesCode = new HashMap<>();
        if (indicatorImage == null) {
            return variablesCode;
        }
        StringBuffer indicatorCode = new StringBuffer("@Builder");
        indicatorCode.append("indicatorBuilder() {")
                .append("Image($r(")
                .append(indicatorImage)
                .append("))")
                .append("}");
        variablesCode.put("indicatorBuilder", indicatorCode.toString());
        return variablesCode;
    }

    @Override
    public String toCode() {
        StringBuilder placeholderCode = new StringBuilder(super.toCode());
        // Checked state is appended as a literal true or false.
        placeholderCode.append(".checked(").append(isChecked).append(")");
        return placeholderCode.toString();
    }

    public enum RadioIndicatorType {
        TICK("Tick"),
        DOT("Dot"),
        CUSTOM("Custom");

        private String value;

        RadioIndicatorType(String value) {
            this.value = value;
        }
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> factories = super.getStyleFactories();
        if (checkedBackgroundColor != null) {
            factories.add(checkedBackgroundColor);
            checkedBackgroundColor.setName("开启状态底板颜色");
        }
        factories.remove(getInitialValue());
        return factories;
    }
}

/*
 * Renders a Search component on top of the text component. The inherited initial value and the
 * placeholder become a key-value parameter object. An optional placeholder font is added to the
 * style chain, and the initial value is dropped from it. setPlaceholder fills the placeholderValue
 * that getParams reads, so it has to run before code is generated for the placeholder to appear.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.enums.InitialType;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.Font;
import com.huawei.snap.chat.ux.styles.InitialValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索框
 */
public class ArkTsSearch extends ArkTsText {
    private Font placeholderFont;
    private String placeholder;
    /**
     * Filled by setPlaceholder and read by getParams; setPlaceholderValue can replace it without
     * touching placeholder.
     */
    private InitialValue placeholderValue = new InitialValue();

    {
        // Runs after ArkTsText's initializer, so the name Text set there is replaced by Search.
        setName("Search");
        getFrame().setPositionType(PositionType.SIZE.getValue());
    }

    public void setPlaceholderFont(Font placeholderFont) {
        this.placeholderFont = placeholderFont;
        // The passed Font object itself is renamed, and a null argument throws
        // NullPointerException here.
        this.placeholderFont.setName("textFont");
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        placeholderValue.setValue(placeholder);
        placeholderValue.setType(InitialType.JSON_VALUE);
        placeholderValue.setName("占位符");
    }

    @Override
    public String getParams() {
        Map<String, String> map = new HashMap<>();
        if (getInitialValue().isAvailable()) {
            map.put("value", "'" + getInitialValue().getValue() + "'");
        }
        if (placeholderValue.isAvailable()) {
            map.put("placeholder", "'" + placeholderValue.getValue() + "'");
        }
        if (map.isEmpty()) {
            return "";
        }
        // HashMap.toString gives a form such as {placeholder='Find'}, and replacing each equals
        // sign yields {placeholder:'Find'}; entry order follows the map, not insertion.
        return map.toString().replaceAll("=", ":");
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> factories = super.getStyleFactories();
        if (placeholderFont != null) {
            factories.add(placeholderFont);
        }
        // Removing the initial value also keeps it out of toPrompt, since the base toCode only
        // drops it from code.
        factories.remove(getInitialValue());
        return factories;
    }

    public void setPlaceholderValue(InitialValue placeholderValue) {
        this.placeholderValue = placeholderValue;
    }

    public Font getPlaceholderFont() {
        return placeholderFont;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public InitialValue getPlaceholderValue() {
        return placeholderValue;
    }
}

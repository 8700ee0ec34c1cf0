/*
 * Describes where a component's value comes from: a literal value, a field of the function's
 * parameter, or a field of the item being iterated. It renders that source as prompt text or as a
 * code expression. isAvailable gates both renderings through the base class, so output appears
 * only when the type is known and the field that type needs is non-empty.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.enums.InitialType;

import org.apache.commons.lang3.StringUtils;

/**
 * 语义化及遍历等的来源
 *
 */
public class InitialValue extends StyleFactory {

    /**
     * 初始值来源
     */
    private InitialType type = InitialType.UNKNOWN;

    /**
     * type为JSON_VALUE的时候需要
     */
    private String value = "";

    /**
     * type为非JSON_VALUE的时候需要
     */
    private String property = "";

    public InitialValue() {
        // The name 值 is the subject that every prompt sentence starts with.
        super.setName("值");
    }

    @Override
    public boolean isAvailable() {
        if (type == InitialType.UNKNOWN) {
            return false;
        }

        if (this.type == InitialType.JSON_VALUE) {
            return StringUtils.isNotEmpty(value);
        }

        // 函数入参或遍历对象需要字段名
        return StringUtils.isNotEmpty(property);
    }

    @Override
    protected String getPrompt() {
        String val = "";
        if (StringUtils.isNotEmpty(property)) {
            val = "的" + property + "字段";
        }

        if (this.type == InitialType.JSON_VALUE) {
            // 非资源引用时加上单引号
            String text = this.value;
            // Values containing $r are left unquoted and all others are wrapped in single quotes,
            // so the value hello yields 值是'hello'.
            if (!text.contains("$r")) {
                text = "'" + this.value + "'";
            }
            return getName() + "是" + text;
        }

        if (this.type == InitialType.FUNCTION_PARAM) {
            // 来自函数入参
            return getName() + "是函数入参" + val;
        }

        // 表示是同级遍历
        return getName() + "是遍历对象" + val;
    }

    @Override
    protected String getCode() {
        if (this.type == InitialType.JSON_VALUE) {
            if (value.contains("$r")) {
                return this.value;
            }
            return "'" + this.value + "'";
        }

        if (this.type == InitialType.FUNCTION_PARAM) {
            // 来自函数入参
            return "param." + this.property;
        }
        // Any type other than JSON_VALUE and FUNCTION_PARAM reads from the loop item: property
        // name gives item.name, while FUNCTION_PARAM gives param.name.
        return "item." + this.property;
    }

    public void setType(InitialType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public InitialType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getProperty() {
        return property;
    }
}

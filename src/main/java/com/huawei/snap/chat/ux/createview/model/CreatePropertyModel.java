/*
 * Describes one property of a generated view model and renders it as text in three forms: a
 * Chinese description line for a prompt (getPrompt), a name:type declaration (getCode), and an
 * @State declaration wrapped in a CreatePromptResult (getCreatePrompt). The three-argument
 * constructor, setPropertyType and setPropertySubType call checkPropertyType, which makes OBJECT
 * and ARRAY properties with a non-empty subtype required and gives them a default initial value.
 * The two-argument constructor skips that step. getCreatePrompt also looks the subtype up in a
 * shared parsing-value map and prefers a hit over the stored initial value.
 */
package com.huawei.snap.chat.ux.createview.model;

import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.huawei.snap.chat.ux.enums.PropertyType;
import com.huawei.snap.chat.ux.parsing.parsingpixso.PixsoParsing;

import org.apache.commons.lang3.StringUtils;

/**
 * Property Model
 * 属性模型
 *
 */
public class CreatePropertyModel {
    /**
     * 属性名
     */
    private String propertyName;

    /**
     * 属性类型
     */
    private PropertyType propertyType;

    /**
     * 属性二级类型
     */
    private String propertySubType;

    /**
     * 初始值
     */
    private String propertyInitialValue;

    /**
     * 是否属性必填
     */
    private boolean isForce;

    /**
     * Sets only name and type, so no required flag or initial value is derived here.
     */
    public CreatePropertyModel(String propertyName, PropertyType propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public CreatePropertyModel(String propertyName, PropertyType propertyType, String propertySubType) {
        this(propertyName, propertyType);
        this.propertySubType = propertySubType;
        checkPropertyType();
    }

    /**
     * OBJECT properties show their subtype as the type; all other types show the enum's name. The
     * required flag picks 必选 or 可选.
     */
    public String getPrompt() {
        String res = String.format("字段名称：%s,%s,字段类型:%s", propertyName,
            isForce ? "必选" : "可选",
            propertyType == PropertyType.OBJECT ? propertySubType : propertyType.getName());
        // The 无需创建 note is added only when there is both an initial value and a subtype. After
        // checkPropertyType this holds for OBJECT and ARRAY.
        if (!StringUtils.isEmpty(propertyInitialValue)) {
            res += ",初始值:" + propertyInitialValue;
            if (StringUtils.isNotEmpty(propertySubType)) {
                res += "," + propertySubType + "无需创建";
            }
        }
        // ARRAY and MAP also describe their element or value type. For MAP, keys are always given
        // as string.
        if (!StringUtils.isEmpty(propertySubType)) {
            if (propertyType == PropertyType.ARRAY) {
                res += (String.format(",子元素是%s类型", propertySubType));
            }
            if (propertyType == PropertyType.MAP) {
                res += (String.format(",string-%s的键值对", propertySubType));
            }
        }
        return res;
    }

    /**
     * 获取属性声明代码
     *
     * @return 形如 name:type 的代码
     */
    public String getCode() {
        // ARRAY appends [] to the subtype and OBJECT uses the subtype alone. Other types use the
        // enum's toString rather than getName, which the prompt methods use.
        if (propertyType == PropertyType.ARRAY) {
            return propertyName + ":" + propertySubType + "[]";
        }
        if (propertyType == PropertyType.OBJECT) {
            return propertyName + ":" + propertySubType;
        }
        return propertyName + ":" + propertyType.toString();
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyType = propertyType;
        checkPropertyType();
    }

    public void setPropertySubType(String propertySubType) {
        this.propertySubType = propertySubType;
        checkPropertyType();
    }

    /**
     * Only assigns, never resets, so switching the type away from OBJECT or ARRAY keeps the
     * earlier flag and initial value. Example: OBJECT with subtype User yields required and the
     * initial value "new User()".
     */
    private void checkPropertyType() {
        if (propertyType == PropertyType.OBJECT && !StringUtils.isEmpty(propertySubType)) {
            isForce = true;
            propertyInitialValue = String.format("new %s()", propertySubType);
        } else if (propertyType == PropertyType.ARRAY && !StringUtils.isEmpty(propertySubType)) {
            isForce = true;
            propertyInitialValue = "[]";
        }
    }

    /**
     * 生成 @State 属性声明的创建提示
     *
     * @return 创建提示结果
     */
    public CreatePromptResult getCreatePrompt() {
        String type = propertyType.getName();
        String title = "";
        if (!StringUtils.isEmpty(propertySubType)) {
            if (propertyType == PropertyType.ARRAY) {
                type = propertySubType + "[]";
            }
            if (propertyType == PropertyType.MAP) {
                type = String.format("Map<string, %s>", propertySubType);
            }
            // Reads the shared map on the create-view service, keyed by subtype. A hit becomes the
            // initializer text and wins over propertyInitialValue.
            Object parsingVal = PixsoParsing.CREATE_VIEW_SERVICE.createModelService.parsingValue.get(propertySubType);

            if (parsingVal != null) {
                title = parsingVal.toString();
                // Removes the quotes around a resource reference. For example, "$r('a')" wrapped
                // in double quotes becomes $r('a').
                title = title.replaceAll("\"\\$r", "\\$r");
                title = title.replaceAll("\'\\)\"", "\')");
            }
        }

        // Example: ARRAY items with subtype Item and no map hit gives "@State items: Item[] =
        // [];".
        String prompt = String.format("@State %s: %s", propertyName, type);
        if (StringUtils.isNotEmpty(title)) {
            prompt += " = " + title;
        } else {
            if (StringUtils.isNotEmpty(propertyInitialValue)) {
                prompt += " = " + propertyInitialValue;
            }
        }

        prompt += ";";
        CreatePromptResult result = new CreatePromptResult();
        result.setPromptText(prompt);
        // Both insert and obtain keys are the property name.
        result.setInsertKey(propertyName);
        result.setObtainKey(propertyName);
        result.setPromptType(CreatePromptType.CODE);
        return result;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setPropertyInitialValue(String propertyInitialValue) {
        this.propertyInitialValue = propertyInitialValue;
    }

    public void setForce(boolean force) {
        isForce = force;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public String getPropertySubType() {
        return propertySubType;
    }

    public String getPropertyInitialValue() {
        return propertyInitialValue;
    }

    public boolean isForce() {
        return isForce;
    }
}

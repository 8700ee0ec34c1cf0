/*
 * Extends the base component with an availability flag, a sub-function name, a builder-function
 * name and a list of nested component factories, which subclasses fill in through the setters. Its
 * toPrompt reuses the base prompt and appends one clause naming the sub-function called inside the
 * component.
 */
package com.huawei.snap.chat.ux.components;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomComponent extends ComponentFactory {
    /**
     * 组件是否可用
     */
    private boolean isAvailable = false;

    /**
     * 自定义子方法名称
     */
    private String subFunctionName;

    /**
     * {@link @Builder} 装饰的函数名称
     */
    private String customBuilderName;

    /**
     * 自定义实例列表
     */
    private List<ComponentFactory> customList = new ArrayList<>();

    @Override
    public String toPrompt() {
        StringBuilder pro = new StringBuilder(super.toPrompt());

        // The clause is added only when the name is non-null and non-empty. Otherwise the base
        // prompt is returned unchanged.
        if (StringUtils.isNotEmpty(subFunctionName)) {
            pro.append(",").append(getName()).append("组件内调用")
                    .append(subFunctionName).append("函数");
        }

        return pro.toString();
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    public String getSubFunctionName() {
        return subFunctionName;
    }

    public String getCustomBuilderName() {
        return customBuilderName;
    }

    public List<ComponentFactory> getCustomList() {
        return customList;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setSubFunctionName(String subFunctionName) {
        this.subFunctionName = subFunctionName;
    }

    public void setCustomBuilderName(String customBuilderName) {
        this.customBuilderName = customBuilderName;
    }

    public void setCustomList(List<ComponentFactory> customList) {
        this.customList = customList;
    }
}

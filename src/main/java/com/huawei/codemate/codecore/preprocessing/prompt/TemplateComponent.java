/*
 * Lombok @Data generates accessors, equals, hashCode and toString here. CodeGenPromptTemplate
 * matches components by comp_name and joins their content.
 */
package com.huawei.codemate.codecore.preprocessing.prompt;

import lombok.Data;

@Data
public class TemplateComponent {
    /**
     * 组件名称
     */
    public String comp_name;

    /**
     * 组件内容
     */
    public String content;

    /**
     * 运行时需要动态填充的槽位
     */
    public String placeholder;

    /**
     * 默认内容
     */
    public String default_content;
}

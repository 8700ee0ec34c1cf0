/*
 * Holds one test-method parameter as a type and a name. Both are set by the constructor and only
 * read after that.
 */
package com.huawei.utcore.java.codegen.template.bean;

/**
 * 测试方法参数: 类型与名称
 */
public class MethodParameter {
    private String type;

    private String name;

    public MethodParameter(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}

/*
 * Holds the shared name and ordered comment lines of a test class or method. getComments returns
 * the live list, so callers add lines to it directly.
 */
package com.huawei.utcore.java.codegen.template.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试元素(测试类、测试方法)的公共数据: 名称与注释行
 */
public class TestElement {
    /**
     * 名称
     */
    protected String name;

    /**
     * 注释行, 按顺序输出在元素之前
     */
    protected List<String> comments = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getComments() {
        return comments;
    }
}

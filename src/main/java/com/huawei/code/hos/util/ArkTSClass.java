/*
 * Holds one class found in the ArkTS syntax tree, with its member list and name, as a plain
 * mutable value. The constructor sets only the tree node. The member list and name stay null until
 * their setters run, which getArkTSClass does right after construction.
 */
package com.huawei.code.hos.util;

import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.query.JavaScriptClass;

import java.util.List;

public class ArkTSClass {
    private JavaScriptClass javaScriptClass;
    private List<JavaScriptClassElement> classElementList;
    private String name;

    public ArkTSClass(JavaScriptClass javaScriptClass) {
        this.javaScriptClass = javaScriptClass;
    }

    public JavaScriptClass getJavaScriptClass() {
        return javaScriptClass;
    }

    public void setJavaScriptClass(JavaScriptClass javaScriptClass) {
        this.javaScriptClass = javaScriptClass;
    }

    public void setClassElementList(List<JavaScriptClassElement> classElementList) {
        this.classElementList = classElementList;
    }

    public List<JavaScriptClassElement> getClassElementList() {
        return this.classElementList;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Holds a parsed JavaScriptClass together with a list of its class elements and a name. The
 * constructor sets only the class, so the element list and the name stay null until their setters
 * are called.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.query.JavaScriptClass;

import java.util.List;

/**
 * class ArkTsClass
 *
 */
public class ArkTsClass {
    private JavaScriptClass javaScriptClass;

    /**
     * The setter stores the caller's list itself, so later changes the caller makes to that list
     * show through the getter.
     */
    private List<JavaScriptClassElement> classElementList;

    /**
     * Not derived from javaScriptClass here; it is whatever the last call to setName stored.
     */
    private String name;

    /**
     * constructor
     *
     * @param javaScriptClass js class
     */
    public ArkTsClass(JavaScriptClass javaScriptClass) {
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
        return classElementList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

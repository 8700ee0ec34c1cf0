/*
 * Base for the parsed elements, holding public, mutable slots for comments, annotations, modifier,
 * type, name, body lines, parameters and thrown exceptions. Each subclass fills only the slots
 * that fit it and leaves the rest null. Callers read these slots directly or through the
 * accessors.
 */
package com.huawei.aicoder.ut.ut.ast;

import java.util.List;

public abstract class JavaAbstractSymmetricTreeElement {

    /**
     * 注释(多行)
     */
    public List<String> comments;

    /**
     * 注解(多个)
     */
    public List<String> annotations;

    /**
     * 修饰符 private/public
     */
    public String modifier;

    /**
     * 类型
     */
    public String type;

    /**
     * 名称
     */
    public String name;

    /**
     * 代码体 可以为空 多行
     */
    public List<String> bodies;

    /**
     * 变量名称
     */
    public List<VariableElement> variables;

    /**
     * 异常信息
     */
    public List<String> exceptions;

    /**
     * 是否为抽象方法 默认为false
     *
     * @return bool
     */
    public boolean isAbstract() {
        // ClassElement and MethodElement override this with their own flag.
        return false;
    }

    /**
     * 字符串化
     *
     * @param padding padding
     * @return 字符串
     */
    public abstract String toString(String padding);

    public List<String> getComments() {
        return comments;
    }

    public List<String> getAnnotations() {
        return annotations;
    }

    public String getModifier() {
        return modifier;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<String> getBodies() {
        return bodies;
    }

    public List<VariableElement> getVariables() {
        return variables;
    }

    public List<String> getExceptions() {
        return exceptions;
    }


    public void setComments(List<String> value) {
        this.comments = value;
    }

    public void setAnnotations(List<String> value) {
        this.annotations = value;
    }

    public void setModifier(String value) {
        this.modifier = value;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setBodies(List<String> value) {
        this.bodies = value;
    }

    public void setVariables(List<VariableElement> value) {
        this.variables = value;
    }

    public void setExceptions(List<String> value) {
        this.exceptions = value;
    }



}

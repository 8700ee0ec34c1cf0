/*
 * Holds one class's signature text with its field, constructor and method signature groups and its
 * nested inner class contexts, for building prompt code context. toString renders the class as a
 * brace-enclosed block, skipping empty member groups and recursing into inner classes.
 * getContextLength sums estimated token counts over the same parts and recurses the same way.
 * equals and hashCode compare only the four signature strings, ignoring inner classes and the file
 * path.
 */
package com.huawei.localcore.common.model;

import com.huawei.localcore.common.truncation.TokenNumberEstimater;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * class signature and related elements. For building the prompt as code context
 *
 */
public class Context {

    // 类声明
    private final String classSignature;

    // 字段列表
    private final String fieldSignatures;

    // 构造函数列表
    private final String constructorSignatures;

    // 方法列表
    private final String methodSignatures;

    // 内部类列表
    private List<Context> innerClasses;

    /**
     * Left out of equals and hashCode, so contexts from different files with identical signatures
     * compare equal.
     */
    private String virtualFilePath;

    /**
     * constructor
     * @param classSignature 类声明
     * @param fieldSignatures 字段列表
     * @param constructorSignatures 构造函数列表
     * @param methodSignatures 方法列表
     * @param virtualFilePath 虚拟文件路径
     */
    public Context(String classSignature, String fieldSignatures, String constructorSignatures, String methodSignatures, String virtualFilePath) {
        this.classSignature = classSignature;
        this.constructorSignatures = constructorSignatures;
        this.fieldSignatures = fieldSignatures;
        this.methodSignatures = methodSignatures;
        // Starts empty so stringifyInnerClasses can call isEmpty directly; if setInnerClasses is
        // given null, toString throws.
        this.innerClasses = new ArrayList<>();
        this.virtualFilePath = virtualFilePath;
    }

    /**
     * Sets the list of inner classes
     *
     * @param innerClasses the list of inner classes to set
     */
    public void setInnerClasses(List<Context> innerClasses) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up here.
        this.innerClasses = innerClasses;
    }

    /**
     * 获得内部类列表
     *
     * @return 内部类列表
     */
    public List<Context> getInnerClasses() {
        return innerClasses;
    }

    /**
     * override of toString
     *
     * @return string representation of the context of a class
     */
    @Override
    public String toString() {
        // Example: signature "class A" with fields "int x;" and empty constructor and method
        // groups yields "\nclass A {\nint x;\n}\n"; every member string must be non-null.
        return "\n" +
                classSignature + " {\n" +
                stringifyMembers(fieldSignatures) +
                stringifyMembers(constructorSignatures) +
                stringifyMembers(methodSignatures) +
                stringifyInnerClasses() +
                "}\n";
    }

    /**
     * getter of classSignature
     *
     * @return classSignature
     */
    public String getClassSignature() {
        return classSignature;
    }

    /**
     * A newline is added only to a non-empty group, so an absent group leaves no blank line.
     */
    private String stringifyMembers(String members) {
        return members.isEmpty() ? "" : members + "\n";
    }

    private String stringifyInnerClasses() {
        if (innerClasses.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Context context : innerClasses) {
            // The four spaces land on a line of their own because the nested toString opens with
            // its own newline, so the nested block's lines are not indented.
            sb.append('\n');
            sb.append("    ");
            sb.append(context.toString());
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Context that = (Context) o;
        return Objects.equals(classSignature, that.classSignature) &&
                Objects.equals(fieldSignatures, that.fieldSignatures) &&
                Objects.equals(constructorSignatures, that.constructorSignatures) &&
                Objects.equals(methodSignatures, that.methodSignatures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classSignature, fieldSignatures, constructorSignatures, methodSignatures);
    }

    /**
     * get context length
     * @return context length
     */
    public int getContextLength() {
        // Kept as a double so fractional estimates from each part add up before a single rounding
        // at the end.
        double totalLength = 0;

        if (classSignature != null) {
            totalLength += TokenNumberEstimater.estimateNumberOfTokensPrecisely(classSignature);
        }

        if (fieldSignatures != null) {
            totalLength += TokenNumberEstimater.estimateNumberOfTokensPrecisely(fieldSignatures);
        }

        if (constructorSignatures != null) {
            totalLength += TokenNumberEstimater.estimateNumberOfTokensPrecisely(constructorSignatures);
        }

        if (methodSignatures != null) {
            totalLength += TokenNumberEstimater.estimateNumberOfTokensPrecisely(methodSignatures);
        }

        // Each nested call returns an already rounded int, so rounding happens once per nesting
        // level.
        if (innerClasses != null && innerClasses.size() > 0) {
            for (Context context : innerClasses) {
                totalLength += context.getContextLength();
            }
        }

        // Example: parts estimated at 2.4 and 3.3 sum to 5.7, which rounds to 6.
        return (int) Math.round(totalLength);
    }

    public String getVirtualFilePath() {
        return virtualFilePath;
    }
}

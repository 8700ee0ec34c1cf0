/*
 * Rebuilds a field declaration as one line of source from its modifier keywords, canonical type,
 * name and initializer. Annotations, Javadoc and comments around the field are left out. A null
 * field, a blank field, or one named serialVersionUID yields "".
 */
package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 变量成员的处理类
 */
public class PsiFieldUtil {
    // 移除注释
    public static String getFieldTextWithoutComment(PsiField psiField) {
        // ObjectUtils.isEmpty is true here only for a null field.
        if (ObjectUtils.isEmpty(psiField) || StringUtils.isBlank(ReadAction.compute(psiField::getText)) ||
            "serialVersionUID".equals(ReadAction.compute(psiField::getName))) {
            return "";
        }
        StringBuilder fieldDeclaration = new StringBuilder();

        // 获取字段的修饰符（public、private等）
        fieldDeclaration.append(getFieldModifiers(psiField));

        // 获取字段类型
        fieldDeclaration.append(psiField.getType().getCanonicalText()).append(" ");

        // 获取字段名
        fieldDeclaration.append(psiField.getName());

        // 获取初始化表达式
        PsiExpression initializer = psiField.getInitializer();
        if (initializer != null) {
            // The initializer is copied verbatim, so any comment written inside it is kept.
            fieldDeclaration.append(" = ").append(initializer.getText());
        }

        // 结束声明（添加分号）
        fieldDeclaration.append(";");

        return fieldDeclaration.toString();
    }

    /**
     * Keywords are written in a fixed order, each followed by a space, e.g. "private static final
     * ". A package-private field with no other modifiers gives "".
     */
    public static String getFieldModifiers(PsiField field) {
        StringBuilder fieldDeclaration = new StringBuilder();
        if (field.hasModifierProperty(PsiModifier.PUBLIC)) {
            fieldDeclaration.append("public").append(" ");
        }
        if (field.hasModifierProperty(PsiModifier.PROTECTED)) {
            fieldDeclaration.append("protected").append(" ");
        }
        if (field.hasModifierProperty(PsiModifier.PRIVATE)) {
            fieldDeclaration.append("private").append(" ");
        }
        if (field.hasModifierProperty(PsiModifier.STATIC)) {
            fieldDeclaration.append("static").append(" ");
        }
        if (field.hasModifierProperty(PsiModifier.FINAL)) {
            fieldDeclaration.append("final").append(" ");
        }
        if (field.hasModifierProperty(PsiModifier.TRANSIENT)) {
            fieldDeclaration.append("transient").append(" ");
        }
        if (field.hasModifierProperty(PsiModifier.VOLATILE)) {
            fieldDeclaration.append("volatile").append(" ");
        }
        return fieldDeclaration.toString();
    }
}

/*
 * Wraps one PSI field for test templates: the constructor copies its type, name and the short and
 * long type names, while SourceClass sets the autowired and Spring @Value flags afterwards.
 */
package com.huawei.utcore.java.codegen.template.model;

import com.huawei.utcore.java.utils.ConvertUtil;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;

import lombok.Getter;
import lombok.Setter;

/**
 * 类字段信息
 */
@Getter
@Setter
public class ClassField {
    /**
     * 字段的格式化类型
     */
    private String shortType;
    /**
     * 字段的long class
     */
    private String longClass;

    /**
     * 是否需要注入mock
     */
    private boolean isAutowired;
    /**
     * 字段名称
     */
    private String fieldName;
    /**
     * 类型
     */
    private PsiType psiType;
    /**
     * 源字段
     */
    private PsiField psiField;
    /**
     * 是否值字段
     */
    private boolean isValueField;


    /**
     * Needs a non-null field; both type strings come from ConvertUtil applied to the same PsiType.
     */
    public ClassField(PsiField psiField) {
        this.psiField = psiField;
        this.psiType = psiField.getType();
        this.shortType = ConvertUtil.getClassName(this.psiType);
        this.fieldName = psiField.getName();
        this.longClass = ConvertUtil.getLongClass(this.psiType);
    }
}

/*
 * Describes one combination of input values for a generated test: values per primitive kind and
 * for String, held as strings; enum constants per enum class; an optional mocked throw and an
 * expected exception type; the variable names used; and a branch. Lombok generates fluent
 * accessors without get/set prefixes, whose setters return this for chaining, plus equals,
 * hashCode and toString over the fields.
 */
package com.huawei.utcore.java.codegen.template.bean;

import com.huawei.utcore.java.codegen.template.bean.branch.Branch;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 变量组合数据存储
 *
 */
@Data
@Accessors(fluent = true, chain = true)
@ToString
@EqualsAndHashCode
public class ValueCombination {
    /**
     * 是否空值
     */
    private boolean isNull;

    /**
     * 字符串值
     */
    private String stringValue;

    /**
     * 整数值
     */
    private String integerValue;

    /**
     * 长整型值
     */
    private String longValue;

    /**
     * 双精度类型值
     */
    private String doubleValue;

    /**
     * 浮点类型值
     */
    private String floatValue;

    /**
     * 短整型值
     */
    private String shortValue;

    /**
     * 字节值类型
     */
    private String byteValue;

    /**
     * 布尔值类型
     */
    private String booleanValue;

    /**
     * 枚举常量，按枚举类
     */
    private Map<PsiClass, String> enumConstantMap = new LinkedHashMap<>();

    /**
     * 抛出类型
     */
    private Pair<PsiExpression, PsiType> throwType;

    /**
     * 待断言抛出类型
     */
    private PsiType assertThrowType;

    /**
     * 变量名称集合
     */
    private final Set<String> varNames = new LinkedHashSet<>();

    /**
     * 分支
     */
    private Branch branch;

    /**
     * 添加变量名称
     *
     * @param varName 变量名称
     */
    public void addVarName(String varName) {
        // varNames is final, so Lombok gives it no setter; names are added here, where duplicates
        // are ignored and insertion order is kept.
        varNames.add(varName);
    }
}

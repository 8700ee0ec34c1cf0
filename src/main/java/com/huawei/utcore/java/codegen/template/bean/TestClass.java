/*
 * Collects what the generator knows about one test class: the source PsiClass, the fields to mock,
 * the generated TestMethod objects, fields reached by reflection and the test method names already
 * used. Mocked fields and test methods go in through methods that drop repeats. The getters hand
 * out the live collections, so callers that fill or change them, such as the name set passed to
 * TestMethod.generateMethodName, change this object directly. Mocked classes are not stored; they
 * are rebuilt from the test methods' class initiations on each call.
 */
package com.huawei.utcore.java.codegen.template.bean;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.utils.PsiUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 测试类信息数据存储
 *
 */
public class TestClass extends TestElement {
    /**
     * 源代码类
     */
    private PsiClass sourceClass;

    /**
     * 模拟字段
     */
    private List<PsiField> mockedFields = new ArrayList<>();

    /**
     * 测试方法列表
     */
    private List<TestMethod> testMethods = new ArrayList<>();

    /**
     * 反射字段集合
     */
    private Set<PsiField> reflectFields = new LinkedHashSet<>();

    /**
     * 方法名称集合
     */
    private Set<String> methodNames = new LinkedHashSet<>();

    /**
     * 获取 源代码类
     *
     * @return PsiClass 源代码类
     */
    public PsiClass getSourceClass() {
        return sourceClass;
    }

    /**
     * 设置 源代码类
     *
     * @param sourceClass 源代码类
     */
    public void setSourceClass(PsiClass sourceClass) {
        this.sourceClass = sourceClass;
    }

    /**
     * 获取 模拟字段
     *
     * @return List<PsiField> 模拟字段集合
     */
    public List<PsiField> getMockedFields() {
        return mockedFields;
    }

    /**
     * 添加 模拟字段
     *
     * @param psiField 模拟字段
     */
    public void addMockField(PsiField psiField) {
        // When the H2 database setting equals "enabled", a field for which PsiUtil.hasMapper
        // returns true is not added as a mock.
        String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
        if ("enabled".equals(useH2Database) && PsiUtil.hasMapper(psiField)) {
            return;
        }
        // 避免出现同名的重复属性
        if (mockedFields.stream().map(PsiField::getName).collect(Collectors.toList()).contains(psiField.getName())) {
            return;
        }
        mockedFields.add(psiField);
    }

    /**
     * 获取 被mock的类
     *
     * @return List<PsiClass> 被mock的类集合
     */
    public List<PsiClass> getMockedClasses() {
        // Walks each test method's deduplicated class initiations in order and keeps each PsiClass
        // once, at its first appearance. Elements that are not a PsiClass are skipped, and the
        // result is an empty list when no method mocks a class.
        List<PsiClass> mockedClasses = new ArrayList<>();
        getTestMethods().forEach(testMethod -> testMethod.getClassInitiations().forEach(initiation -> {
            PsiElement element = initiation.getElement();
            if (element instanceof PsiClass && !mockedClasses.contains(element)) {
                mockedClasses.add((PsiClass) element);
            }
        }));
        return mockedClasses;
    }

    /**
     * 获取 测试方法列表
     *
     * @return List<TestMethod> 测试方法列表
     */
    public List<TestMethod> getTestMethods() {
        return testMethods;
    }

    /**
     * 添加 测试方法列表
     *
     * @param testMethods 测试方法列表
     */
    public void addTestMethods(List<TestMethod> testMethods) {
        // The filter and forEach run one element at a time. A method repeated inside the argument
        // is therefore added only once, because the first copy is already in this.testMethods when
        // the second is checked.
        testMethods.stream()
            .filter(testMethod -> !this.testMethods.contains(testMethod))
            .forEach(testMethod -> this.testMethods.add(testMethod));
    }

    /**
     * 获取 反射字段集合
     *
     * @return Set<PsiField> 反射字段集合
     */
    public Set<PsiField> getReflectFields() {
        return reflectFields;
    }

    /**
     * 添加字段集合
     *
     * @param reflectField 反射字段
     */
    public void addReflectField(PsiField reflectField) {
        reflectFields.add(reflectField);
    }

    /**
     * 获取 方法名称集合
     *
     * @return Set<String> 方法名称集合
     */
    public Set<String> getMethodNames() {
        return methodNames;
    }
}

/*
 * Collects what test generation needs from one source class: its name, fields, selected methods,
 * overload groups and static calls. Nothing is filled until construct runs; it loads injected
 * fields first, because field extraction and method building both read them, then groups overloads
 * so each ClassMethod can be flagged. Clashing test method names then get numeric suffixes, and
 * each method's static calls are merged per called class.
 */
package com.huawei.utcore.java.codegen.template.model;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 源类信息
 */
public class SourceClass {
    /**
     * 源类
     */
    @Getter
    private final PsiClass psiClass;
    /**
     * 源类名
     */
    @Getter
    private String name;
    /**
     * 待测类成员名
     */
    @Getter
    private String testClassMemberName;
    /**
     * 待测类待测方法列表
     */
    @Getter
    private final List<ClassMethod> classMethods = new ArrayList<>();
    /**
     * 待测类待测方法映射表
     */
    private final Map<PsiMethod, ClassMethod> methodMap = new HashMap<>();
    /**
     * 待测类字段列表
     */
    @Getter
    private final List<ClassField> fields = new ArrayList<>();
    /**
     * 需要注入mock的字段
     */
    private Set<PsiField> autowiredFields;
    /**
     * 是否spring bean
     */
    @Getter
    private boolean isSpringBean;
    /**
     * 重载方法
     */
    private final Map<String, Set<PsiMethod>> overloadedMethod = new HashMap<String, Set<PsiMethod>>();
    /**
     * 静态方法
     */
    private final Map<PsiClass, List<PsiExpression>> staticMethodCallMap = new HashMap<>();

    /**
     * Only stores the class; every other field stays unset or empty until construct runs.
     */
    public SourceClass(PsiClass psiClass) {
        this.psiClass = psiClass;
    }

    public void construct(List<PsiMethod> selectedMethods, MockFrameworkEnum mockFramework) {
        this.name = psiClass.getName();
        // A class with no name, such as an anonymous one, stops here with all lists left empty.
        if (name == null) {
            return;
        }
        this.testClassMemberName = PsiClassUtil.getClassVarName(name);
        // A null or empty selection becomes an empty list, so no methods, overloads or static
        // calls are collected, though fields still are.
        List<PsiMethod> psiMethods = CollectionUtils.isNotEmpty(selectedMethods) ? selectedMethods : new ArrayList<>();
        // Must be set before extractClassFields and extractClassMethods, which both read this set.
        autowiredFields = PsiClassUtil.getInjectedFields(this.psiClass);
        isSpringBean = PsiClassUtil.isSpringBean(psiClass);
        analyzeOverload(psiMethods);
        extractClassFields();
        extractClassMethods(psiMethods, methodMap, mockFramework);
        collectAllStaticMethodCall();
    }

    /**
     * Keeps only names shared by at least two methods. Example: selecting foo(int) in a class that
     * also declares foo(String) gives foo -> {foo(int), foo(String)}; selecting bar() alone leaves
     * bar out. Names of unselected methods never become keys.
     */
    private void analyzeOverload(List<PsiMethod> selectedMethods) {
        selectedMethods.forEach(psiMethod -> {
            overloadedMethod.putIfAbsent(psiMethod.getName(), new LinkedHashSet<PsiMethod>());
            overloadedMethod.get(psiMethod.getName()).add(psiMethod);
        });

        Stream.of(psiClass.getAllMethods()).forEach(psiMethod -> {
            if (!overloadedMethod.containsKey(psiMethod.getName())) {
                return;
            }
            final Set<PsiMethod> overloads = overloadedMethod.get(psiMethod.getName());
            // A method that an already collected method overrides is skipped, so an override and
            // its super method do not count as two overloads.
            if (overloads.stream().anyMatch(method -> Arrays.asList(method.findSuperMethods()).contains(psiMethod))) {
                return;
            }
            overloadedMethod.get(psiMethod.getName()).add(psiMethod);
        });
        List<String> notOverloaded = new ArrayList<>();
        overloadedMethod.forEach((name, methods) -> {
            if (methods.size() < 2) {
                notOverloaded.add(name);
            }
        });
        notOverloaded.forEach(overloadedMethod::remove);
    }

    /**
     * 提取源文件字段
     */
    private void extractClassFields() {
        // getAllFields includes inherited fields; the insertion-ordered map keeps the first field
        // met for each name and drops later ones.
        List<PsiField> psiFields = Arrays.asList(psiClass.getAllFields());
        Map<String, PsiField> fieldList = new LinkedHashMap<>();
        // 去除重复名字的字段
        psiFields.forEach(psiField -> fieldList.putIfAbsent(psiField.getName(), psiField));

        fieldList.values().forEach(psiField -> {
            ClassField classField = new ClassField(psiField);
            classField.setAutowired(autowiredFields.contains(psiField));
            // Spring's @Value annotation is matched by its fully qualified name.
            classField.setValueField(psiField.hasAnnotation("org.springframework.beans.factory.annotation.Value"));
            fields.add(classField);
        });
    }

    /**
     * 提取源代码类成员方法
     *
     * @param selectedMethods 被选中的方法
     * @param visitedMethod   已经访问过的方法
     * @param mockFramework   mock框架
     */
    private void extractClassMethods(List<PsiMethod> selectedMethods, Map<PsiMethod, ClassMethod> visitedMethod,
                                     MockFrameworkEnum mockFramework) {
        for (PsiMethod psiMethod : selectedMethods) {
            boolean isOverloaded = overloadedMethod.containsKey(psiMethod.getName());
            // A method already in the map reuses its ClassMethod, only refreshing the overload
            // flag, instead of being built again.
            if (visitedMethod.containsKey(psiMethod)) {
                final ClassMethod classMethod = visitedMethod.get(psiMethod);
                classMethod.setOverloaded(isOverloaded);
                classMethods.add(visitedMethod.get(psiMethod));
                continue;
            }
            ClassMethod classMethod = new ClassMethod(psiMethod, psiClass);
            classMethod.construct(visitedMethod, autowiredFields, mockFramework);
            classMethod.setOverloaded(isOverloaded);
            classMethods.add(classMethod);
        }
        final Map<String, List<ClassMethod>> groupMap = classMethods.stream()
                .collect(Collectors.groupingBy(ClassMethod::getTestMethodName));
        groupMap.forEach((testMethodName, classMethods) -> {
            if (classMethods.size() == 1) {
                return;
            }
            // Clashing names get suffixes from zero in list order: two methods named testFoo
            // become testFoo0 and testFoo1.
            int count = 0;
            for (ClassMethod classMethod : classMethods) {
                classMethod.setTestMethodName(testMethodName + count);
                count++;
            }
        });
    }

    /**
     * Merges every method's static call map into one keyed by the called class, joining expression
     * lists when several methods call the same class.
     */
    private void collectAllStaticMethodCall() {
        classMethods.forEach(method -> method.getStaticMethodCallMap().forEach((key, value) -> {
            if (this.staticMethodCallMap.containsKey(key)) {
                this.staticMethodCallMap.get(key).addAll(value);
            } else {
                // Copied on first insert, so later addAll calls grow this map's list and leave the
                // method's own list unchanged.
                this.staticMethodCallMap.put(key, new ArrayList<>(value));
            }
        }));
    }
}

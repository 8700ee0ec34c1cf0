/*
 * Rewrites the throws clause of each method in testClass from the types that the method's calls
 * declare. fixThrowsV2 starts from the resolved types already listed and adds each type declared
 * by each resolvable call in the method. When a newly seen type is a supertype of a collected one,
 * it replaces that type. It then deletes the clause entries and recreates them by qualified name.
 * fixThrows applies a coarser rule that collapses the clause to Throwable or Exception.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * 使用静态分析重新生成测试方法的Throw
 *
 */
public class MethodThrowProcessor extends PostProcessor {
    public MethodThrowProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                                TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * 修正测试方法的throws，只考虑了函数调用表达式语句；
     * 若多个调用有不同的异常，则抛出其中的异常的父类
     *
     */
    @Override
    public void postProcess() {
        // Every method of the test class is rewritten, including helpers, and its existing throws
        // clause is extended with the types the calls declare.
        Stream.of(testClass.getMethods()).forEach(this::fixThrowsV2);
    }

    /**
     * Works in two steps. If any call in the method resolves to a method whose throws clause lists
     * a type shown as Throwable, the whole clause becomes Throwable. Then, unless the clause now
     * lists java.lang.Exception or java.lang.Throwable, it is replaced by Exception; for example,
     * throws IOException with no Throwable call ends as throws Exception.
     */
    void fixThrows(PsiMethod psiMethod) {
        final PsiReferenceList throwsList = psiMethod.getThrowsList();
        final boolean isThrowable = PsiTreeUtil
                .findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
                .stream()
                .anyMatch(callExpression -> {
                    final PsiMethod method = callExpression.resolveMethod();
                    if (method == null) {
                        return false;
                    }
                    // The match is on the short presentable name, so any class named Throwable
                    // counts, whatever its package.
                    return Arrays.stream(method.getThrowsList().getReferencedTypes())
                            .anyMatch(throwType -> "Throwable".equals(throwType.getPresentableText()));
                });
        if (isThrowable) {
            // 如果存在调用了声明 Throwable 的方法，则改为抛出 Throwable
            Stream.of(throwsList.getReferenceElements()).forEach(this::delete);
            final PsiJavaCodeReferenceElement throwable =
                    factory.createReferenceFromText("Throwable", null);
            add(throwsList, throwable);
        }

        // 检查throws中是否已包含Exception或Throwable
        final List<PsiClass> collect = Stream.of(throwsList.getReferencedTypes()).map(PsiClassType::resolve).collect(Collectors.toList());
        List<PsiClass> psiClasses = new ArrayList<>();
        // If neither class is found, the list stays empty, the check below never passes, and the
        // clause is always reset to Exception.
        PsiClassUtil.findPsiClass(project, "java.lang.Exception").ifPresent(psiClasses::add);
        PsiClassUtil.findPsiClass(project, "java.lang.Throwable").ifPresent(psiClasses::add);

        // The clause is kept as it is only if it lists one of those exact classes; subclasses such
        // as IOException do not count.
        if (collect.stream().anyMatch(psiClasses::contains)) {
            return;
        }

        // 若不在，则直接抛出Exception
        Stream.of(throwsList.getReferenceElements()).forEach(this::delete);
        final PsiJavaCodeReferenceElement psiElement =
                factory.createReferenceFromText("Exception", null);
        add(throwsList, psiElement);
    }

    private void fixThrowsV2(PsiMethod psiMethod) {
        final PsiReferenceList throwsList = psiMethod.getThrowsList();
        Set<PsiClass> psiClasses = new HashSet<>();
        Stream.of(throwsList.getReferencedTypes()).map(PsiClassType::resolve).filter(Objects::nonNull)
                .forEach(psiClasses::add);
        PsiTreeUtil
                .findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
                .forEach(callExpression -> {
                    // Calls that do not resolve add no types.
                    final PsiMethod method = callExpression.resolveMethod();
                    if (method == null) {
                        return;
                    }
                    for (PsiClassType type : method.getThrowsList().getReferencedTypes()) {
                        final PsiClass psiClass = type.resolve();
                        if (psiClass != null) {
                            // 移除已收集的子类，保留父类
                            findSubClass(psiClasses, psiClass)
                                    .ifPresentOrElse(subClass -> {
                                        psiClasses.remove(subClass);
                                        psiClasses.add(psiClass);
                                    }, () -> psiClasses.add(psiClass));
                        }
                    }
                });

        // Old entries are removed and written back from the collected set, together with the
        // types the calls declare.
        Stream.of(throwsList.getReferenceElements()).forEach(this::delete);
        // Order follows HashSet iteration, so the rewritten entries may not keep their earlier
        // order; classes without a qualified name, such as local or anonymous ones, are dropped.
        psiClasses.stream()
                .map(PsiClass::getQualifiedName)
                .filter(StringUtils::isNotBlank)
                .forEach(qName -> {
                    final PsiJavaCodeReferenceElement reference =
                            factory.createReferenceFromText(qName, null);
                    add(throwsList, reference);
                });
    }

    private Optional<PsiClass> findSubClass(Set<PsiClass> psiClasses, PsiClass psiClass) {
        // isInheritor with deep set to true also matches indirect subclasses, and a class is not
        // its own inheritor, so a repeated type finds nothing and the HashSet absorbs the
        // duplicate.
        return psiClasses.stream().filter(candidate -> candidate.isInheritor(psiClass, true)).findAny();
    }
}

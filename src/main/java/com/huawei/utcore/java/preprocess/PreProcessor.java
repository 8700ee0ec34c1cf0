/*
 * Shared base for the preprocessing steps: each subclass fills part of ContextInfo in parse from
 * state built once in this constructor. The constructor resolves the class and file of the method
 * under test, generates test-class source with ContentUtil and parses it into PSI. It also
 * resolves every call inside the method into the callees list, which most subclasses filter. PSI
 * reads are wrapped in ReadAction.compute.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiFileUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 预处理类
 */
public abstract class PreProcessor extends BasePreProcessor<ContextInfo, PsiMethod> {
    /**
     * 构造方法参数类型列表
     */
    public static final List<Class<?>> CONSTRUCTOR_CLASSES = List.of(ContextInfo.class, PsiMethod.class, TestFrameworkEnum.class, MockFrameworkEnum.class);

    /**
     * Field initializers run after the super(...) call returns and before the rest of the
     * constructor body, so sourceMethod is read here only after the base constructor has finished.
     */
    final PsiClass srcClass = ReadAction.compute(sourceMethod::getContainingClass);

    final PsiJavaFile srcFile = FileUtil.getJavaFile(ReadAction.compute(sourceMethod::getContainingFile));

    /**
     * Main class of the generated test file, or null when PsiClassUtil finds none.
     */
    final PsiClass saTestClass;

    final PsiJavaFile saTestFile;

    final TestFrameworkEnum testFrameworkEnum;

    final MockFrameworkEnum mockFrameworkEnum;

    /**
     * Distinct methods resolved from calls inside the source method, used by subclasses. Calls
     * that resolve to nothing are absent.
     */
    final List<PsiMethod> callees;

    final PsiElementFactory factory;

    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param sourceMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public PreProcessor(ContextInfo contextInfo, PsiMethod sourceMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, sourceMethod);
        String testClassContext = ContentUtil.generateCodeWithoutUT(ReadAction.compute(() -> this.sourceMethod), testFrameworkEnum, mockFrameworkEnum,
            "");
        PsiFile psiFile = ReadAction.compute(() -> PsiFileUtil.createPsiJavaFile(project, "", testClassContext));
        this.saTestFile = FileUtil.getJavaFile(psiFile);
        this.saTestClass = PsiClassUtil.getMainClass(saTestFile).orElse(null);
        this.testFrameworkEnum = testFrameworkEnum;
        this.mockFrameworkEnum = mockFrameworkEnum;
        // findChildrenOfType searches all descendants, so calls inside lambdas and nested blocks
        // count too. distinct keeps the first occurrence of each method, so two calls to foo()
        // yield one entry.
        this.callees = ReadAction.compute(() -> PsiTreeUtil.findChildrenOfType(sourceMethod, PsiMethodCallExpression.class).stream()
                .map(callExpression -> ReadAction.compute(callExpression::resolveMethod))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList()));
        this.factory = PsiElementFactory.getInstance(this.project);
    }
}

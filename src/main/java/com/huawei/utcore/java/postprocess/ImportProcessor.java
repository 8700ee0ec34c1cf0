/*
 * Rebuilds the imports of testFile in three passes. First it merges the imports of srcFile,
 * skipping those that resolve to annotation types, and then those of saTestFile. Next it gathers
 * new import statements in a list and hands each one to the inherited addImport. Last it imports
 * every class found in srcMethod's return type. The gathered list covers test and mock framework
 * classes, static imports of chosen framework methods, java.util and java.util.concurrent on
 * demand, and the classes of expression types in srcClass. Framework entries are created only for
 * classes that findPsiClass locates in the project, so a library the project lacks yields no
 * import.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * import 后处理器
 *
 */
public class ImportProcessor extends PostProcessor {
    /**
     * Matcher names, each statically imported on its own from org.mockito.ArgumentMatchers.
     */
    private static final List<String> ARGUMENT_MATCHERS_METHODS = Arrays.asList("any",
            "anyChar", "anyString", "anyInt", "anyLong",
            "anyBoolean", "anyFloat", "anyDouble", "anyList",
            "anySet", "anyMap", "eq");
    /**
     * postProcess works on a copy of this list, so removing doNothing for PowerMock never changes
     * the shared static list between runs.
     */
    private static final List<String> MOCKITO_METHODS = new ArrayList<>(Arrays.asList("doNothing",
            "mock", "verify", "when"));
    /**
     * Methods statically imported from PowerMockito, and only when the mock framework is
     * POWERMOCK.
     */
    private static final List<String> POWER_MOCKITO_METHODS = Arrays.asList("doNothing",
            "verifyStatic", "spy", "doReturn");

    public ImportProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                           TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        PsiImportList importList = testFile.getImportList();
        // A file with no import list is left untouched, and no merging is done either.
        if (importList == null) {
            return;
        }
        // 合并源文件中的import (除Annotation) 以及SA测试文件中的import
        Function<PsiImportStatementBase, Boolean> filterAnnotation = psiImportStatementBase -> {
            // resolve() can give null for an import that does not resolve, or a package for an
            // on-demand import; both fall through and the import is kept.
            final PsiElement resolve = psiImportStatementBase.resolve();
            if (resolve instanceof PsiClass) {
                return !((PsiClass) resolve).isAnnotationType();
            }
            return true;
        };
        PostProcessUtil.mergeImports(testFile, srcFile, filterAnnotation);
        PostProcessUtil.mergeImports(testFile, saTestFile);

        List<PsiImportStatementBase> addImports = new ArrayList<>();

        // 过滤出存在的包路径
        final List<String> frameworkClasses = getFrameworkClasses();
        // Each framework class found yields two statements: a static on-demand import of its
        // members and a plain class import. For JUnit 4 without PowerMock that is four classes and
        // up to eight statements.
        frameworkClasses.forEach(className -> PsiClassUtil.findPsiClass(project, className).ifPresent(importClass -> {
            final PsiImportStaticStatement importStaticStatement = factory.createImportStaticStatement(importClass, "*");
            addImports.add(importStaticStatement);
            final PsiImportStatement importStatement = factory.createImportStatement(importClass);
            addImports.add(importStatement);
        }));

        // 添加import static
        List<Pair<String, String>> staticMethods = new ArrayList<>();
        ARGUMENT_MATCHERS_METHODS.forEach(method -> staticMethods.add(Pair.of("org.mockito.ArgumentMatchers", method)));

        // 添加静态导入 mockito 的静态方法
        List<String> mockitoMethods = new ArrayList<>(MOCKITO_METHODS);
        if (mockFrameworkEnum == MockFrameworkEnum.POWERMOCK) {
            // doNothing exists on both Mockito and PowerMockito, so under PowerMock only the
            // PowerMockito one is kept and the name is not statically imported twice.
            mockitoMethods.remove("doNothing");
            POWER_MOCKITO_METHODS.forEach(method -> staticMethods.add(Pair.of("org.powermock.api.mockito.PowerMockito", method)));
        }
        mockitoMethods.forEach(method -> staticMethods.add(Pair.of("org.mockito.Mockito", method)));

        // 添加静态导入 assertj 的 assertThat
        staticMethods.add(Pair.of("org.assertj.core.api.Assertions", "assertThat"));

        // 导入静态方法对应的类
        staticMethods.forEach(staticMethod -> PsiClassUtil.findPsiClass(project, staticMethod.getKey()).ifPresent(importClass -> {
            // A single-member static import, made only when the owner class resolves; for example,
            // the pair (org.mockito.Mockito, when) gives a static import of Mockito.when.
            final PsiImportStaticStatement importStaticStatement = factory
                    .createImportStaticStatement(importClass, staticMethod.getValue());
            addImports.add(importStaticStatement);
        }));

        //增加常用的依赖包
        List<String> commonPackages = new ArrayList<>();
        commonPackages.add("java.util.concurrent");
        commonPackages.add("java.util");
        // 添加通用的包到addImports
        commonPackages.forEach(imp -> {
            final PsiImportStatement importStatementOnDemand = factory.createImportStatementOnDemand(imp);
            addImports.add(importStatementOnDemand);
        });

        //对于出现在函数表达式中但不在函数体中的类，则添加到import中
        addExprReturnTypeAsImport(addImports);

        // Nothing is added until every statement is gathered; they are then applied in gathering
        // order through the inherited addImport.
        addImports.forEach(this::addImport);

        // 为方法返回类添加import
        Set<PsiClass> returnTypeClasses = new LinkedHashSet<>();
        // The set keeps the order in which parseAllClasses reports the return type's classes and
        // drops repeats before they are imported.
        PsiTypeUtil.parseAllClasses(srcMethod.getReturnType(), returnTypeClasses);
        returnTypeClasses.forEach(this::addImport);
    }

    /**
     * 对于出现在函数表达式中但不在函数体中的类，则添加对应类到import中
     *
     */
    private void addExprReturnTypeAsImport(List<PsiImportStatementBase> addImports) {
        // Scans every reference expression in the whole of srcClass, not just srcMethod, and takes
        // its type. distinct drops repeated types, and types that are null or map to no class are
        // dropped. Classes declared inside a code block such as a method body are skipped, since
        // local classes cannot be imported.
        PsiTreeUtil.findChildrenOfType(srcClass, PsiReferenceExpression.class)
                .stream()
                .map(PsiExpression::getType)
                .distinct()
                .filter(Objects::nonNull)
                .map(PsiTypeUtil::getPsiClass)
                .filter(Objects::nonNull)
                .filter(psiClass -> PsiTreeUtil.getParentOfType(psiClass, PsiCodeBlock.class) == null)
                .forEach(psiClass ->{
                    final PsiImportStatement importStatement = factory.createImportStatement(psiClass);
                    addImports.add(importStatement);
                });
    }

    /**
     * 返回 mock 和 assert 测试框架中使用到的类
     *
     */
    private @NotNull List<String> getFrameworkClasses() {
        // The three Mockito classes are always requested; the rest depends on the two framework
        // settings, and any test framework other than the three checked adds nothing more.
        List<String> frameworkClasses = new ArrayList<>();
        frameworkClasses.add("org.mockito.ArgumentMatchers");
        frameworkClasses.add("org.mockito.Mockito");
        frameworkClasses.add("org.mockito.MockedStatic");
        if (mockFrameworkEnum == MockFrameworkEnum.POWERMOCK) {
            frameworkClasses.add("org.powermock.api.mockito.PowerMockito");
        }

        if (testFrameworkEnum == TestFrameworkEnum.JUNIT5) {
            frameworkClasses.add("org.mockito.junit.jupiter.MockitoExtension");
            frameworkClasses.add("org.junit.jupiter.api.Assertions");
            frameworkClasses.add("org.junit.jupiter.api.DisplayName");
            frameworkClasses.add("org.junit.jupiter.api.extension.ExtendWith");
        } else if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
            frameworkClasses.add("org.junit.Assert");
        } else if (testFrameworkEnum == TestFrameworkEnum.TESTNG) {
            frameworkClasses.add("org.testng.annotations.Test");
        }
        return frameworkClasses;
    }
}

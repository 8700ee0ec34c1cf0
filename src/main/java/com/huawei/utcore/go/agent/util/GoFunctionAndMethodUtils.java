/*
 * Classifies Go PSI declarations and finds functions or methods by exact name. It also decides
 * whether a function counts as a test, benchmark or example by its name prefix.
 */
package com.huawei.utcore.go.agent.util;

import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionDeclaration;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.goide.psi.GoMethodDeclaration;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class GoFunctionAndMethodUtils {
    /**
     * Each prefix includes the underscore. For example, "Test_Add" counts as a test, but "TestAdd"
     * does not.
     */
    public static final String TEST_FUNC_PREFIX = "Test_";
    public static final String BENCHMARK_TEST_PREFIX = "Benchmark_";
    public static final String EXAMPLE_TEST_PREFIX = "Example_";

    private static final Logger LOG = Logger.getInstance(GoFunctionAndMethodUtils.class);

    /**
     * 判断给定的PSI元素是GoFunctionDeclaration类型
     *
     * @param element PSI元素
     * @return 是否是
     */
    public static boolean isFunctionDeclaration(PsiElement element) {
        return (element instanceof GoFunctionDeclaration);
    }

    /**
     * 判断给定的PSI元素是GoMethodDeclaration类型
     *
     * @param element PSI元素
     * @return 是否是
     */
    public static boolean isMethodDeclaration(PsiElement element) {
        return (element instanceof GoMethodDeclaration);
    }

    /**
     * 判断方法是否是Go测试方法
     *
     * @param function 函数
     * @return 是否是
     */
    public static boolean isGoTestFunction(GoFunctionDeclaration function) {
        // A null or blank name is never a test. For example, "Benchmark_Sort" matches the second
        // prefix and returns true.
        String name = function.getName();
        if (StringUtils.isBlank(name)) {
            return false;
        }

        if (name.startsWith(TEST_FUNC_PREFIX)) {
            return true;
        }
        if (name.startsWith(BENCHMARK_TEST_PREFIX)) {
            return true;
        }
        if (name.startsWith(EXAMPLE_TEST_PREFIX)) {
            return true;
        }

        return false;
    }

    /**
     * 寻找目标函数或方法
     *
     * @param goFile           go文件
     * @param funcOrMethodName 函数或方法名
     * @return 目标函数或方法
     */
    public static GoFunctionOrMethodDeclaration searchTargetGoFunctionOrMethod(GoFile goFile, String funcOrMethodName) {
        // Both functions and methods are searched in tree order, and the first exact name match is
        // returned.
        Collection<GoFunctionOrMethodDeclaration> declarationCollection = PsiTreeUtil.findChildrenOfType(goFile,
                GoFunctionOrMethodDeclaration.class);
        for (GoFunctionOrMethodDeclaration declaration : declarationCollection) {
            // A blank name can never match. The loop then runs to the end and falls through to the
            // warning and null.
            if (StringUtils.isNotBlank(funcOrMethodName) && funcOrMethodName.equals(declaration.getName())) {
                return declaration;
            }
        }
        LOG.warn(String.format("Failed to find target %s", funcOrMethodName));
        return null;
    }
}

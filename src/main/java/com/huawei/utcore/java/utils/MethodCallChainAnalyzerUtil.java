/*
 * Collects a target method together with every method of its own class that it reaches through
 * calls, found by depth-first recursion. The list keeps each method once, in the order it was
 * first found, with the target first. Fields hold per-call state that analyzeExactCallChain
 * resets. The returned list is that same field, so a later call on the instance clears and refills
 * a list handed out earlier.
 */
package com.huawei.utcore.java.utils;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * 方法调用链分析器
 * 分析方法调用链，目前方案：
 * 在同一个java类中，递归抓取方法的调用链：
 *
 * */
public class MethodCallChainAnalyzerUtil {
    /**
     * Fixes the class that the recursion is restricted to.
     */
    private PsiMethod targetMethod;
    /**
     * Visited set that stops recursion on cycles and on self-recursive methods.
     */
    private final Set<PsiMethod> analyzedMethods = new HashSet<>();
    private final List<PsiMethod> psiMethodList = new LinkedList<>();
    private Project project;

    /**
     * 分析精确调用链
     *
     * @param targetMethod 目标方法
     * @return 调用链
     */
    public List<PsiMethod> analyzeExactCallChain(@NotNull PsiMethod targetMethod) {
        this.targetMethod = targetMethod;
        // The visited set and the result list are cleared for each call, so a reused instance
        // returns only the chain of the current target.
        analyzedMethods.clear();
        psiMethodList.clear();
        project = targetMethod.getProject();

        // Added before the recursion starts, so the target is always at index 0.
        addPsiMethodToList(targetMethod);

        recursiveAnalyzeMethodCalls(targetMethod);

        return psiMethodList;
    }

    /**
     * 递归分析方法调用
     *
     * @param method 被调用的方法
     */
    private void recursiveAnalyzeMethodCalls(@NotNull PsiMethod method) {
        // Worked case: when a calls b and b calls a, the second visit to a returns here.
        if (analyzedMethods.contains(method)) {
            return;
        }
        analyzedMethods.add(method);

        // 获取方法体的代码块
        PsiCodeBlock methodBody = method.getBody();
        // Methods without a body, such as abstract or compiled ones, end this branch.
        if (methodBody == null) {
            return;
        }

        // 查找方法体中的所有方法调用表达式
        PsiMethodCallExpression[] callExpressions = PsiTreeUtil.findChildrenOfType(methodBody, PsiMethodCallExpression.class)
                .toArray(new PsiMethodCallExpression[0]);

        // 针对每个调用表达式，递归分析
        for (PsiMethodCallExpression callExpr : callExpressions) {
            // 解析精确的被调用方法
            PsiMethod calledMethod = resolveExactCalledMethod(callExpr);
            // Each method is added before its own calls are explored, so the list is pre-order. If
            // a calls b then c, and b calls d, the result is [a, b, d, c]. Calls resolved to a
            // method of another class, such as a superclass, are excluded.
            if (calledMethod != null && Objects.equals(calledMethod.getContainingClass(),
                    targetMethod.getContainingClass())) {
                // 将方法添加到调用链
                addPsiMethodToList(calledMethod);
                // 递归分析被调用方法
                recursiveAnalyzeMethodCalls(calledMethod);
            }
        }
    }

    /**
     * 解析被调用的精确方法
     *
     * @param callExpr 方法调用表达式
     * @return 精确的PSI方法，如果解析失败返回null
     */
    private PsiMethod resolveExactCalledMethod(@NotNull PsiMethodCallExpression callExpr) {
        // Null means the call could not be resolved, and the caller skips it.
        try {
            // 方法 1：直接解析方法
            PsiElement resolvedElement = callExpr.resolveMethod();
            // resolveMethod gives a method or null, so the instanceof test also rejects null.
            if (resolvedElement instanceof PsiMethod) {
                return (PsiMethod) resolvedElement;
            }

            // 方法 2：通过方法表达式解析
            PsiReferenceExpression methodRef = callExpr.getMethodExpression();
            String methodName = methodRef.getReferenceName();
            if (methodName == null) {
                return null;
            }

            // 查找当前类中的同名方法
            PsiClass currentClass = PsiTreeUtil.getParentOfType(callExpr, PsiClass.class);
            // This is the innermost class around the call; findMethodsByName with true also
            // searches inherited methods.
            if (currentClass != null) {
                PsiMethod[] candidateMethods = currentClass.findMethodsByName(methodName, true);
                for (PsiMethod candidate : candidateMethods) {
                    // 匹配参数列表
                    int callParamCount = callExpr.getArgumentList().getExpressions().length;
                    int candidateParamCount = candidate.getParameterList().getParametersCount();

                    // Only the argument count is compared, so among overloads of equal arity the
                    // first returned by findMethodsByName wins.
                    if (callParamCount == candidateParamCount) {
                        return candidate;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            // 解析异常时不中断分析
            return null;
        }
    }

    /**
     * 将方法添加到调用链列表中
     *
     * @param method PSI方法
     */
    private void addPsiMethodToList(@NotNull PsiMethod method) {
        // The linear contains check keeps each method at the position where it was first found.
        if (!psiMethodList.contains(method)) {
            psiMethodList.add(method);
        }
    }


}

/*
 * Follows a call such as service.run() from its qualifier to the field it names, then resolves
 * that field's declared class. When the class is an interface with direct implementations, the
 * first implementation is returned instead. It returns null for unqualified calls, for qualifiers
 * that are not plain references or do not resolve to a field (locals, parameters, call results),
 * for field types that are not class types, and for types that do not resolve.
 */
package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * PsiExpression util
 */
public class PsiExpressionUtil {
    /**
     * 从方法调用表达式提取服务类，如果为接口，则查找接口列表的第一个实现类
     */
    public static PsiClass extractServiceClassFromMethod(PsiMethodCallExpression methodCall) {
        PsiReferenceExpression methodExpr = methodCall.getMethodExpression();
        // getQualifier is null for an unqualified call, which falls through to the null return.
        PsiElement qualifier = methodExpr.getQualifier();

        // 2. 检查是否有 qualifier（即被调用的对象，通常是一个字段）
        if (qualifier instanceof PsiReferenceExpression) {
            PsiReferenceExpression refExpr = (PsiReferenceExpression) qualifier;
            PsiElement resolved = ReadAction.compute(refExpr::resolve);

            // 3. 检查 qualifier 是否是一个字段
            if (resolved instanceof PsiField) {
                PsiField field = (PsiField) resolved;
                PsiType fieldType = ReadAction.compute(field::getType);

                // 4. 检查字段类型是否为类类型（非基本类型）
                if (fieldType instanceof PsiClassType) {
                    PsiClassType classType = (PsiClassType) fieldType;
                    PsiClass psiClass = ReadAction.compute(classType::resolve); // 解析成实际的 PsiClass

                    if (psiClass != null) {
                        // 5. 找到对应的类
                        if (ReadAction.compute(psiClass::isInterface)) {
                            // 如果当前的类为接口，则查找实现类
                            List<PsiClass> implementations = PsiClassUtil.findImplementations(psiClass);
                            if (CollectionUtils.isNotEmpty(implementations)) {
                                // With several implementations, the one returned depends on the
                                // order of the inheritor search.
                                return implementations.get(0);
                            }
                        }
                        // An interface with no direct implementation is returned as itself;
                        // classes, abstract ones included, are returned unchanged.
                        return psiClass;
                    }
                }
            }
        }

        return null;
    }
}

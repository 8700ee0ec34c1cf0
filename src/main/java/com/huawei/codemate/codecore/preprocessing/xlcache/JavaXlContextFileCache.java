/*
 * Supplies the Java-specific hooks of the shared file cache: which PSI node kinds are picked up,
 * how a picked node is resolved to a class defined in the project, and how that class becomes a
 * Context. resolve handles type elements and reference expressions, and returns null for library
 * classes or for anything that does not resolve to a class; translate then extracts the class's
 * context through JavaXlExtractor. resolveType lists only PsiReferenceExpression, although resolve
 * also handles PsiTypeElement.
 */
package com.huawei.codemate.codecore.preprocessing.xlcache;

import com.huawei.codemate.codecore.preprocessing.xl.JavaXlExtractor;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.utils.PsiUtils;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiTypeElement;

import java.util.List;
import java.util.Optional;

/**
 * Java语言的上下文解析缓存
 */
public class JavaXlContextFileCache extends XlContextFileCache {
    /**
     * 目前支持的解析类型
     */
    public static final List<Class> resolveType = List.of(PsiReferenceExpression.class);

    /**
     * 将传入的PSI节点解析成Context。
     * 如果不是类节点，返回null。
     *
     * @param clazz psi节点
     * @return Context
     */
    @Override
    protected Context translate(PsiElement clazz) {
        // Only class nodes can be translated; any other node yields null instead of a Context.
        if (!(clazz instanceof PsiClass)) {
            return null;
        }
        return JavaXlExtractor.getContextInClass((PsiClass) clazz, true);
    }

    /**
     * 将传入的PSI节点，解析成在项目中定义的Class PSI。
     * 或解析失败，返回null。
     *
     * @param element PSI节点
     * @return 项目中的Class PSI，解析失败时为null
     */
    @Override
    protected PsiElement resolve(PsiElement element) {
        if (element instanceof PsiTypeElement) {
            PsiTypeElement methodUsed = (PsiTypeElement) element;
            // The declared type is mapped to a project class, and an empty Optional becomes null.
            Optional<PsiClass> classOptional = PsiUtils.getProjectClass(methodUsed.getType());
            return classOptional.orElse(null);
        }
        if (element instanceof PsiReferenceExpression) {
            PsiReferenceExpression refExp = ((PsiReferenceExpression) element);
            // resolve() can return a method, field, variable or null; the instanceof check below
            // rejects all of these, including null, so only class targets continue.
            PsiElement targetElement = refExp.resolve();
            if (!(targetElement instanceof PsiClass)) {
                return null;
            }
            PsiClass psiClazz = (PsiClass) targetElement;
            // Classes that come from libraries are rejected, so only project sources reach the
            // cache.
            return PsiUtils.isProjectFileExcludeLib(psiClazz) ? psiClazz : null;
        }
        return null;

    }

    /**
     * 获取当前类的可解析类型，不可解析的类型将不会抽取以及缓存
     *
     * @return 类
     */
    @Override
    protected List<Class> getResolveType() {
        // Returns the shared static list itself, not a copy.
        return resolveType;
    }
}

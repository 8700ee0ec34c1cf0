/*
 * Extends XlContextFileCache for C++ so that only preprocessor directives are resolved, through
 * the registered C++ goto-declaration handler.
 */
package com.huawei.code.spirit.xl;

import com.huawei.histudio.cpp.lsp.CppGotoDeclarationHandler;
import com.huawei.ideacpp.psi.CPPPpDirective;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.psi.PsiElement;

import java.util.List;

public class OhCppXlContextFileCache extends XlContextFileCache {

    private static final List<Class> types = List.of(CPPPpDirective.class);
    /**
     * Looked up once per instance from the goto-declaration extension point; resolve checks it for
     * null.
     */
    CppGotoDeclarationHandler cppGotoDeclarationHandler = (CppGotoDeclarationHandler) GotoDeclarationHandler.EP_NAME
                                                                  .findExtension(CppGotoDeclarationHandler.class);
    @Override
    protected Context translate(PsiElement element) {
        // Always null, so no element is turned into a Context here.
        return null;
    }

    /**
     * Gives the directive's definition target, or null for other elements or when no handler was
     * found.
     */
    protected PsiElement resolve(PsiElement element) {
        if (cppGotoDeclarationHandler != null) {
            if (element instanceof CPPPpDirective) {
                return cppGotoDeclarationHandler.getDefinitionTarget(element);
            }
        }
        return null;
    }

    @Override
    protected List<Class> getResolveType() {
        return types;
    }

}

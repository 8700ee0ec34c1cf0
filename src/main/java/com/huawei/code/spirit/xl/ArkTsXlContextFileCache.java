/*
 * Turns a reference element into a cross-file Context. resolve follows the element's reference to
 * its target and climbs to the class that encloses it, or else to the interface that does.
 * translate writes that declaration as a signature (its head and member lines), tagged with its
 * file's path.
 */
package com.huawei.code.spirit.xl;

import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.huawei.ace.language.psi.JavaScriptInterfaceDeclaration;
import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

/**
 * Cross-file cache for ArkTS, loaded by name through the reflection service: type references are resolved to the
 * class, struct or interface declaring them, kept as its signature.
 */
public class ArkTsXlContextFileCache extends XlContextFileCache {
    private static final List<Class> TYPES = List.of(JavaScriptReferenceType.class);

    @Override
    protected Context translate(PsiElement resolvedResult) {
        // A declaration with no file or virtual file has no path to tag the context with, so it
        // yields null.
        if (resolvedResult == null || resolvedResult.getContainingFile() == null
            || resolvedResult.getContainingFile().getVirtualFile() == null) {
            return null;
        }
        return new Context(JsTsXLExtractor.declarationSignature(resolvedResult.getText()), "", "", "",
            resolvedResult.getContainingFile().getVirtualFile().getPath());
    }

    @Override
    protected PsiElement resolve(PsiElement element) {
        PsiReference reference = element == null ? null : element.getReference();
        PsiElement target = reference == null ? null : reference.resolve();
        if (target == null) {
            return null;
        }
        // With false, the target itself counts, so a reference straight to a class returns that
        // class. A target inside a member climbs to its class. The interface lookup runs only when
        // no class encloses the target, and it gives null if none is found either.
        PsiElement declaration = PsiTreeUtil.getParentOfType(target, JavaScriptClass.class, false);
        return declaration != null ? declaration
            : PsiTreeUtil.getParentOfType(target, JavaScriptInterfaceDeclaration.class, false);
    }

    @Override
    protected List<Class> getResolveType() {
        return TYPES;
    }
}

/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptFunction: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi.query;

import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.JavaScriptParameterList;
import com.intellij.psi.util.PsiTreeUtil;
import com.huawei.ace.language.psi.JavaScriptPsiElement;

public interface JavaScriptFunction extends JavaScriptPsiElement {
    default JavaScriptParameterList getParameterList() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptParameterList.class);
    }

    default JavaScriptTypeAnnotation getTypeAnnotation() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptTypeAnnotation.class);
    }

    /** Type predicates (x is T) are not parsed by the stand-in, so there is none. */
    default JavaScriptTypeAnnotation getTypePredict() {
        return null;
    }
}

/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptParameterList: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import java.util.List;
import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptParameterList extends JavaScriptPsiElement {
    default List<JavaScriptParameter> getParameterList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JavaScriptParameter.class);
    }
}

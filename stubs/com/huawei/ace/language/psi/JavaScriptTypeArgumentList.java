/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptTypeArgumentList: the types between < and >.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public interface JavaScriptTypeArgumentList extends JavaScriptPsiElement {
    default List<JavaScriptType> getTypeList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JavaScriptType.class);
    }
}

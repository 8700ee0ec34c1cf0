/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptNamedImports: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import java.util.List;
import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptNamedImports extends JavaScriptPsiElement {
    default List<JavaScriptImportedBinding> getImportedBindingList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JavaScriptImportedBinding.class);
    }
}

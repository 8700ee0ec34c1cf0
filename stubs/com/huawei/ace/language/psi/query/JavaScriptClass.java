/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptClass: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi.query;

import com.huawei.ace.language.psi.JavaScriptClassElement;
import java.util.List;
import com.intellij.psi.util.PsiTreeUtil;
import com.huawei.ace.language.psi.JavaScriptNamedElement;

public interface JavaScriptClass extends JavaScriptNamedElement {
    default List<JavaScriptClassElement> getClassElementList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JavaScriptClassElement.class);
    }
}

/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptNamespaceElementImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.intellij.lang.ASTNode;
import java.util.List;
import com.intellij.psi.util.PsiTreeUtil;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;

public class JavaScriptNamespaceElementImpl extends JavaScriptPsiElementImpl implements JavaScriptPsiElement {
    public JavaScriptNamespaceElementImpl(ASTNode node) {
        super(node);
    }

    public List<JavaScriptExportDeclaration> getExportDeclarationList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JavaScriptExportDeclaration.class);
    }
}

/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptNamespaceDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptNamedElement;
import com.intellij.lang.ASTNode;

public class JavaScriptNamespaceDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptNamedElement {
    public JavaScriptNamespaceDeclarationImpl(ASTNode node) {
        super(node);
    }
}

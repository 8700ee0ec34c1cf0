/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptImportSpecifierImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptImportSpecifier;
import com.intellij.lang.ASTNode;

public class JavaScriptImportSpecifierImpl extends JavaScriptPsiElementImpl implements JavaScriptImportSpecifier {
    public JavaScriptImportSpecifierImpl(ASTNode node) {
        super(node);
    }
}

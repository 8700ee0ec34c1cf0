/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptNamedImportsImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptNamedImports;
import com.intellij.lang.ASTNode;

public class JavaScriptNamedImportsImpl extends JavaScriptPsiElementImpl implements JavaScriptNamedImports {
    public JavaScriptNamedImportsImpl(ASTNode node) {
        super(node);
    }
}

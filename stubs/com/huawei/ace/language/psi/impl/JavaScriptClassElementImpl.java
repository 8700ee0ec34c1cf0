/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptClassElementImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.intellij.lang.ASTNode;

public class JavaScriptClassElementImpl extends JavaScriptPsiElementImpl implements JavaScriptClassElement {
    public JavaScriptClassElementImpl(ASTNode node) {
        super(node);
    }
}

/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptArrowFunctionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.intellij.lang.ASTNode;

public class JavaScriptArrowFunctionImpl extends JavaScriptPsiElementImpl implements JavaScriptArrowFunction {
    public JavaScriptArrowFunctionImpl(ASTNode node) {
        super(node);
    }
}

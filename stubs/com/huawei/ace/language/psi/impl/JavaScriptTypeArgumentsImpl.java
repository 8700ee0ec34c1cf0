/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptTypeArgumentsImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptTypeArguments;
import com.intellij.lang.ASTNode;

public class JavaScriptTypeArgumentsImpl extends JavaScriptPsiElementImpl implements JavaScriptTypeArguments {
    public JavaScriptTypeArgumentsImpl(ASTNode node) {
        super(node);
    }
}

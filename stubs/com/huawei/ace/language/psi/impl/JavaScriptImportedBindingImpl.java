/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptImportedBindingImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.intellij.lang.ASTNode;

public class JavaScriptImportedBindingImpl extends JavaScriptPsiElementImpl implements JavaScriptImportedBinding {
    public JavaScriptImportedBindingImpl(ASTNode node) {
        super(node);
    }
}

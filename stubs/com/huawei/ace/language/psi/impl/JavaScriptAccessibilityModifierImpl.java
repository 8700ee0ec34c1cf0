/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptAccessibilityModifierImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptAccessibilityModifier;
import com.intellij.lang.ASTNode;

public class JavaScriptAccessibilityModifierImpl extends JavaScriptPsiElementImpl implements JavaScriptAccessibilityModifier {
    public JavaScriptAccessibilityModifierImpl(ASTNode node) {
        super(node);
    }
}

/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptTypeAnnotationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.intellij.lang.ASTNode;

public class JavaScriptTypeAnnotationImpl extends JavaScriptPsiElementImpl implements JavaScriptTypeAnnotation {
    public JavaScriptTypeAnnotationImpl(ASTNode node) {
        super(node);
    }
}

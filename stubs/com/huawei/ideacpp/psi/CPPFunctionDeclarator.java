/* Stand-in for the OpenHarmony C/C++ language plug-in's PSI element CPPFunctionDeclarator (not served by any registry): the members the plug-in calls. */
package com.huawei.ideacpp.psi;

import com.intellij.psi.PsiElement;

public interface CPPFunctionDeclarator extends PsiElement {
}

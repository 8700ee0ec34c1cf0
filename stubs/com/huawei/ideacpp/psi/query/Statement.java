/* Stand-in for the OpenHarmony C/C++ language plug-in's statement marker (not served by any registry). */
package com.huawei.ideacpp.psi.query;

import com.intellij.psi.PsiElement;

public interface Statement extends PsiElement {
}

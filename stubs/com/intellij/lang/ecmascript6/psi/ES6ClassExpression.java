/* Stand-in for the JavaScript plug-in's ES6ClassExpression PSI element (the plug-in is not in the kotlin-compiler jar). */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.psi.PsiElement;

public interface ES6ClassExpression extends PsiElement {
}

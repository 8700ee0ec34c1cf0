/* Stand-in for the IntelliJ Platform's XmlDocument (XML support, not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlDocument extends PsiElement {
    XmlTag getRootTag();
}

/* Stand-in for the IntelliJ Platform's XmlTag (XML support, not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends PsiElement {
    XmlTag[] getSubTags();

    XmlTag findFirstSubTag(String name);

    XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);

    XmlTag addSubTag(XmlTag subTag, boolean first);

    XmlTagValue getValue();
}

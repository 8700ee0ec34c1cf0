/* Stand-in for the IntelliJ Platform's XmlFileImpl (XML support, not in the kotlin-compiler jar): only the members the plug-in calls.
   The host registers no XML language, so no file of the host is an XML file. */
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;

public abstract class XmlFileImpl implements PsiFile {
    public abstract XmlDocument getDocument();
}

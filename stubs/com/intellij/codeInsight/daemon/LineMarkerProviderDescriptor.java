/* Stand-in for the IntelliJ Platform's named line marker provider (shown in the gutter settings). */
package com.intellij.codeInsight.daemon;

import javax.swing.Icon;

public abstract class LineMarkerProviderDescriptor implements LineMarkerProvider {
    public abstract String getName();

    public Icon getIcon() {
        return null;
    }
}

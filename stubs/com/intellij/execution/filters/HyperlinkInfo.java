/* Stand-in for the IntelliJ Platform's console HyperlinkInfo (not in the kotlin-compiler jar). */
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

/** What a link in the console does when clicked. */
public interface HyperlinkInfo {
    void navigate(Project project);
}

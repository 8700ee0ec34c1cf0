/* Stand-in for the IntelliJ Platform's ContentRevision (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.VcsException;

/** The content of a file at one revision. */
public interface ContentRevision {
    String getContent() throws VcsException;
}

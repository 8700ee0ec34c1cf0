/* Stand-in for the IntelliJ Platform's CommitExecutor (not in the kotlin-compiler jar). */
package com.intellij.openapi.vcs.changes;

/** A way of committing other than the plain commit (null for the plain one). */
public interface CommitExecutor {
    String getActionText();
}

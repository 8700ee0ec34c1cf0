/* Stand-in for the IntelliJ Platform's CommitContext (not in the kotlin-compiler jar). */
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.util.UserDataHolderBase;

/** Data shared by the check-in handlers of one commit. */
public class CommitContext extends UserDataHolderBase {
}

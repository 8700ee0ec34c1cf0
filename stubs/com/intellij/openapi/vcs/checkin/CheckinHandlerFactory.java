/* Stand-in for the IntelliJ Platform's CheckinHandlerFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;

/** Registered as the checkinHandlerFactory extension; makes a handler for each commit. */
public abstract class CheckinHandlerFactory {
    public abstract CheckinHandler createHandler(CheckinProjectPanel panel, CommitContext commitContext);
}

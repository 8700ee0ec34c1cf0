/* Stand-in for the IntelliJ Platform's ProgramRunner (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.runners;

import com.intellij.execution.ui.RunContentDescriptor;

public interface ProgramRunner {
    /** Told when a run has started, with its descriptor. */
    interface Callback {
        void processStarted(RunContentDescriptor descriptor);
    }
}

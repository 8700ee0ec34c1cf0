/* Stand-in for the IntelliJ Platform's RunContentDescriptor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public class RunContentDescriptor {
    private final ExecutionConsole console;

    private final ProcessHandler processHandler;

    private final String displayName;

    public RunContentDescriptor(ExecutionConsole console, ProcessHandler processHandler, String displayName) {
        this.console = console;
        this.processHandler = processHandler;
        this.displayName = displayName;
    }

    public ExecutionConsole getExecutionConsole() {
        return console;
    }

    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public String getDisplayName() {
        return displayName;
    }
}

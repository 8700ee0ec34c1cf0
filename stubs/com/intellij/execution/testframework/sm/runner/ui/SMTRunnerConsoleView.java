/* Stand-in for the IntelliJ Platform's SMTRunnerConsoleView (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.ui.ExecutionConsole;

import javax.swing.JComponent;

public class SMTRunnerConsoleView implements ExecutionConsole {
    private final SMTestRunnerResultsForm resultsViewer;

    public SMTRunnerConsoleView(SMTestRunnerResultsForm resultsViewer) {
        this.resultsViewer = resultsViewer;
    }

    public SMTestRunnerResultsForm getResultsViewer() {
        return resultsViewer;
    }

    @Override
    public JComponent getComponent() {
        return resultsViewer;
    }

    @Override
    public JComponent getPreferredFocusableComponent() {
        return resultsViewer;
    }
}

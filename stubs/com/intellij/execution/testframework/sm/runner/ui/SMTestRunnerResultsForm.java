/* Stand-in for the IntelliJ Platform's SMTestRunnerResultsForm (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;

import javax.swing.JPanel;

public class SMTestRunnerResultsForm extends JPanel implements TestResultsViewer {
    private final SMTestProxy root;

    public SMTestRunnerResultsForm(SMTestProxy root) {
        this.root = root;
    }

    @Override
    public SMTestProxy getTestsRootNode() {
        return root;
    }
}

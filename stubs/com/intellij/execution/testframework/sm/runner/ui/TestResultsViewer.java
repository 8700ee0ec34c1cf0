/* Stand-in for the IntelliJ Platform's TestResultsViewer (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;

public interface TestResultsViewer {
    SMTestProxy getTestsRootNode();
}

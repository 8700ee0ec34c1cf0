/* Stand-in for the IntelliJ Platform's TestStateInfo (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.testframework.sm.runner.states;

public interface TestStateInfo {
    enum Magnitude {
        SKIPPED_INDEX, COMPLETE_INDEX, NOT_RUN_INDEX, RUNNING_INDEX, TERMINATED_INDEX, IGNORED_INDEX, FAILED_INDEX,
        ERROR_INDEX, PASSED_INDEX
    }
}

/* Stand-in for the IntelliJ Platform's CoverageSuiteListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.coverage;

public interface CoverageSuiteListener {
    default void coverageGathered(CoverageSuite suite) {
    }

    default void beforeSuiteChosen() {
    }

    default void afterSuiteChosen() {
    }
}

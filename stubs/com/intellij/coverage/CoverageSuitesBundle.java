/* Stand-in for the IntelliJ Platform's CoverageSuitesBundle (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

/** The suites shown in the editor (here one). */
public class CoverageSuitesBundle {
    private final CoverageSuite suite;

    public CoverageSuitesBundle(CoverageSuite suite) {
        this.suite = suite;
    }

    public ProjectData getCoverageData() {
        return suite.getCoverageData(null);
    }
}

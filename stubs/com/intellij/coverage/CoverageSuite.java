/* Stand-in for the IntelliJ Platform's CoverageSuite (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;

/** Coverage data of one run, as the coverage agent gathered it. */
public class CoverageSuite {
    private final Project project;

    private final String presentableName;

    private final ProjectData data;

    public CoverageSuite(Project project, String presentableName, ProjectData data) {
        this.project = project;
        this.presentableName = presentableName;
        this.data = data;
    }

    public Project getProject() {
        return project;
    }

    public String getPresentableName() {
        return presentableName;
    }

    public ProjectData getCoverageData(CoverageDataManager manager) {
        return data;
    }
}

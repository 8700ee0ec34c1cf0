/* Stand-in for the Maven plug-in's MavenRunnerParameters (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.execution;

import java.util.ArrayList;
import java.util.List;

public class MavenRunnerParameters {
    private String workingDirPath;

    private List<String> goals = new ArrayList<>();

    private String pomFileName;

    public String getWorkingDirPath() {
        return workingDirPath;
    }

    public void setWorkingDirPath(String workingDirPath) {
        this.workingDirPath = workingDirPath;
    }

    public List<String> getGoals() {
        return goals;
    }

    public void setGoals(List<String> goals) {
        this.goals = new ArrayList<>(goals);
    }

    public String getPomFileName() {
        return pomFileName;
    }

    public void setPomFileName(String pomFileName) {
        this.pomFileName = pomFileName;
    }
}

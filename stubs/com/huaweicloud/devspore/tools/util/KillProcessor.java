/*
 * Stand-in for the code agent tool library's process killer (com.huaweicloud.devspore.tools.util), which no registry
 * serves: ends the processes (and their children) the code agent's shell commands started, by process id.
 */
package com.huaweicloud.devspore.tools.util;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class KillProcessor {
    private final Project project;

    public KillProcessor(Project project) {
        this.project = project;
    }

    /** Ends each process of the list and its descendants; ids that are not numbers or not alive are skipped. */
    public void killAllProcess(List<String> pids) {
        if (pids == null) {
            return;
        }
        for (String pid : new ArrayList<>(pids)) {
            try {
                ProcessHandle.of(Long.parseLong(pid.trim())).ifPresent(handle -> {
                    handle.descendants().forEach(ProcessHandle::destroyForcibly);
                    handle.destroyForcibly();
                });
            } catch (NumberFormatException e) {
                // not a process id
            }
        }
    }

    public Project getProject() {
        return project;
    }
}

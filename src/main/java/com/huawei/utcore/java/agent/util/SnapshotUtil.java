/*
 * Stores in the project's WorkFlowContext whichever of the stored and incoming snapshots has fewer
 * compile errors.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.java.agent.bean.Snapshot;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

public class SnapshotUtil {
    public static void refreshSnapshot(Project project, Snapshot newSnapShot) {
        Snapshot lstSnapshot = WorkFlowContext.getInstance(project).getSnapshot();
        // Ties favour the new snapshot: stored 2 and new 2 stores the new one, while stored 1 and
        // new 3 keeps the stored one.
        if (lstSnapshot.getCompileErrorNum() < newSnapShot.getCompileErrorNum()) {
            WorkFlowContext.getInstance(project).setSnapshot(lstSnapshot);
        } else {
            WorkFlowContext.getInstance(project).setSnapshot(newSnapShot);
        }
    }
}

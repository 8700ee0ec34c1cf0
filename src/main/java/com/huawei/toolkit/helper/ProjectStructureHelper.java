package com.huawei.toolkit.helper;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.IdeFocusManager;

import org.apache.commons.lang3.ObjectUtils;

public class ProjectStructureHelper {
    /**
     * Get the last focus project, or the default project if no frame was focused
     * @return Project
     */
    public static Project getLastFocusProject() {
        // The focused frame is looked up twice; both lookups must agree for the project to come
        // from that frame.
        return ObjectUtils.isEmpty(IdeFocusManager.findInstance().getLastFocusedFrame())
                ? ProjectManager.getInstance().getDefaultProject()
                : IdeFocusManager.findInstance().getLastFocusedFrame().getProject();
    }

}

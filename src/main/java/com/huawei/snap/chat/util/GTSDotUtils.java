/*
 * Maps menu task types to display labels for event recording. The event recording method takes a
 * DotEntity and a Project.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GTSDotUtils {
    private static final Logger log = LoggerFactory.getLogger(GTSDotUtils.class);

    public static void recordCommonEvent(DotEntity dotEntity, Project project) {
    }

    /**
     * Compares against each MenuTaskEnum type ignoring case and returns the matching label. A null
     * or unmatched value falls through to an empty string, because equalsIgnoreCase(null) returns
     * false.
     */
    public static String getExtended5(String menuTask) {
        if (MenuTaskEnum.DEBUG.getType().equalsIgnoreCase(menuTask)) {
            return "代码调试";
        } else if (MenuTaskEnum.UT.getType().equalsIgnoreCase(menuTask)) {
            return "Generate Test";
        } else if (MenuTaskEnum.CHAT.getType().equalsIgnoreCase(menuTask)) {
            return "问答区的代码生成";
        } else if (MenuTaskEnum.EXPLAIN.getType().equalsIgnoreCase(menuTask)) {
            return "代码解释";
        } else if (MenuTaskEnum.CODE_COMMENT.getType().equalsIgnoreCase(menuTask)) {
            return "代码注释";
        } else {
            return "";
        }
    }
}

/* Stand-in for the IntelliJ Platform's EditorSettings (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

/** The settings of one editor. */
public interface EditorSettings {
    int getTabSize(Project project);
}

/* Stand-in for the IntelliJ Platform's FileEditorProvider (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Registered as the fileEditorProvider extension: makes editor tabs for the files it accepts. */
public interface FileEditorProvider {
    boolean accept(Project project, VirtualFile file);

    FileEditor createEditor(Project project, VirtualFile file);

    String getEditorTypeId();

    FileEditorPolicy getPolicy();
}

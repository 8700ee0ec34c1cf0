/* Stand-in for the IntelliJ Platform's CheckinProjectPanel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

/** The commit dialog: its project and the files chosen for the commit. */
public interface CheckinProjectPanel {
    Project getProject();

    Collection<VirtualFile> getVirtualFiles();
}

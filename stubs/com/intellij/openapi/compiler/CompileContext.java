/* Stand-in for the IntelliJ Platform's CompileContext (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.compiler;

import com.intellij.openapi.project.Project;

public interface CompileContext {
    Project getProject();
}

/* Stand-in for the IntelliJ Platform's CompileStatusNotification (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.compiler;

public interface CompileStatusNotification {
    void finished(boolean aborted, int errors, int warnings, CompileContext compileContext);
}

/* Stand-in for the IntelliJ Platform's window manager; the host shows no windows, so no project has a frame. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Frame;

public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public IdeFrame getIdeFrame(Project project) {
        return null;
    }

    public Frame getFrame(Project project) {
        return null;
    }
}

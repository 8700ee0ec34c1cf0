/* Stand-in for the IntelliJ Platform's ActionGroup (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    protected ActionGroup() {
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}

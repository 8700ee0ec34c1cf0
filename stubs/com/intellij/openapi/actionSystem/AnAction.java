/* Stand-in for the IDE's action: a text and what it does when performed. */
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private String text;

    protected AnAction() {
    }

    protected AnAction(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void update(AnActionEvent e) {
    }

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    public abstract void actionPerformed(AnActionEvent e);
}

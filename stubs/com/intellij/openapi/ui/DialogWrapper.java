/* Stand-in for the IntelliJ Platform's DialogWrapper (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

/**
 * Not shown on a screen: showing prints the title, tagged "[dialog]", and takes the answer the host was given
 * ("ok" when none).
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;

    public static final int CANCEL_EXIT_CODE = 1;

    private final Disposable disposable = Disposer.newDisposable("dialog");

    private String title = "";

    private int exitCode = CANCEL_EXIT_CODE;

    private boolean okActionEnabled = true;

    protected DialogWrapper(Project project) {
    }

    protected DialogWrapper(Project project, boolean canBeParent) {
    }

    protected DialogWrapper(boolean canBeParent) {
    }

    protected void init() {
        createCenterPanel();
    }

    protected abstract JComponent createCenterPanel();

    protected JComponent createSouthPanel() {
        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    protected void setOKButtonText(String text) {
    }

    protected void setCancelButtonText(String text) {
    }

    public void setResizable(boolean resizable) {
    }

    protected void setOKActionEnabled(boolean enabled) {
        okActionEnabled = enabled;
    }

    public boolean isOKActionEnabled() {
        return okActionEnabled;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    public void show() {
        String answer = host.Dialogs.answer(getClass().getSimpleName(), title);
        if ("ok".equals(answer) && okActionEnabled) {
            doOKAction();
        } else {
            doCancelAction();
        }
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }

    protected void doOKAction() {
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        Disposer.dispose(disposable);
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }
}

/* Stand-in for the IntelliJ Platform's DialogWrapper (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Not shown on a screen: showing prints the title, tagged "[dialog]", and takes the answer the host was given
 * ("ok" when none).
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;

    public static final int CANCEL_EXIT_CODE = 1;

    public enum IdeModalityType {
        IDE, PROJECT, MODELESS
    }

    protected final Action myOKAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent event) {
            doOKAction();
        }
    };

    protected final Action myCancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent event) {
            doCancelAction();
        }
    };

    private final Map<Action, JButton> buttons = new HashMap<>();

    private final JPanel contentPanel = new JPanel(new BorderLayout());

    private boolean modal = true;

    private boolean showing;

    private final Disposable disposable = Disposer.newDisposable("dialog");

    private String title = "";

    private int exitCode = CANCEL_EXIT_CODE;

    private boolean okActionEnabled = true;

    private JComponent southPanel;

    /**
     * The project argument is ignored, as are the canBeParent arguments of the next two
     * constructors.
     */
    protected DialogWrapper(Project project) {
    }

    protected DialogWrapper(Project project, boolean canBeParent) {
    }

    protected DialogWrapper(boolean canBeParent) {
    }

    protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
        modal = ideModalityType != IdeModalityType.MODELESS;
    }

    /**
     * No window is built; the OK and Cancel buttons are created only so that getButton can return
     * them, and they are not placed in any panel.
     */
    protected void init() {
        JComponent center = createCenterPanel();
        if (center != null) {
            contentPanel.add(center, BorderLayout.CENTER);
        }
        buttons.put(myOKAction, new JButton(myOKAction));
        buttons.put(myCancelAction, new JButton(myCancelAction));
        southPanel = createSouthPanel();
    }

    protected JButton getButton(Action action) {
        return buttons.get(action);
    }

    protected JPanel getContentPanel() {
        return contentPanel;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean isShowing() {
        return showing;
    }

    protected abstract JComponent createCenterPanel();

    /**
     * Returns null here, while the platform builds the dialog's button row; a subclass that
     * overrides it supplies the only buttons show() searches.
     */
    protected JComponent createSouthPanel() {
        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The text is ignored, as is the argument of the next two setters; the platform relabels the
     * button or changes resizing.
     */
    protected void setOKButtonText(String text) {
    }

    protected void setCancelButtonText(String text) {
    }

    public void setResizable(boolean resizable) {
    }

    /**
     * Only a flag read by show(); the OK action object itself stays enabled, and doOKAction closes
     * with OK whatever the flag says.
     */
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
        showing = true;
        String answer = host.Dialogs.answer(getClass().getSimpleName(), title);
        JButton own = button(southPanel, answer);
        if (own != null) { // the answer names a button of the dialog's own button row: the user clicks it
            own.doClick();
        } else if ("ok".equals(answer) && okActionEnabled) {
            doOKAction();
        } else {
            doCancelAction();
        }
    }

    private static JButton button(java.awt.Component component, String text) {
        if (component instanceof JButton && text.equals(((JButton) component).getText())) {
            return (JButton) component;
        }
        if (component instanceof java.awt.Container) {
            for (java.awt.Component child : ((java.awt.Container) component).getComponents()) {
                JButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        showing = false;
        dispose();
    }

    protected void dispose() {
        Disposer.dispose(disposable);
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }
}

/* Stand-in for the IntelliJ Platform's WriteCommandAction (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;

/** Runs the action as a command under the write lock of the core application. */
public abstract class WriteCommandAction<T> {
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        ApplicationManager.getApplication().invokeAndWait(() -> ApplicationManager.getApplication().runWriteAction(
            () -> CommandProcessor.getInstance().executeCommand(project, runnable, null, null)),
            ModalityState.defaultModalityState());
    }

    /**
     * The command name, group id and files are ignored here, unlike the platform, which uses them
     * to name and group the undoable command.
     */
    public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable,
        com.intellij.psi.PsiFile... files) {
        runWriteCommandAction(project, runnable);
    }

    public static <T> T runWriteCommandAction(Project project, Computable<T> computable) {
        Object[] result = new Object[1];
        runWriteCommandAction(project, () -> {
            result[0] = computable.compute();
        });
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    public static <T, E extends Throwable> T writeCommandAction(Project project, ThrowableComputable<T, E> computable)
        throws E {
        return ApplicationManager.getApplication().runWriteAction(computable);
    }

    public static Builder writeCommandAction(Project project) {
        return new Builder(project);
    }

    /** A write command on a project, run with run(). */
    public static final class Builder {
        private final Project project;

        private Builder(Project project) {
            this.project = project;
        }

        public <E extends Throwable> void run(com.intellij.util.ThrowableRunnable<E> action) throws E {
            Throwable[] failure = new Throwable[1];
            runWriteCommandAction(project, () -> {
                try {
                    action.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            if (failure[0] != null) {
                @SuppressWarnings("unchecked") E e = (E) failure[0];
                throw e;
            }
        }
    }
}

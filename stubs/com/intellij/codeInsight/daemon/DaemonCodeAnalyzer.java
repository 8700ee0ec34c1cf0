/* Stand-in for the IDE's code analysis service. */
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;
import java.util.List;

public abstract class DaemonCodeAnalyzer {
    /** Analysis passes starting and ending, on the project's message bus. */
    public static final Topic<DaemonListener> DAEMON_EVENT_TOPIC = new Topic<>("DAEMON_EVENT_TOPIC",
        DaemonListener.class);

    public static DaemonCodeAnalyzer getInstance(Project project) {
        return DaemonCodeAnalyzerImpl.forProject(project);
    }

    public abstract void restart(PsiFile file);

    public abstract void restart();

    /** Tells the project's DAEMON_EVENT_TOPIC listeners that a pass ran (the host's pass ends at once). */
    protected static void passRan(Project project) {
        DaemonListener publisher = project.getMessageBus().syncPublisher(DAEMON_EVENT_TOPIC);
        publisher.daemonStarting(List.of());
        publisher.daemonFinished();
        publisher.daemonFinished(List.of());
    }

    /** Told when an analysis pass starts and ends. */
    public interface DaemonListener {
        default void daemonStarting(Collection<? extends FileEditor> fileEditors) {
        }

        default void daemonFinished() {
        }

        default void daemonFinished(Collection<? extends FileEditor> fileEditors) {
        }

        default void daemonCancelEventOccurred(String reason) {
        }
    }
}

/*
 * Stand-in for the IDE's background code analysis (com.intellij.codeInsight.daemon.DaemonCodeAnalyzer), missing from
 * the core jar. The host runs no highlighting passes, so a restart is one pass that ends at once: daemonStarting and
 * daemonFinished go to the DAEMON_EVENT_TOPIC listeners of the project's message bus.
 */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaemonCodeAnalyzer {
    public static final Topic<DaemonListener> DAEMON_EVENT_TOPIC = new Topic<>("DAEMON_EVENT_TOPIC",
        DaemonListener.class);

    private static final Map<Project, DaemonCodeAnalyzer> INSTANCES = new ConcurrentHashMap<>();

    private final Project project;

    protected DaemonCodeAnalyzer(Project project) {
        this.project = project;
    }

    public static DaemonCodeAnalyzer getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, DaemonCodeAnalyzer::new);
    }

    /** Re-analyses every open file. */
    public void restart() {
        pass();
    }

    /** Re-analyses the file. */
    public void restart(PsiFile file) {
        pass();
    }

    private void pass() {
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

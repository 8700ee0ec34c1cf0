/* Stand-in for the IntelliJ Platform's ProcessHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches an operating-system process: tells its listeners of start, each output line and the end. */
public class ProcessHandler {
    private final Process process;

    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();

    public ProcessHandler(Process process) {
        this.process = process;
    }

    public void addProcessListener(ProcessListener listener) {
        listeners.add(listener);
    }

    public boolean isProcessTerminated() {
        return !process.isAlive();
    }

    /** Reads the process output (stderr merged into stdout by the caller's builder) until it ends; returns the exit code. */
    public int startNotifyAndWait() throws IOException, InterruptedException {
        for (ProcessListener listener : listeners) {
            listener.startNotified(new ProcessEvent(this, null, 0));
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (ProcessListener listener : listeners) {
                    // Each line goes out as STDOUT with "\n" added; the platform passes raw
                    // chunks, keeping stdout and stderr apart.
                    listener.onTextAvailable(new ProcessEvent(this, line + "\n", 0), ProcessOutputTypes.STDOUT);
                }
            }
        }
        int exitCode = process.waitFor();
        for (ProcessListener listener : listeners) {
            listener.processTerminated(new ProcessEvent(this, null, exitCode));
        }
        return exitCode;
    }
}

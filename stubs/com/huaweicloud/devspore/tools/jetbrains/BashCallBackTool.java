/*
 * Stand-in for the code agent tool library's shell tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: runs the command for real (bash -c, or Git Bash / cmd on Windows) in the given folder, hands each output line
 * to the callback as it comes, and completes with the whole output; a background command is kept in BashUtils and
 * answered with its shell id at once.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.huaweicloud.devspore.tools.util.BashUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BashCallBackTool {
    /** The Git Bash executable found for the project (Windows). */
    public static final Key<String> GIT_PATH_KEY = Key.create("codeagent.git.bash.path");

    /** What the caller is told while a command runs. */
    public static class ExecutionCallback {
        private Consumer<String> outputLog = line -> { };

        private Consumer<String> errorLog = line -> { };

        private Consumer<String> failure = message -> { };

        private String pid;

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getPid() {
            return pid;
        }

        public ExecutionCallback onOutputLog(Consumer<String> consumer) {
            this.outputLog = consumer;
            return this;
        }

        public ExecutionCallback onErrorLog(Consumer<String> consumer) {
            this.errorLog = consumer;
            return this;
        }

        public ExecutionCallback onFailure(Consumer<String> consumer) {
            this.failure = consumer;
            return this;
        }
    }

    /** A command to run. */
    public static class BashRequest {
        private final String command;

        private final String description;

        private final long timeout;

        private final String dirPath;

        private final boolean background;

        public BashRequest(String command, String description, long timeout, String dirPath, boolean background) {
            this.command = command;
            this.description = description;
            this.timeout = timeout;
            this.dirPath = dirPath;
            this.background = background;
        }

        public String getCommand() {
            return command;
        }

        public String getDescription() {
            return description;
        }
    }

    public CompletableFuture<String> executeBash(BashRequest request, ExecutionCallback callback, Project project) {
        CompletableFuture<String> result = new CompletableFuture<>();
        if (request.command == null || request.command.isBlank()) {
            callback.failure.accept("Error: command is empty");
            result.complete("Error: command is empty");
            return result;
        }
        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(shell(request.command, project));
            if (request.dirPath != null) {
                builder.directory(new File(request.dirPath));
            }
            process = builder.start();
        } catch (IOException e) {
            callback.failure.accept("Error: " + e.getMessage());
            result.complete("Error: " + e.getMessage());
            return result;
        }
        callback.setPid(String.valueOf(process.pid()));
        StringBuilder output = new StringBuilder();
        if (request.background) {
            String shellId = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            BashUtils.Shell shell = new BashUtils.Shell(process, request.command);
            BashUtils.register(shellId, shell);
            pump(process.getInputStream(), line -> {
                shell.append(line);
                callback.outputLog.accept(line);
            });
            pump(process.getErrorStream(), line -> {
                shell.append(line);
                callback.errorLog.accept(line);
            });
            result.complete("Command running in background with ID: " + shellId);
            return result;
        }
        Thread out = pump(process.getInputStream(), line -> {
            synchronized (output) {
                output.append(line).append('\n');
            }
            callback.outputLog.accept(line);
        });
        Thread err = pump(process.getErrorStream(), line -> {
            synchronized (output) {
                output.append(line).append('\n');
            }
            callback.errorLog.accept(line);
        });
        CompletableFuture.runAsync(() -> {
            try {
                boolean done = process.waitFor(request.timeout <= 0 ? 600000 : request.timeout, TimeUnit.MILLISECONDS);
                if (!done) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
                out.join(1000);
                err.join(1000);
                String text;
                synchronized (output) {
                    text = output.toString();
                }
                if (!done) {
                    text += "Command timed out after " + request.timeout + " ms";
                } else if (process.exitValue() != 0) {
                    text += "Exit code " + process.exitValue();
                }
                result.complete(text);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result.complete(output.toString());
            }
        });
        return result;
    }

    private static List<String> shell(String command, Project project) {
        List<String> cmd = new ArrayList<>();
        boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
        String gitBash = project == null ? null : project.getUserData(GIT_PATH_KEY);
        if (windows && (gitBash == null || gitBash.isEmpty())) {
            cmd.add("cmd");
            cmd.add("/c");
        } else {
            cmd.add(windows ? gitBash : new File("/bin/bash").exists() ? "/bin/bash" : "/bin/sh");
            cmd.add("-c");
        }
        cmd.add(command);
        return cmd;
    }

    private static Thread pump(InputStream stream, Consumer<String> consumer) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        }, "bash-output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}

/* Stand-in for the IDE's command line: program, arguments, folder and environment of a process to start. */
package com.intellij.execution.configurations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    private String exePath;

    private final List<String> parameters = new ArrayList<>();

    private final Map<String, String> environment = new HashMap<>();

    private File workDirectory;

    public GeneralCommandLine() {
    }

    public GeneralCommandLine(String... command) {
        this(Arrays.asList(command));
    }

    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) {
            exePath = command.get(0);
            parameters.addAll(command.subList(1, command.size()));
        }
    }

    public GeneralCommandLine withExePath(String exePath) {
        this.exePath = exePath;
        return this;
    }

    public GeneralCommandLine withParameters(String... params) {
        parameters.addAll(Arrays.asList(params));
        return this;
    }

    public GeneralCommandLine withParameters(List<String> params) {
        parameters.addAll(params);
        return this;
    }

    public GeneralCommandLine withEnvironment(Map<String, String> env) {
        environment.putAll(env);
        return this;
    }

    public GeneralCommandLine withWorkDirectory(String path) {
        workDirectory = path == null ? null : new File(path);
        return this;
    }

    public String getExePath() {
        return exePath;
    }

    public List<String> getCommand() {
        List<String> command = new ArrayList<>();
        command.add(exePath);
        command.addAll(parameters);
        return command;
    }

    /**
     * Joins with plain spaces and quotes nothing, unlike the platform, which quotes arguments that
     * hold spaces.
     */
    public String getCommandLineString() {
        return String.join(" ", getCommand());
    }

    /**
     * Throws IOException here, where the platform's method throws ExecutionException.
     */
    public Process createProcess() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(getCommand());
        builder.environment().putAll(environment);
        if (workDirectory != null) {
            builder.directory(workDirectory);
        }
        return builder.start();
    }
}

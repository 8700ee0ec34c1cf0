package com.huawei.codeelf.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plug-in under the host stand-in on a folder with a script, as the README's start command does, and
 * returns what it printed.
 */
final class HostRun {
    private HostRun() {
    }

    static List<String> run(Path folder, String... commands) throws IOException, InterruptedException {
        return run(folder, List.of(), commands);
    }

    /** The same with Java options for the host (e.g. system properties of the stand-ins). */
    static List<String> run(Path folder, List<String> options, String... commands)
        throws IOException, InterruptedException {
        // quit makes the host exit. Output is read to its end before waiting, so without quit the
        // read would not return.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        List<String> command = new java.util.ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(options);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(),
            script.toString()));
        // stderr is merged into the output, so errors appear in the returned lines.
        Process process = new ProcessBuilder(command)
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The 120-second limit starts only after the output has ended; a host still running then
        // is killed.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output.lines().toList();
    }
}

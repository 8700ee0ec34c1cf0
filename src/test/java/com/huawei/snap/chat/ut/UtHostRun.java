package com.huawei.snap.chat.ut;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plug-in under the host stand-in, as the IDE of the given build (its build.txt), on the folder's "project"
 * folder, signs in, runs the commands and returns what it printed.
 */
final class UtHostRun {
    static final String PAGE_LOADED = "post SnapChat {\"type\":\"agreeDisclaimer\"}\n"
        + "post SnapChat {\"type\":\"webLoadComplete\"}";

    private UtHostRun() {
    }

    static String run(Path folder, String build, String... commands) throws IOException, InterruptedException {
        Path home = Files.createDirectories(folder.resolve("home"));
        Files.writeString(home.resolve("build.txt"), build);
        String login = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}\nwait 2500\n";
        Path script = Files.writeString(folder.resolve("script.txt"), login + String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Didea.home.path=" + home, "-cp", System.getProperty("java.class.path"), "host.Host",
            folder.resolve("project").toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output;
    }
}

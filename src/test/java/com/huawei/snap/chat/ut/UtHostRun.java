package com.huawei.snap.chat.ut;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plug-in under the host stand-in, as the IDE of the given build (its build.txt), on the folder's "project"
 * folder, signs in, runs the commands and returns what it printed.
 */
final class UtHostRun {
    /**
     * The embedded newline makes this single argument two lines of the script, so the disclaimer
     * is agreed before the page reports it has loaded.
     */
    static final String PAGE_LOADED = "post SnapChat {\"type\":\"agreeDisclaimer\"}\n"
        + "post SnapChat {\"type\":\"webLoadComplete\"}";

    /** The chat page's agent picked (the UT actions ask for one once the chat window is open). */
    static final String AGENT_CHOSEN = "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":"
        + "\\\"CodeMate\\\"}\"}";

    private UtHostRun() {
    }

    static String run(Path folder, String build, String... commands) throws IOException, InterruptedException {
        return start(folder, build, "", commands);
    }

    /**
     * Runs the DevEco Studio edition of the plug-in (what the build's deveco profile writes: Harmony support on, the
     * plug-in for IDE builds from 223.0), its two resources first on the class path, under the host as DevEco Studio.
     */
    static String runDevEco(Path folder, String... commands) throws IOException, InterruptedException {
        // The copies are edition/META-INF/plugin.xml and edition/env_version.properties. The
        // edition folder goes before the test class path, so resource lookups find these copies
        // before the originals.
        Path edition = Files.createDirectories(folder.resolve("edition/META-INF"));
        // Only an all-digit since-build value is rewritten. Any other value leaves the copy
        // unchanged.
        Files.writeString(edition.resolve("plugin.xml"), resource("/META-INF/plugin.xml")
            .replaceFirst("since-build=\"\\d+\"", "since-build=\"223.0\""));
        Files.writeString(edition.resolveSibling("env_version.properties"), resource("/env_version.properties")
            .replace("supportHarmony=false", "supportHarmony=true"));
        return start(folder, "DS-251.23774", edition.getParent() + File.pathSeparator, commands);
    }

    private static String resource(String name) throws IOException {
        // A missing resource makes getResourceAsStream return null, and readAllBytes then throws a
        // NullPointerException.
        try (InputStream in = UtHostRun.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String start(Path folder, String build, String classPathFirst, String... commands)
        throws IOException, InterruptedException {
        Path home = Files.createDirectories(folder.resolve("home"));
        Files.writeString(home.resolve("build.txt"), build);
        // Sign-in is always the first command, and the given commands start 2.5 s after it.
        String login = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}\nwait 2500\n";
        Path script = Files.writeString(folder.resolve("script.txt"), login + String.join("\n", commands) + "\nquit\n");
        // classPathFirst is either empty or already ends with the path separator, so it can be
        // prefixed as is.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Didea.home.path=" + home, "-cp", classPathFirst + System.getProperty("java.class.path"), "host.Host",
            folder.resolve("project").toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // Output, with stderr merged in, is read to its end before waiting. If the 120 s run times
        // out, the process is killed and the output is still returned without failing.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output;
    }
}

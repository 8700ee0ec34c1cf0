/*
 * Starts the host in a child JVM on a temporary project with two generated Java classes. A script
 * makes the host open one file, wait and quit, and the test then reads the index file left behind.
 * The child runs on the test's own class path, and its merged stdout and stderr become the message
 * of every assertion. A missing index therefore comes with the host's whole log.
 */
package com.huawei.codemate.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * From the host start: opening the project indexes its code for local code search under
 * .idea/.workspace_index, chunk by chunk with their MinHash signatures.
 */
class WorkspaceIndexTest {
    @Test
    void projectOpenWritesTheWorkspaceIndex(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Account.java"), javaClass("Account"));
        Files.writeString(folder.resolve("src/Bank.java"), javaClass("Bank"));
        // The 3000 ms wait gives indexing time to write the file before quit ends the host;
        // without it the index may not exist yet.
        Path script = Files.writeString(folder.resolve("script.txt"), "open src/Bank.java\nwait 3000\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // readAllBytes returns only when the child closes its output, so waitFor then just yields
        // the exit code, which must be zero.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        Path index = folder.resolve(".idea/.workspace_index/index.json");
        assertTrue(Files.exists(index), output);
        String json = Files.readString(index);
        assertTrue(json.contains("Account.java") && json.contains("Bank.java") && json.contains("minHashSig"), json);
    }

    /** A class of thirty small methods, long enough for several chunks. */
    static String javaClass(String name) {
        StringBuilder sb = new StringBuilder("public class " + name + " {\n");
        // Each method takes three lines, so the class is 1 + 30 × 3 + 1 = 92 lines.
        for (int i = 0; i < 30; i++) {
            sb.append("    int value").append(i).append("(int x) {\n        return x + ").append(i).append(";\n    }\n");
        }
        return sb.append("}\n").toString();
    }
}

/*
 * Starts the host main class in a separate JVM on this test's classpath with a two-line script,
 * waits for it to exit, and looks in its output lines for the plug-in's load message, the echoed
 * word and the close message.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Starts the plug-in under the host stand-in on a folder, as the README's start command does.
 */
class HostStartTest {
    @Test
    void startsOnFolderRunsScriptAndQuits(@TempDir Path folder) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), "echo hello\nquit\n");
        // Merging stderr into stdout leaves one stream to drain, so the child cannot block on a
        // full error pipe while the test reads its output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        List<String> lines = output.lines().toList();
        assertTrue(lines.contains("[plugin] com.huawei.codemate CodeArts Snap loaded on " + folder.toRealPath()), output);
        assertTrue(lines.contains("[echo] hello"), output);
        assertTrue(lines.contains("[host] closed"), output); // the plug-in's shutdown hooks may still log after it
    }
}

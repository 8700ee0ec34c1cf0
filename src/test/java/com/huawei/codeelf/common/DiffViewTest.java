package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job: the diff view of a code task: the page's finished answer for the selected lines becomes a generated copy of the
 * file with those lines replaced, which opens in a diff against the file.
 */
class DiffViewTest {
    @Test
    void showsTheAnswerAgainstTheSelectedLines(@TempDir Path folder) throws Exception {
        Path main = Files.createDirectories(folder.resolve("src")).resolve("Main.java");
        Files.writeString(main, "public class Main {\n    public static int add(int a, int b) {\n"
            + "        return a + b;\n    }\n}\n");
        // A unique request id for each run; the generated copy is named after it plus index 0.
        String request = "r" + System.nanoTime();
        List<String> lines = HostRun.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            "open src/Main.java", "select 62 83", "action code.chat.optimize", "wait 1500",
            "post SnapChat {\"type\":\"sendResponseDoneInfo\",\"value\":{\"requestId\":\"" + request
                + "\",\"menuTask\":\"code-optimize\",\"codeArray\":[\"        return Math.addExact(a, b);\"]}}", "wait 1000",
            "post SnapChat {\"type\":\"openDiffView\",\"requestId\":\"" + request + "\",\"index\":0,\"sourceFilePath\":\""
                + main + "\"}", "wait 2000");
        String output = String.join("\n", lines);
        int diff = lines.indexOf("[diff] Main.java vs " + request + "_0.java");
        assertTrue(diff > 0 && lines.subList(diff, lines.size()).containsAll(List.of("@@ -3,1 +3,1 @@",
            "-        return a + b;", "+        return Math.addExact(a, b);")), output);
    }
}

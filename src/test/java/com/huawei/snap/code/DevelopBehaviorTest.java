package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Usage reporting from the host start, signed in: lines put into the editor are counted by the develop behaviour
 * service and, when the project closes, reported to the cloud's code accept endpoint as a scheduled report.
 */
class DevelopBehaviorTest {
    @Test
    void linesPastedIntoTheEditorAreReportedWhenTheProjectCloses(@TempDir Path folder) throws Exception {
        // 14 is the length of "int total = 0;", so the caret lands just past its semicolon; were
        // that text missing, indexOf's -1 would put it at offset 13.
        int afterTotal = CompletionHostTest.MAIN.indexOf("int total = 0;") + 14;
        List<String> lines = CompletionHostTest.run(folder, "caret " + afterTotal,
            "type \\n        int a = 1;\\n        int b = 2;", "wait 1000");
        // All three added lines must be counted as pasted from outside, and the report must be a
        // scheduled one.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/code-accept-answer ")
            && line.contains("\"totalAddedLines\":3") && line.contains("\"isScheduled\":true")
            && line.contains("\"pastedLinesFromExternal\":3")), String.join("\n", lines));
    }
}

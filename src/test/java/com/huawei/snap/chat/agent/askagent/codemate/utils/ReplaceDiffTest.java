/*
 * Checks the replace_in_file preview built from SEARCH/REPLACE blocks. generateUnifiedDiff takes
 * the path of a file on disk and the blocks, and returns unified diff text. parseDiffStartLine
 * reads from that text the line where the change starts, or 0 when there is no diff.
 */
package com.huawei.snap.chat.agent.askagent.codemate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.agent.askagent.codemate.model.ReplaceBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The ask agent's replace_in_file preview: SEARCH/REPLACE blocks become a unified diff, and the editor jumps to the
 * first changed line of the file.
 */
class ReplaceDiffTest {
    @Test
    void blocksBecomeADiffThatPointsAtTheFirstChangedLine(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("Calc.java"),
            "class Calc {\n    int a;\n    int b;\n    int c;\n    int sum() {\n        return a + b;\n    }\n}\n");
        String diff = UnifiedDiffUtil.generateUnifiedDiff(file.toString(),
            List.of(new ReplaceBlock("        return a + b;", "        return a + b + c;")));

        // The old line appears as removed, directly followed by its replacement as added.
        assertTrue(diff.contains("-        return a + b;\n+        return a + b + c;"), diff);
        // "return a + b;" is the sixth line (class, three fields, the sum header, then it), so 6
        // is the one-based line of the change.
        assertEquals(6, UnifiedDiffUtil.parseDiffStartLine(diff));
        // Empty diff text yields 0.
        assertEquals(0, UnifiedDiffUtil.parseDiffStartLine(""));
    }

    @Test
    void aBlockWhoseTextAppearsTwiceChangesOnlyTheFirst(@TempDir Path folder) throws Exception {
        Path file = Files.writeString(folder.resolve("Twice.java"), "class Twice {\n    int a;\n    int a;\n}\n");
        String diff = UnifiedDiffUtil.generateUnifiedDiff(file.toString(),
            List.of(new ReplaceBlock("    int a;", "    int b;")));

        // With limit -1 split keeps trailing empty pieces, so the piece count minus one is exactly
        // the number of added "    int b;" lines; 1 means only the first duplicate changed.
        assertEquals(1, diff.split("\n\\+    int b;", -1).length - 1, diff);
    }
}

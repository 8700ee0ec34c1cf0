/*
 * Writes a small C++ source, plus a test file that already holds case Clamp_001. It runs the
 * generate-UT action on Clamp, then posts an openNew message carrying an answer that reuses that
 * case name, and answers the merge prompt. The checks cover the page's fenced answer, the exact
 * merged file text, and that nothing is left behind in src.
 */
package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as CLion, signed in: the generate-UT action on a C++ method brings the model's gtest case back
 * through the C/C++ post-processing (run on a temporary test file beside the source, which is gone afterwards); the
 * page's new-file button on it, with the test file already there, merges it into that file after the user picks
 * merge, the case whose name the file already has renamed.
 */
class CppUTMergeJobTest {
    @Test
    void generatedCaseIsMergedIntoTheExistingTestFile(@TempDir Path folder) throws Exception {
        Path project = Files.createDirectories(folder.resolve("project"));
        Path src = Files.createDirectories(project.resolve("src"));
        Files.writeString(src.resolve("calc.h"), "class Calc {\npublic:\n    int Clamp(int value, int low, int high);\n};\n");
        Files.writeString(src.resolve("calc.cpp"), "#include \"calc.h\"\n\nint Calc::Clamp(int value, int low, int high)\n"
            + "{\n    return value < low ? low : value;\n}\n");
        // The existing file already defines CalcTest.Clamp_001, so the merged case must be
        // renamed.
        String existing = "#include <gtest/gtest.h>\n#include \"calc.h\"\n\nTEST(CalcTest, Clamp_001)\n{\n"
            + "    EXPECT_EQ(1, Calc().Clamp(1, 0, 2));\n}\n";
        Path testFile = Files.writeString(Files.createDirectories(project.resolve("tests")).resolve("calcTest.cpp"),
            existing);
        String answer = "#include <gtest/gtest.h>\n\nTEST(CalcTest, Clamp_001)\n{\n    Calc object;\n"
            + "    EXPECT_NO_THROW(object.Clamp(0, 0, 0));\n}\n";
        // The true flag keeps the keys in insertion order, so the serialized message lists type
        // first.
        JSONObject newFile = new JSONObject(true);
        newFile.put("type", "openNew");
        newFile.put("value", answer);
        newFile.put("menuTask", "ut-generate");
        // Pointing test_FilePath at an existing file is what brings up the merge question answered
        // in the script.
        newFile.put("test_FilePath", testFile.toString());
        // the caret on the function name "Clamp"
        String output = UtHostRun.run(folder, "CL-251.23774", "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open src/calc.cpp", "caret 30",
            "action code.chat.generateut", "wait 7500",
            "post SnapChat " + newFile.toJSONString(), "answer Test file merge", "wait 3000");

        // The answer reaches the page inside a cpp fence, with its newlines escaped as \n.
        assertTrue(output.contains("\"value\":\"``` cpp\\n" + answer.replace("\n", "\\n") + "\\n```\""), output);
        // The merge keeps the existing text and appends a blank line, a //new marker, and the case
        // renamed with an _1 suffix. The opening brace joins the TEST line, and the file ends with
        // a blank line.
        assertEquals(existing + "\n//new\nTEST(CalcTest, Clamp_001_1){\n    Calc object;\n"
            + "    EXPECT_NO_THROW(object.Clamp(0, 0, 0));\n}\n\n", Files.readString(testFile), output);
        // Only calc.h and calc.cpp remain, so the temporary test file written beside the source
        // has been removed.
        assertEquals(2, src.toFile().list().length);
    }
}

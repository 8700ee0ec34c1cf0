package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * From the host start as CLion (the build with Harmony support), signed in: the Harmony generate-UT action on a C++
 * method goes through the C/C++ UT action handler, asks for the mock framework in the C/C++ generation dialog, collects
 * the method's context and merges its feature flags, and hands the task parameters on for the model; once the chat
 * page has loaded, the model's gtest case comes back through the C/C++ post-processing in the Harmony form (HWTEST_F
 * with its test suite class), also the second time on the same method. The caret outside a method gets the tip. With
 * branch coverage on (the chat page's setting), each method gets a task per branch path: the rounds run one after the
 * other and the first round's tests are merged into the method's test file, each branch's case under its condition.
 */
class CppHarmonyUTJobTest {
    @Test
    void harmonyUTActionCollectsTheMethodContext(@TempDir Path folder) throws Exception {
        // The host reads its build string from build.txt under idea.home.path. This test starts
        // the host itself, not through UtHostRun, so that the edition folder can come first on the
        // class path.
        Path home = Files.createDirectories(folder.resolve("home"));
        Files.writeString(home.resolve("build.txt"), "CL-251.23774");
        Path edition = Files.createDirectories(folder.resolve("edition"));
        // This is a copy of env_version.properties with supportHarmony turned on. The edition
        // folder is placed ahead of the test class path, so this copy is found first.
        try (InputStream in = getClass().getResourceAsStream("/env_version.properties")) {
            Files.writeString(edition.resolve("env_version.properties"), new String(in.readAllBytes(),
                StandardCharsets.UTF_8).replace("supportHarmony=false", "supportHarmony=true"));
        }
        Path project = Files.createDirectories(folder.resolve("project"));
        Path src = Files.createDirectories(project.resolve("src"));
        Files.writeString(src.resolve("calc.h"), "class Calc {\npublic:\n    int Clamp(int value, int low, int high);\n"
            + "    int Sign(int value);\n    int Twice(int value);\n};\n");
        String source = "#include \"calc.h\"\n\nint Calc::Clamp(int value, int low, int high)\n"
            + "{\n    if (value < low) {\n        return low;\n    }\n    return value > high ? high : value;\n}\n\n"
            + "int Calc::Sign(int value)\n{\n    if (value > 0) {\n        return 1;\n    } else if (value < 0) {\n"
            + "        return -1;\n    }\n    return 0;\n}\n\nint Calc::Twice(int value)\n{\n    return value * 2;\n"
            + "}\n";
        Files.writeString(src.resolve("calc.cpp"), source);
        String login = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";
        // the caret on the function names "Clamp" and "Sign"
        String clamp = "caret " + (source.indexOf("Clamp") + 1);
        // The first action runs before the page has loaded. The posts then agree to the
        // disclaimer, mark the page loaded and pick the agent. The second action on Clamp must
        // give the same test. Caret 3 is in the #include line, outside any method, which triggers
        // the tip. Branch coverage is then turned on for Clamp, Sign and Twice in turn.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", login, "wait 2500",
            "open src/calc.cpp", clamp, "action code.chat.generateharmonyut", "wait 2500",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"CodeMate\\\"}\"}",
            "wait 4000",
            "open src/calc.cpp", clamp, "action code.chat.generateharmonyut", "wait 4000", "caret 3",
            "action code.chat.generateharmonyut",
            "post SnapChat {\"type\":\"updatePluginConfigValue\",\"value\":\"[{\\\"id\\\":"
                + "\\\"unitTest.enableBranchCoverage\\\",\\\"value\\\":true}]\"}", "wait 1000",
            clamp, "action code.chat.generateharmonyut", "wait 4000", "open src/calc.cpp",
            "caret " + (source.indexOf("Sign") + 1), "action code.chat.generateharmonyut", "wait 4000",
            "open src/calc.cpp", "caret " + (source.indexOf("Twice") + 1), "action code.chat.generateharmonyut",
            "wait 4000", "quit", ""));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Didea.home.path=" + home, "-cp", edition + File.pathSeparator + System.getProperty("java.class.path"),
            "host.Host", project.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // readAllBytes returns only once the host closes its output, which the final quit brings
        // about. waitFor then limits how long to wait for the exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(120, TimeUnit.SECONDS);
        assertTrue(output.contains("[dialog] CppLLMBasedUTGenerationDialog "), output);
        assertTrue(output.contains("analyzeFunctionFeatures: Merge HarmonyCppContextInfo with condition flags")
            && !output.contains("retrieve error: Clamp"), output);
        assertTrue(output.contains("CppUTActionHandler - Start to generate method UT"), output);
        String test = "#include <gtest/gtest.h>\\nusing namespace testing;\\n\\n"
            + "class CalcTest : public testing::Test {\\npublic:";
        assertTrue(output.contains(test)
            && output.contains("HWTEST_F(CalcTest, Clamp_001, TestSize.Level0)\\n{\\n    Calc object;"), output);
        // the second time on the method: the same test
        assertTrue(output.indexOf(test) != output.lastIndexOf(test) && !output.contains("File text mismatch"), output);
        assertTrue(output.contains("[notification] INFORMATION CodeArts Snap: Cpp not support tip"), output);

        // per branch: one test file a method, the whole method's case first, then each branch's case (none lost
        // from the streamed answer); a method with no branch gets its whole method's case alone
        assertFalse(output.contains("requestDottingInfo"), output);
        // Each row holds a method name followed by its expected branch markers. Clamp's single if
        // gives two markers, Sign's two conditions give four, and Twice has none.
        String[][] branches = {{"Clamp", "进入if (value < low)", "不进入if (value < low)"},
            {"Sign", "进入if (value > 0)", "不进入if (value > 0)", "进入if (value < 0)",
                "不进入if (value < 0)"},
            {"Twice"}};
        for (String[] method : branches) {
            String file = Files.readString(src.resolve("calc_" + method[0] + "Test.cpp"));
            assertTrue(file.startsWith("#include <gtest/gtest.h>\n\nHWTEST_F(CalcTest, " + method[0] + "_001, "
                + "TestSize.Level0)\n{\n    Calc object;\n"), file);
            for (int i = 1; i < method.length; i++) {
                // Only the _00 prefix of the case number is matched, so the order of the branch
                // cases is not checked.
                assertTrue(file.contains("\n//待测试分支：" + method[i] + " \nHWTEST_F(CalcTest, " + method[0] + "_00"),
                    file);
            }
            // This counts the HWTEST_F( occurrences: one whole-method case plus one per branch.
            // For example, Sign has 1 + 4 = 5 and Twice has 1.
            assertEquals(method.length, file.split("HWTEST_F\\(").length - 1, file);
        }
    }
}

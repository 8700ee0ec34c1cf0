package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * From the host start as CLion, signed in: the Harmony generate-UT action on a C++ method goes through the C/C++ UT
 * action handler, asks for the mock framework in the C/C++ generation dialog, collects the method's context and
 * merges its feature flags, and hands the task parameters on for the model; once the chat page has loaded, the model's
 * gtest case comes back through the C/C++ post-processing in the Harmony form (HWTEST_F with its test suite class).
 */
class CppHarmonyUTJobTest {
    @Test
    void harmonyUTActionCollectsTheMethodContext(@TempDir Path folder) throws Exception {
        Path home = Files.createDirectories(folder.resolve("home"));
        Files.writeString(home.resolve("build.txt"), "CL-251.23774");
        Path project = Files.createDirectories(folder.resolve("project"));
        Path src = Files.createDirectories(project.resolve("src"));
        Files.writeString(src.resolve("calc.h"), "class Calc {\npublic:\n    int Clamp(int value, int low, int high);\n};\n");
        Files.writeString(src.resolve("calc.cpp"), "#include \"calc.h\"\n\nint Calc::Clamp(int value, int low, int high)\n"
            + "{\n    if (value < low) {\n        return low;\n    }\n    return value > high ? high : value;\n}\n");
        String login = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";
        // the caret on the function name "Clamp"
        Path script = Files.writeString(folder.resolve("script.txt"), login + "\nwait 2500\nopen src/calc.cpp\n"
            + "caret 30\naction code.chat.generateharmonyut\nwait 2500\npost SnapChat {\"type\":\"agreeDisclaimer\"}\n"
            + "post SnapChat {\"type\":\"webLoadComplete\"}\nwait 5000\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Didea.home.path=" + home, "-cp", System.getProperty("java.class.path"), "host.Host", project.toString(),
            script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(120, TimeUnit.SECONDS);
        assertTrue(output.contains("[dialog] CppLLMBasedUTGenerationDialog "), output);
        assertTrue(output.contains("analyzeFunctionFeatures: Merge HarmonyCppContextInfo with condition flags")
            && !output.contains("retrieve error: Clamp"), output);
        assertTrue(output.contains("CppUTActionHandler - Start to generate method UT"), output);
        assertTrue(output.contains("#include <gtest/gtest.h>\\nusing namespace testing;\\n\\n"
            + "class CalcTest : public testing::Test {\\npublic:")
            && output.contains("HWTEST_F(CalcTest, Clamp_001, TestSize.Level0)\\n{\\n    Calc object;"), output);
    }
}

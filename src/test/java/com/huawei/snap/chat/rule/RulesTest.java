package com.huawei.snap.chat.rule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Project rules from the chat page's messages through the kernel (/cag/rules): create, update, delete and list, kept
 * as .mdc files with a YAML header in the project; a name with a path symbol is refused before the kernel is asked.
 */
class RulesTest {
    @Test
    void thePageCreatesUpdatesDeletesAndListsProjectRules(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 4000",
            rule("createRule", "{\"name\":\"style\",\"source\":\"project\",\"triggerType\":\"always\",\"content\":\"Use tabs.\"}"),
            "wait 2000",
            rule("createRule", "{\"name\":\"naming\",\"source\":\"project\",\"triggerType\":\"always\",\"content\":\"Short.\"}"),
            "wait 2000",
            rule("updateRule", "[{\"name\":\"style\",\"source\":\"project\",\"triggerType\":\"always\",\"content\":\"Use spaces.\"}]"),
            "wait 2000",
            rule("deleteRule", "{\"name\":\"naming\",\"source\":\"project\"}"),
            "wait 2000",
            rule("getRuleList", "{\"source\":\"project\"}"),
            "wait 2000",
            rule("createRule", "{\"name\":\"a/b\",\"source\":\"project\",\"content\":\"x\"}"),
            "wait 1000");
        String output = String.join("\n", lines);
        Path rules = folder.resolve(".snap/rules");
        assertTrue(Files.readString(rules.resolve("style.mdc")).matches("(?s)---\n.*triggerType: always\n.*---\nUse spaces\\.\n?"),
            output);
        assertFalse(Files.exists(rules.resolve("naming.mdc")), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnRuleList\"")
            && line.contains("\"total\":1") && line.contains("\"name\":\"style\"")), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"success\":false")
            && line.contains("symbols")), output);
    }

    private static String rule(String type, String value) {
        return "post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}

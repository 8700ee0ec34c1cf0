/*
 * Runs a skill market session in a host JVM: two identical searches around an install, plus total,
 * category and detail queries, then an uninstall. Each reply is found by its message type through
 * replies, and the install is judged by the status field of the second search while the uninstall
 * is judged by the skill folder.
 */
package com.huawei.snap.chat.skills;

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
 * The skill market from the chat page's messages against the prompt center (cloud stand-in): search, count,
 * categories, detail, then install into the project (the skill's zip downloaded and extracted), which the next search
 * marks installed, and uninstall.
 */
class SkillMarketTest {
    /**
     * Unlike the operate messages, this value is a plain object, not an escaped string; the page
     * number and size are sent as strings.
     */
    private static final String SEARCH = "post SnapChat {\"type\":\"getSkillMarketList\",\"value\":{\"pageNum\":\"1\","
        + "\"pageSize\":\"10\",\"searchKeyword\":\"commit\"}}";

    @Test
    void thePageSearchesInstallsAndUninstallsAMarketSkill(@TempDir Path folder) throws Exception {
        // Install is expected to extract into this folder, and uninstall to remove it again.
        Path skill = folder.resolve(".snap/skills/commit-message");
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            SEARCH, "wait 1500",
            "post SnapChat {\"type\":\"getSkillMarketTotal\",\"value\":{}}", "wait 1000",
            "post SnapChat {\"type\":\"getSkillMarketCategoryList\"}", "wait 1000",
            "post SnapChat {\"type\":\"getSkillMarketDetail\",\"value\":{\"skill_id\":\"101\"}}", "wait 1000",
            operate("installSkillMarket"), "wait 2500",
            SEARCH, "wait 1500",
            operate("uninstallSkillMarket"), "wait 2500");
        String output = String.join("\n", lines);
        List<String> searches = replies(lines, "returnSkillMarketList");
        // The first search must find commit-message, leave out unit-test-review and show status 0;
        // after the install the repeated search must show status 1.
        assertTrue(searches.size() == 2 && searches.get(0).contains("\"skill_name\":\"commit-message\",")
            && !searches.get(0).contains("unit-test-review") && searches.get(0).contains("\"status\":0")
            && searches.get(1).contains("\"status\":1"), output);
        // The total reply's payload is itself a JSON string, so its quotes appear escaped.
        assertTrue(replies(lines, "returnSkillMarketTotal").get(0).contains("\\\"total\\\":2"), output);
        assertTrue(replies(lines, "returnSkillMarketCategoryList").get(0).contains("\"label_en\":\"Testing\""), output);
        assertTrue(replies(lines, "returnSkillMarketDetail").get(0).contains("\"name_en\":\"Commit message\""), output);
        assertTrue(replies(lines, "returnOperateSkillMarket").stream().allMatch(r -> r.contains("\"success\":true")),
            output);
        assertFalse(Files.exists(skill), output);
    }

    private static String operate(String type) {
        // Builds an operate message for skill 101 named commit-message, version 1.0.0, with
        // project as both target and source; the value is an escaped JSON string.
        return "post SnapChat {\"type\":\"operateSkillMarket\",\"value\":\"{\\\"operateType\\\":\\\"" + type
            + "\\\",\\\"skill_id\\\":\\\"101\\\",\\\"skill_name\\\":\\\"commit-message\\\",\\\"targetType\\\":\\\"project\\\","
            + "\\\"sourceType\\\":\\\"project\\\",\\\"version\\\":\\\"1.0.0\\\"}\"}";
    }

    /** The page messages of that type, in order. */
    private static List<String> replies(List<String> lines, String type) {
        // The prefix match only finds a reply when type is its first key.
        return lines.stream().filter(line -> line.startsWith("[js] window.postMessageForJava({\"type\":\"" + type + "\""))
            .toList();
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Reading the output to its end before waitFor drains the pipe; a false result after 120
        // seconds fails the test with the output.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}

/*
 * Sends a fixed series of skill messages to the chat page of a host JVM and checks the skill files
 * left in the project folder and the page messages printed in reply. Messages are built by post,
 * which nests each value as an escaped JSON string, and run starts the host and returns its output
 * as lines. The order matters: docs is created before it is deleted, and review is edited and
 * switched off before the list and detail reads.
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
 * Local project skills from the chat page's messages through the kernel (/v1/skills): create, edit, switch off,
 * delete, list and detail, each a SKILL.md with its YAML header in the project (the edited text is written, the skill
 * switched off is listed off); a skill without a description is refused.
 */
class LocalSkillsTest {
    @Test
    void thePageCreatesDeletesListsAndShowsProjectSkills(@TempDir Path folder) throws Exception {
        // The delete message names the file by its full path, so the path is computed before the
        // script is built.
        Path docs = folder.resolve(".snap/skills/docs/SKILL.md");
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 4000",
            post("createSkill", "{\"name\":\"review\",\"source\":\"project\",\"description\":\"Reviews code\",\"content\":\"Look for bugs.\"}"),
            "wait 2000",
            post("createSkill", "{\"name\":\"docs\",\"source\":\"project\",\"description\":\"Writes docs\",\"content\":\"Write docs.\"}"),
            "wait 2000",
            post("deleteSkill", "{\"name\":\"docs\",\"source\":\"project\",\"filePath\":\"" + docs + "\"}"),
            "wait 2000",
            post("updateSkill", "[{\"name\":\"review\",\"source\":\"project\",\"description\":\"Reviews code\","
                + "\"content\":\"Look for leaks.\"}]"),
            "wait 2000",
            post("operateSkill", "{\"operateType\":\"switchProjectSkill\",\"skillList\":[{\"name\":\"review\","
                + "\"source\":\"project\",\"open\":false}]}"),
            "wait 2000",
            post("getSkillList", "{\"source\":\"project\"}"),
            "wait 2000",
            post("getSkillDetail", "{\"name\":\"review\",\"source\":\"project\"}"),
            "wait 2000",
            post("createSkill", "{\"name\":\"empty\",\"source\":\"project\",\"content\":\"x\"}"),
            "wait 1000");
        String output = String.join("\n", lines);
        // The header keeps the original name and description while the body is the edited text;
        // the trailing \n? accepts the body with or without a final line break.
        assertTrue(Files.readString(folder.resolve(".snap/skills/review/SKILL.md"))
            .matches("(?s)---\nname: review\ndescription: Reviews code\n---\nLook for leaks\\.\n?"), output);
        assertFalse(Files.exists(docs), output);
        // All three conditions must hold on the same list message, so one reply must show review
        // switched off and no longer list docs.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnSkillList\"")
            && line.contains("\"name\":\"review\"") && line.contains("\"open\":false")
            && !line.contains("\"name\":\"docs\"")), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnSkillDetail\"")
            && line.contains("\"instruction\":\"Look for leaks.\"")), output);
        // The refused create is the one sent without a description; its reply must report failure
        // and mention the field.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"success\":false") && line.contains("description")),
            output);
        assertFalse(Files.exists(folder.resolve(".snap/skills/empty")), output);
    }

    /**
     * Only double quotes are escaped, turning {"a":1} into {\"a\":1} so the value fits inside the
     * outer message as a string.
     */
    private static String post(String type, String value) {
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

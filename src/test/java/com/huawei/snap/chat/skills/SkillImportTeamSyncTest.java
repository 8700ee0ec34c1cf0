package com.huawei.snap.chat.skills;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.HostScript;

/**
 * A skill zip imported from the chat page (sent in chunks) is unpacked into the project's skills, which the page is
 * sent; one whose entry leads out of the skills folder is refused; at start the team skills are synchronised from the
 * skill center (cloud stand-in) into the team folder, and the page's team refresh lists them.
 */
class SkillImportTeamSyncTest {
    @Test
    void aZipIsImportedAndTeamSkillsAreSynchronised(@TempDir Path folder) throws Exception {
        // The second zip's entry starts with ../ and would land in .snap/escaped if followed. Team
        // skills are synchronised at start, and the refresh asks for their list.
        List<String> lines = HostScript.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 4000",
            importZip("lint/SKILL.md", "---\nname: lint\ndescription: Lints code\n---\nRun the linter.\n"), "wait 3000",
            importZip("../escaped/SKILL.md", "x"), "wait 2000",
            post("operateSkill", "{\"operateType\":\"refreshTeamSkill\",\"source\":\"team\"}"), "wait 3000");
        String output = String.join("\n", lines);
        assertTrue(Files.readString(folder.resolve(".snap/skills/lint/SKILL.md")).endsWith("Run the linter.\n"), output);
        List<String> results = lines.stream().filter(line -> line.contains("\"type\":\"returnImportSkillResult\"")).toList();
        // There is one import result per zip, in order: the first is accepted and the escaping one
        // refused.
        assertTrue(results.size() == 2 && results.get(0).contains("\"success\":true")
            && results.get(1).contains("\"success\":false"), output);
        assertFalse(Files.exists(folder.resolve(".snap/escaped")), output);
        // The team folder lies under the host's home, here inside the test folder, and listed team
        // skills have ids prefixed "team:".
        assertTrue(Files.exists(folder.resolve("home/.snap/cache/team/skills/commit-message/SKILL.md")), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnSkillList\"")
            && line.contains("\"id\":\"team:commit-message\"")), output);
    }

    /** The page's upload of a zip holding one file: a first empty chunk, then the bytes. */
    private static String importZip(String entry, String text) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's closing records, so the bytes are read only
        // after the try.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Bytes go out as signed numbers, -128 to 127, in a JSON array without spaces: [1, -2]
        // becomes [1,-2].
        int[] chunk = new int[zip.size()];
        Arrays.setAll(chunk, i -> zip.toByteArray()[i]);
        // An empty chunk 0 opens the upload; chunk 1 holds the whole zip and marks it complete.
        return post("importSkill", "{\"operateType\":\"importProjectSkill\",\"chunkIndex\":0,\"chunk\":[],\"isComplete\":false}")
            + "\nwait 500\n" + post("importSkill", "{\"operateType\":\"importProjectSkill\",\"chunkIndex\":1,\"chunk\":"
            + Arrays.toString(chunk).replace(" ", "") + ",\"isComplete\":true}");
    }

    private static String post(String type, String value) {
        return "post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }
}

package com.huawei.snap.codebasecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A chat question in codebase search mode, from the host start, signed in, once the project's index schedule has
 * indexed it: the cloud's first round finds nothing of its own, so the plug-in searches the project's index in the
 * kernel and asks again with the chunks it found; once the index is deleted the search finds nothing and the question
 * goes again without the codebase context.
 */
class CodebaseSearchTest {
    @Test
    void theSecondRoundCarriesTheKernelsSearchResults(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n    int invoiceTotal;\n}\n");
        // codebase_search turns on the two-round search; the same question goes again after the
        // index is deleted.
        String question = "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"moduleInfo\":{\"codebase_search\""
            + ":true},\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"where is invoiceTotal kept?\"}}]}";
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}",
            "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 27500", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            question, "wait 5000",
            "post SnapChat {\"type\":\"localDeleteIndex\"}", "wait 2000", question, "wait 5000");
        String output = String.join("\n", lines);
        List<String> asked = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")).toList();
        // Two rounds per question and two questions make four requests.
        assertEquals(4, asked.size(), output);
        // The first question's second round carries the kernel's hit, with the file's absolute
        // path.
        assertTrue(asked.get(1).contains("\"personal\":[") && asked.get(1).contains("\"path\":\""
            + folder.resolve("src/Main.java") + "\""), output);
        // After deletion the second round goes with no contexts.
        assertTrue(asked.get(3).contains("\"contexts\":[]"), output);
    }
}

/*
 * Checks that voting on an inline chat answer reports the answer's changed lines and updates the
 * page's vote icon. HostScript runs the host with a script that signs in, opens Main.java, selects
 * a range and opens inline chat. The script then agrees to the disclaimer, types and submits a
 * request, waits for the answer and votes LIKE. The test then looks for the vote report among the
 * [cloud] lines and the icon change among the [js] lines sent to the page.
 */
package com.huawei.snap.dotting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * An inline chat answer voted up from its page, from the host start, signed in: the vote is reported with the
 * answer's changed line (1 line, 21 characters: "        return b + a;") and the page's vote icon changes.
 */
class InlineChatVoteTest {
    @Test
    void anUpVoteOnTheInlineAnswerReportsItsChangedLines(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), "public class Main {\n"
            + "    public static int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        // The submit value is a JSON array written as a string inside the posted JSON, so its
        // quotes are escaped twice. The 8000 ms wait lets the answer arrive before the vote.
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}",
            "wait 2500", "open src/Main.java", "select 62 84", "action code.chat.inline.edit", "wait 500",
            "post InlineChat {\"type\":\"agreeDisclaimer\"}", "post InlineChat {\"type\":\"input\",\"value\":\"a + b => b + a\"}",
            "post InlineChat {\"type\":\"submit\",\"value\":\"[{\\\"type\\\":\\\"text\\\",\\\"value\\\":{\\\"input\\\":"
                + "\\\"a + b => b + a\\\"}}]\"}", "wait 8000", "post InlineChat {\"type\":\"vote\",\"value\":\"LIKE\"}",
            "wait 1500");
        String output = String.join("\n", lines);
        // The report must carry the inline answer's id prefix as well as the rating and the
        // counts.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/chat-vote-answer ")
            && line.contains("\"rating\":\"LIKE\"") && line.contains("\"totalLines\":1")
            && line.contains("\"acceptLines\":1") && line.contains("\"totalCodeCharacters\":21")
            && line.contains("\"responseId\":\"inline-answer-")), output);
        // [js] lines are messages the plug-in posts to the page.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[js] ") && line.contains("\"type\":\"changeVoteIcon\"")
            && line.contains("\"value\":\"LIKE\"")), output);
    }
}

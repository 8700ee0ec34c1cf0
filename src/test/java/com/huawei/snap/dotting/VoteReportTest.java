package com.huawei.snap.dotting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * A chat answer voted down from the chat page, signed in, from the host start: the page's vote icon changes and the
 * vote report (rating, answer, the reasons the user ticked and wrote) reaches the cloud.
 */
class VoteReportTest {
    @Test
    void aDownVoteFromThePageIsReportedWithItsReasons(@TempDir Path folder) throws Exception {
        // tags goes in as a JSON string holding an array; the report must carry it as a real
        // array.
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}",
            "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 2500",
            "post SnapChat {\"type\":\"voteForAnswer\",\"answerId\":\"answer-7\",\"action\":\"DISLIKE\",\"tags\":"
                + "\"[\\\"wrong\\\"]\",\"text\":\"not right\",\"totalLines\":3}", "wait 2000");
        String output = String.join("\n", lines);
        // The icon change must name the answer and the down vote.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[js] ") && line.contains("\"id\":\"answer-7\"")
            && line.contains("\"opType\":\"DISLIKE\"") && line.contains("\"type\":\"changeVoteIcon\"")), output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/chat-vote-answer ")
            && line.contains("\"rating\":\"DISLIKE\"") && line.contains("\"responseId\":\"answer-7\"")
            && line.contains("\"totalLines\":3") && line.contains("\"tags\":[\"wrong\"]")
            && line.contains("\"text\":\"not right\"")), output);
    }
}

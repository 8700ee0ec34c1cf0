/*
 * Runs the host end to end twice. The first run sends a bug report with a picture file, a pasted
 * data-URL picture and a kernel log on disk. It checks three uploads, the feedback POST naming the
 * log, and the success notification. The second run sends three reports on one chat and counts the
 * POSTs and notifications. Every assertion reads the host's printed lines and passes the whole
 * output as its failure message.
 */
package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job: feedback from the chat page: an upload address for each picture (a file and a pasted one) and the kernel log,
 * the PUT of each, then the POST of the feedback naming them, told to the user.
 */
class FeedbackTest {
    @Test
    void uploadsEachFileThenPostsTheFeedback(@TempDir Path folder) throws Exception {
        Path picture = Files.writeString(folder.resolve("screen.png"), "PNG-1");
        // The kernel log is placed under host-idea-home in the temp dir; the kernel_log PUT
        // checked below shows the plug-in picked it up from there.
        Path logs = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "host-idea-home", "system",
            "log", "codeelf"));
        Path kernelLog = Files.writeString(logs.resolve("kernel-feedback-test.log"), "kernel started\n");
        List<String> lines;
        try {
            lines = HostRun.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
                "post SnapChat {\"type\":\"sendFeedback\",\"feedbackType\":\"bug\",\"needPluginInfo\":true,"
                    + "\"feedbackImgsPath\":[\"" + picture + "\",\"data:image/png;base64,UE5HLTI=\"],"
                    + "\"value\":\"{\\\"chatId\\\":\\\"c1\\\",\\\"description\\\":\\\"wrong answer\\\","
                    + "\\\"recentConversations\\\":[]}\"}", "wait 4000");
        } finally {
            // Deleted in finally so the log does not stay in the shared temp dir when the run
            // fails.
            Files.delete(kernelLog);
        }
        String output = String.join("\n", lines);
        List<String> puts = lines.stream().filter(line -> line.startsWith("[cloud] PUT /obs/feedback/")).toList();
        // Three uploads are expected: the picture file, the pasted picture and the kernel log.
        assertEquals(3, puts.size(), output);
        // Each PUT line ends with the uploaded body, so the two pictures are told apart by their
        // content.
        assertTrue(puts.stream().anyMatch(line -> line.endsWith(" PNG-1")), output);
        assertTrue(puts.stream().anyMatch(line -> line.endsWith(" PNG-2")), output);
        assertTrue(puts.contains("[cloud] PUT /obs/feedback/kernel_log kernel started"), output);
        // The POST must name the uploaded log under kernel_log and carry the description from the
        // page's nested value.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/chat-feedback ")
            && line.contains("\"kernel_log\":\"kernel_log\"") && line.contains("\"description\":\"wrong answer\"")),
            output);
        assertTrue(lines.contains("[notification] INFORMATION CodeArts Snap: Chat feedback success"), output);
    }

    @Test
    void retriesARefusedFeedbackThriceAndDropsARepeatOfASentOne(@TempDir Path folder) throws Exception {
        // Three reports on chat c2: one without a description, then two identical ones with
        // "slow".
        List<String> lines = HostRun.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            feedback(null), "wait 2000", feedback("slow"), "wait 2000", feedback("slow"), "wait 2000");
        String output = String.join("\n", lines);
        // Across the three reports the cloud sees four POSTs, and the user gets exactly one
        // failure and one success notification.
        assertEquals(4, lines.stream().filter(line -> line.startsWith("[cloud] POST /api/chat-feedback ")).count(), output);
        assertEquals(1, lines.stream().filter("[notification] ERROR CodeArts Snap: Chat feedback fail"::equals).count(),
            output);
        assertEquals(1, lines.stream().filter("[notification] INFORMATION CodeArts Snap: Chat feedback success"::equals)
            .count(), output);
    }

    /** The page's feedback message on chat c2, with the description if there is one. */
    private static String feedback(String description) {
        // With a null description the member is omitted entirely. Otherwise, for example "slow",
        // it adds an escaped description member inside the value string, which is JSON nested in
        // the message's JSON.
        String members = description == null ? "" : ",\\\"description\\\":\\\"" + description + "\\\"";
        return "post SnapChat {\"type\":\"sendFeedback\",\"feedbackType\":\"bug\",\"value\":\"{\\\"chatId\\\":\\\"c2\\\""
            + members + ",\\\"recentConversations\\\":[]}\"}";
    }
}

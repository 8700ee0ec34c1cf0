package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

/**
 * The code agent through the kernel, from the host start (the page's part played by posting its messages): the question
 * goes to the kernel as a prompt, the model's tools run there and their events reach the page; a shell command waits
 * for the user's approval (permission.asked, then the page's confirmation) and a question for the user's answer
 * (question.asked, then the page's reply), which goes back to the model. The kernel's browser-open request opens the
 * user's browser; stopping the answer aborts the kernel session, and a command still waiting for approval never runs.
 * A session opened again from the history shows the files its answer changed and the extra info the page kept; the
 * diff preview of a changed file shows it against the original the agent kept.
 */
class CodeAgentKernelTest {
    @Test
    void toolsRunAfterApprovalAndTheUsersAnswerReachesTheModel(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            page.ask("", "", "write a.txt: hello\nrun: echo hi > b.txt\nask: Which colour?");
            Matcher asked = page.await("\"permissionId\":\"(per_\\w+)\",\"selfSessionId\":\"(ses_\\w+)\".*"
                + "\"toolName\":\"execute_command\"");
            String session = asked.group(2);
            page.send("post SnapChat {\"type\":\"confirmToolCallRequest\",\"value\":\"{\\\"chatId\\\":\\\"" + session
                + "\\\",\\\"id\\\":\\\"" + asked.group(1) + "\\\",\\\"comfirmType\\\":\\\"proceed_once\\\"}\"}");
            Matcher question = page.await("\"questionsV2\":\\[\\{\"question\":\"Which colour\\?\".*\"name\":"
                + "\"ask_followup_question\".*\"toolCallId\":\"(\\w+)\"");
            page.send("post SnapChat {\"type\":\"submitToolCallRequest\",\"value\":\"{\\\"toolCallId\\\":\\\""
                + question.group(1) + "\\\",\\\"operation\\\":\\\"Blue\\\",\\\"sessionId\\\":\\\"" + session + "\\\"}\"}");
            page.await("\"text\":\"[^\"]*User answered: \\[\\[\\\\\"Blue\\\\\"]].*\"type\":\"deltaTextResponse.agent\"");
            page.await("\"sessionId\":\"" + session + "\",\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"");
            assertEquals("hello", Files.readString(folder.resolve("a.txt")));
            assertEquals("hi\n", Files.readString(folder.resolve("b.txt")));
        }
    }

    @Test
    void theBrowserOpensAndStoppingAbortsTheSession(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            page.ask("", "", "open https://example.com/docs\nrun: touch never.txt");
            page.await("^\\[browse] https://example.com/docs$");
            String session = page.await("\"selfSessionId\":\"(ses_\\w+)\".*\"toolName\":\"execute_command\"").group(1);
            page.send("post SnapChat {\"type\":\"stopGenerating\",\"value\":\"{\\\"chatId\\\":\\\"" + session + "\\\"}\"}");
            page.await("^\\[js] .*\"errorMessage\":\"The user rejected permission to use this tool call.\",.*\"command\":"
                + "\"touch never.txt\"");
            page.await("^\\[js] .*\"name\":\"MessageAbortedError\"},.*\"type\":\"agentError.agent\"");
        }
        assertFalse(Files.exists(folder.resolve("never.txt")));
    }

    @Test
    void rejectingAFileRestoresOnlyThatFile(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("Util.txt"), "u0");
        Files.writeString(folder.resolve("StringUtil.txt"), "s0");
        // files of one name in different folders: each keeps its own original
        Files.createDirectories(folder.resolve("a"));
        Files.createDirectories(folder.resolve("b"));
        Files.writeString(folder.resolve("a/Same.txt"), "a0");
        Files.writeString(folder.resolve("b/Same.txt"), "b0");
        try (KernelPage page = new KernelPage(folder)) {
            page.ask("", "", "write Util.txt: u1\nwrite StringUtil.txt: s1\nwrite a/Same.txt: a1\nwrite b/Same.txt: b1");
            String session = page.await("\"sessionId\":\"(ses_\\w+)\",\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"")
                .group(1);
            page.send("post SnapChat {\"type\":\"clearGenerateContent\",\"chatId\":\"" + session + "\",\"value\":\"[{\\\"block\\\":"
                + "{\\\"name\\\":\\\"write\\\",\\\"arguments\\\":{\\\"file_path\\\":\\\"Util.txt\\\"}}},{\\\"block\\\":"
                + "{\\\"name\\\":\\\"write\\\",\\\"arguments\\\":{\\\"file_path\\\":\\\"b/Same.txt\\\"}}}]\"}");
            page.await("\"type\":\"returnGenerateFileList\"");
        }
        assertEquals("u0", Files.readString(folder.resolve("Util.txt")));
        assertEquals("s1", Files.readString(folder.resolve("StringUtil.txt")));
        assertEquals("a1", Files.readString(folder.resolve("a/Same.txt")));
        assertEquals("b0", Files.readString(folder.resolve("b/Same.txt")));
    }

    @Test
    void anOpenedSessionShowsItsChangedFilesAndExtraInfo(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("a.txt"), "hi\n");
        try (KernelPage page = new KernelPage(folder)) {
            page.ask("", "", "write a.txt: hello");
            String session = page.await("\"sessionId\":\"(ses_\\w+)\",\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"")
                .group(1);
            Thread.sleep(3000);
            page.send("post SnapChat {\"type\":\"updateWebviewHistoryCustomInfo\",\"chatId\":\"" + session
                + "\",\"value\":\"{\\\"specStage\\\":\\\"design\\\"}\"}");
            page.await("send extraInfo to kernel success");
            page.send("post SnapChat {\"type\":\"getSessionInfo\",\"chatId\":\"" + session + "\",\"sessionId\":\"" + session
                + "\"}");
            page.await("\"type\":\"returnSessionInfo\",(?=.*changedFiles\\\\\":\\{\\\\\"msg_\\w+\\\\\":\\[\\{[^\\]]*file_path\\\\\":"
                + "\\\\\"a.txt)(?=.*specStage\\\\\":\\\\\"design).*state\\\\\":\\\\\"end");
            page.send("post SnapChat {\"type\":\"openDiffPreview\",\"value\":\"{\\\"chatId\\\":\\\"" + session
                + "\\\",\\\"path\\\":\\\"a.txt\\\"}\"}");
            page.await("^\\[diff] CodeArts Snap:a.txt$");
            page.await("^-hi$");
            page.await("^\\+hello$");
        }
    }
}

package com.huawei.snap.chat.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * The code agent's step through the kernel, from the host start: when the kernel reports the step finished, the
 * plug-in posts the agent record report to the cloud with the step's session and message, its request and response
 * times and the task.
 */
class AgentRecordReportTest {
    @Test
    void aFinishedStepPostsTheRecordReport(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            page.ask("", "", "write a.txt: hello");
            String session = page.await("\"sessionId\":\"(ses_\\w+)\".*\"type\":\"createSession.agent\"").group(1);
            String message = page.await("\"messageId\":\"(msg_\\w+)\".*\"type\":\"agentMessageDone.agent\"").group(1);
            // A quoted timestamp to the second, as yyyy-MM-dd HH:mm:ss.
            String time = "\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\"";
            // Anchored at both ends, so the body must hold exactly these keys in this order;
            // request_id carries the captured message id, chat_id the session id.
            page.await("^\\[cloud] POST /api/chat-record-request \\{\"request_time\":" + time + ",\"task\":\"plan-execute\","
                + "\"response_time\":" + time + ",\"request_id\":\"" + message + "\",\"chat_id\":\"" + session + "\"}$");
        }
    }
}

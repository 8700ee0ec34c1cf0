package com.huawei.snap.chat.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

/**
 * The unit-test agent through the kernel, from the host start: a DT-Agent question gets the unit-test instructions and
 * runs the developer-test-agent in a child session; after a command the user approves, its error-message tool request
 * comes over the kernel's WebSocket channel, the plug-in analyses the test file in that session's project and answers
 * with its compile errors, which go back to the model.
 */
class DTAgentKernelTest {
    @Test
    void theKernelsErrorMessageRequestIsAnsweredWithTheTestFilesErrors(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src/test/java/demo")).resolve("ShopTest.java"),
            "package demo;\n\npublic class ShopTest {\n    void testAdd() {\n        missing();\n    }\n}\n");
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"tmpChatId\":\"tmp-1\",\"agentId\":"
                + "\"DT-Agent\",\"taskParameters\":{},\"value\":[{\"type\":\"text\",\"value\":{\"input\":"
                + "\"task developer-test-agent: run: sleep 1\\\\nerrors src/test/java/demo/ShopTest.java\"}}]}");
            page.await("\\[cloud] POST /api/inferhub/v1/chat/completions .*必须调用developer-test-agent这个Task工具");
            String child = page.await("put project to SESSION_AND_PROJECT_MAP: (ses_\\w+)").group(1);
            Matcher asked = page.await("\"permissionId\":\"(per_\\w+)\",\"selfSessionId\":\"" + child
                + "\",\"sessionId\":\"(ses_\\w+)\"");
            page.send("post SnapChat {\"type\":\"confirmToolCallRequest\",\"value\":\"{\\\"chatId\\\":\\\"" + child
                + "\\\",\\\"id\\\":\\\"" + asked.group(1) + "\\\",\\\"comfirmType\\\":\\\"proceed_once\\\"}\"}");
            page.await("WebSocket Messages sent by the client: \\{\"tool_name\":\"getErrorMessage\",\"seesionId\":\""
                + child + "\",\"tool_result\":\".*errorMsg=5//missing\\(\\); // Cannot resolve symbol 'missing'");
            page.await("\\[cloud] POST /api/inferhub/v1/chat/completions .*Agent: developer-test-agent.*\"role\":\"tool\".*"
                + "errorMsg=5//missing\\(\\); // Cannot resolve symbol 'missing'");
            String session = asked.group(2);
            page.await("\"parentId\":\"\",\"selfSessionId\":\"" + session + "\",\"sessionId\":\"" + session
                + "\",\"status\":\"completed\"");
        }
    }
}

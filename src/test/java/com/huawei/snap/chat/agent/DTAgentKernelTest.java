/*
 * Plays the chat page against the kernel for the DT-Agent and checks two tool requests that come
 * back from the unit-test agent. The lines are awaited in order. One test writes a test file with
 * an unresolved call and asks for errors on it and on a file that does not exist; the other writes
 * a small Maven project and asks for coverage of one method. In each, the question spawns a child
 * session, its shell command is approved through the page, and the tool answer is awaited both as
 * sent and in the next model request.
 */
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
 * with its compile errors, which go back to the model; a test file that does not exist is answered as not found and the
 * session completes. Its coverage analysis request runs the test class with coverage in the project; the covered share
 * of the method reaches the page, its uncovered lines the model.
 */
class DTAgentKernelTest {
    @Test
    void theKernelsErrorMessageRequestIsAnsweredWithTheTestFilesErrors(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src/test/java/demo")).resolve("ShopTest.java"),
            "package demo;\n\npublic class ShopTest {\n    void testAdd() {\n        missing();\n    }\n}\n");
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"tmpChatId\":\"tmp-1\",\"agentId\":"
                + "\"DT-Agent\",\"taskParameters\":{},\"value\":[{\"type\":\"text\",\"value\":{\"input\":"
                + "\"task developer-test-agent: run: sleep 1\\\\nerrors src/test/java/demo/ShopTest.java\\\\n"
                + "errors src/test/java/demo/MissingTest.java\"}}]}");
            // The model request must carry the unit-test instruction naming developer-test-agent.
            page.await("\\[cloud] POST /api/inferhub/v1/chat/completions .*必须调用developer-test-agent这个Task工具");
            // The child session id comes from the log line that binds it to the project; the
            // permission and the tool answers are matched on it.
            String child = page.await("put project to SESSION_AND_PROJECT_MAP: (ses_\\w+)").group(1);
            // Group 1 is the permission for the child's sleep command, group 2 the parent session
            // that must complete at the end.
            Matcher asked = page.await("\"permissionId\":\"(per_\\w+)\",\"selfSessionId\":\"" + child
                + "\",\"sessionId\":\"(ses_\\w+)\"");
            page.send("post SnapChat {\"type\":\"confirmToolCallRequest\",\"value\":\"{\\\"chatId\\\":\\\"" + child
                + "\\\",\\\"id\\\":\\\"" + asked.group(1) + "\\\",\\\"comfirmType\\\":\\\"proceed_once\\\"}\"}");
            page.await("WebSocket Messages sent by the client: \\{\"tool_name\":\"getErrorMessage\",\"seesionId\":\""
                + child + "\",\"tool_result\":\".*errorMsg=5//missing\\(\\); // Cannot resolve symbol 'missing'");
            // The second errors line names an absent file, so the answer says its filePath does
            // not exist instead of ending the session.
            page.await("WebSocket Messages sent by the client: \\{\"tool_name\":\"getErrorMessage\",\"seesionId\":\""
                + child + "\",\"tool_result\":\"The filePath parameter of the getErrorMessage tool does not exist");
            // The error answer is forwarded to the model as a tool-role message of the child
            // agent.
            page.await("\\[cloud] POST /api/inferhub/v1/chat/completions .*Agent: developer-test-agent.*\"role\":\"tool\".*"
                + "errorMsg=5//missing\\(\\); // Cannot resolve symbol 'missing'");
            String session = asked.group(2);
            // An empty parentId marks the top-level session, which completes after the child.
            page.await("\"parentId\":\"\",\"selfSessionId\":\"" + session + "\",\"sessionId\":\"" + session
                + "\",\"status\":\"completed\"");
        }
    }

    @Test
    void theKernelsCoverageRequestRunsTheTestWithCoverage(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>demo</groupId>"
            + "<artifactId>shop</artifactId><version>1.0</version><properties><maven.compiler.source>17</maven.compiler.source>"
            + "<maven.compiler.target>17</maven.compiler.target></properties><dependencies><dependency><groupId>"
            + "org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId><version>5.11.3</version><scope>test</scope>"
            + "</dependency></dependencies><build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId><version>"
            + "3.5.2</version></plugin></plugins></build></project>");
        Files.writeString(Files.createDirectories(folder.resolve("src/main/java/demo")).resolve("Shop.java"),
            "package demo;\n\npublic class Shop {\n    public int add(int a, int b) {\n        if (a < 0) {\n"
            + "            return 0;\n        }\n        return a + b;\n    }\n}\n");
        Files.writeString(Files.createDirectories(folder.resolve("src/test/java/demo")).resolve("ShopTest.java"),
            "package demo;\n\nimport org.junit.jupiter.api.Test;\n\nclass ShopTest {\n    @Test\n    void add() {\n"
            + "        org.junit.jupiter.api.Assertions.assertEquals(3, new Shop().add(1, 2));\n    }\n}\n");
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"tmpChatId\":\"tmp-1\",\"agentId\":"
                + "\"DT-Agent\",\"taskParameters\":{},\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"task "
                + "developer-test-agent: run: sleep 1\\\\ncoverage src/test/java/demo/ShopTest.java: src/main/java/demo/Shop.java "
                + "add(int, int)\"}}]}");
            String child = page.await("put project to SESSION_AND_PROJECT_MAP: (ses_\\w+)").group(1);
            String permission = page.await("\"permissionId\":\"(per_\\w+)\",\"selfSessionId\":\"" + child).group(1);
            page.send("post SnapChat {\"type\":\"confirmToolCallRequest\",\"value\":\"{\\\"chatId\\\":\\\"" + child
                + "\\\",\\\"id\\\":\\\"" + permission + "\\\",\\\"comfirmType\\\":\\\"proceed_once\\\"}\"}");
            // The test class must run and pass before the coverage result is sent.
            page.await("^\\[run] ShopTest finished with exit code 0");
            page.await("\\{\"type\":\"addDTAgentInfo\",\"value\":\\{.*\"selfSessionId\":\"" + child
                + "\",.*\"extraInfo\":\"\\{\\\\\"lineCoverage\\\\\":\\\\\"67\\\\\"}\"}}");
            // The uncovered line goes to the model with its number and its source.
            page.await("\\[cloud] POST /api/inferhub/v1/chat/completions .*Agent: developer-test-agent.*\"role\":\"tool\".*"
                + "<line_number>6</line_number>.*<source_code>return 0;</source_code>");
        }
    }
}

/*
 * Sets up a one-commit Git repository with an origin remote in the temporary folder, then drives
 * the host through a script that signs in, opens a source file and the tool window, agrees to the
 * disclaimer and asks the cloud core agent a question. It then takes the first logged chat-answer
 * request, parses its JSON body, and checks the environment and tool list inside task_parameters.
 * Finally it checks that the page was told the answer completed.
 */
package com.huawei.snap.chat.agent.corecodeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.URIish;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.HostScript;

/**
 * The cloud core agent, from the host start with a signed-in user: its question goes to the chat service with the
 * plug-in's tools and the environment (the Git repository of the open file, its folder, the open files), and the
 * answer completes.
 */
class CoreCodeAgentTest {
    @Test
    void theQuestionCarriesThePluginToolsAndTheRepositoryOfTheOpenFile(@TempDir Path folder) throws Exception {
        // The file is written before the repository is created so that adding "src" has something
        // to stage in the commit.
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("A.java"), "class A {}\n");
        try (Git git = Git.init().setDirectory(folder.toFile()).call()) {
            git.add().addFilepattern("src").call();
            git.commit().setMessage("init").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call();
            // This remote URL is the one the test expects back as repoUrl.
            git.remoteAdd().setName("origin").setUri(new URIish("https://example.com/team/shop.git")).call();
        }
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}", "wait 2500", "open src/A.java",
            "toolwindow huawei.codespiritToolWindow", "wait 2500", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":\"CodeAgent\uff08CloudCore\uff09\","
                + "\"taskParameters\":{},\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"Explain the project\"}}]}",
            "wait 5000");
        String output = String.join("\n", lines);
        // The JSON body starts at the first '{' after the logged prefix. Without such a request
        // the test fails and prints the whole output.
        String asked = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")).findFirst()
            .orElseThrow(() -> new AssertionError(output));
        JSONObject task = JSON.parseObject(asked.substring(asked.indexOf('{'))).getJSONObject("task_parameters");
        JSONObject environment = task.getJSONObject("environment");
        // toRealPath resolves any symbolic links in the temporary path, because workDir is
        // compared with the resolved form.
        String root = folder.toRealPath().toString();
        assertEquals(root, environment.getString("workDir"), output);
        assertEquals("https://example.com/team/shop.git", environment.getJSONObject("repo").getString("repoUrl"), output);
        // The expected path is the real root joined to the file's relative path with a forward
        // slash.
        assertEquals(List.of(root + "/src/A.java"), environment.getJSONArray("openFiles").toJavaList(String.class), output);
        // A substring check on the serialized array passes whatever the order of the tools and
        // whatever other tools are present.
        assertTrue(task.getJSONArray("plugin_tools").toJSONString().contains("{\"tool_name\":\"write_to_file\"}"), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"status\":\"completed\"")
            && line.contains("\"type\":\"responseDone\"")), output);
    }
}

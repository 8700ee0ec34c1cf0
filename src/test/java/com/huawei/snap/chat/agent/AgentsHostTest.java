/*
 * Starts the host in a separate JVM on a script that asks for the seven agent services and then
 * quits. It checks that each service came up, that no error line names an agent class, and that
 * the host closed, which is when the bash cache listener runs.
 */
package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * From the host start: the agents' services (plugin.xml) come up and ClearBashCacheListener runs without error when the
 * application closes.
 */
class AgentsHostTest {
    @Test
    void agentServicesStartAndTheBashCacheListenerRunsAtClose(@TempDir Path folder) throws Exception {
        String agent = "service com.huawei.snap.chat.agent.";
        List<String> lines = run(folder, agent + "AgentService", agent + "askagent.AskAgentService",
            agent + "codeagent.CodeAgentService", agent + "codeagent.CodeAgentKernelService",
            agent + "dtagent.DTAgentService", agent + "gtscodeagent.GTSCodeAgentService",
            agent + "corecodeagent.CoreCodeAgentService");
        String output = String.join("\n", lines);
        // Exactly seven: one [service] line per requested service.
        assertTrue(lines.stream().filter(line -> line.startsWith("[service] com.huawei.snap.chat.agent.")).count() == 7,
            output);
        // Error lines that do not mention an agent package are tolerated.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[error]") && line.contains(".agent.")), output);
        assertTrue(lines.contains("[host] closed"), output);
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        // The closing quit makes the host close, so its close listeners run.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // Reading to the end of the stream before waiting keeps the child from blocking on a full
        // output pipe; stderr is merged into this stream.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output.lines().toList();
    }
}

package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job: environment set-up and checks from the chat page: uv, which MCP servers run with, downloaded from the cloud
 * stand-in and unpacked into the user's folder (node: InstallToolEnvTest); then the environment check lists shell, user
 * folder and kernel.
 */
class EnvironmentTest {
    @Test
    void installsUvThenChecksTheEnvironment(@TempDir Path folder) throws Exception {
        List<String> lines = HostRun.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"toolEnvInstall\",\"value\":\"uv\"}", "wait 3000",
            "post SnapChat {\"type\":\"environmentCheck\"}", "wait 3000");
        String output = String.join("\n", lines);
        // Only the download path is fixed; the part of the archive name after "uv-" may vary.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[cloud] GET /download/uv/uv-.*\\.tar\\.gz")),
            output);
        // The install result is JSON text inside the message value, hence the doubly escaped
        // quotes.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"mktReturnToolEnvInstallInfo\"")
            && line.contains("{\\\"toolType\\\":\\\"uv\\\",\\\"status\\\":true}")), output);
        // uv is unpacked under the real user home, not the temporary folder, so it remains after
        // the test.
        Path home = Path.of(System.getProperty("user.home"), ".snap");
        assertTrue(Files.isExecutable(home.resolve("uv/uvx")), output);
        String check = lines.stream().filter(line -> line.contains("\"type\":\"returnEnvironmentCheck\"")).findFirst()
            .orElse("");
        // Only the two entries' ids are checked, not their order or values.
        assertTrue(check.contains("\\\"id\\\":\\\"userHome\\\"") && check.contains("\\\"id\\\":\\\"kernel\\\""), output);
    }
}

/*
 * Runs the host script against a temporary folder whose .snap/mcp_settings.json defines one npx
 * server. The script opens the tool window and launches the MCP page, writes an "install" marker,
 * then posts a node install request. Only output after the marker is searched for the page's
 * install reply and the server listing. The test also checks for the unpacked npx executable and
 * the finish notification.
 */
package com.huawei.snap.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.HostScript;

/**
 * Installing a missing MCP runtime from the marketplace page: the Node.js archive is downloaded from the tool site
 * (cloud stand-in) and unpacked into the user folder, the page is told, and the project's npx servers are restarted
 * and listed again.
 */
class InstallToolEnvTest {
    @Test
    void theNodeRuntimeIsInstalledAndItsServersRestarted(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve(".snap"));
        // The only server runs npx, so it is one of the servers restarted after the node install.
        Files.writeString(folder.resolve(".snap/mcp_settings.json"),
            "{\"mcpServers\": {\"tool\": {\"command\": \"npx\", \"args\": [\"--version\"]}}}");
        // The waits are in milliseconds and give the launch and the install time to finish; echo
        // writes the marker line.
        List<String> lines = HostScript.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 3000", "echo install",
            "post SnapChat {\"isMcp\":true,\"type\":\"toolEnvInstall\",\"value\":\"node\"}", "wait 6000");
        String output = String.join("\n", lines);
        // Checks use only lines after the marker, so a listing from the launch cannot satisfy
        // them; if the marker is missing, indexOf gives -1 and subList throws.
        List<String> after = lines.subList(lines.indexOf("[echo] install"), lines.size());
        // the reply and the restart's listing (the server now connecting) are posted from two threads, in either order
        assertTrue(after.stream().anyMatch(line -> line.contains("\"type\":\"mktReturnToolEnvInstallInfo\"")
            && line.contains("{\\\"toolType\\\":\\\"node\\\",\\\"status\\\":true}")), output);
        assertTrue(after.stream().anyMatch(line -> line.contains("\"type\":\"mcpServers\"")
            && line.contains("\"id\":\"tool\",\"name\":\"tool\",\"status\":\"connecting\"")), output);
        // The runtime is unpacked under home/.snap/node inside the temporary folder, which serves
        // as the user folder here.
        assertTrue(Files.isExecutable(folder.resolve("home/.snap/node/bin/npx")), output);
        // The notification is matched as a whole output line, text exactly as posted.
        assertTrue(lines.contains("[notification] INFORMATION CodeArts Snap: Mpc tool install finish node"), output);
    }
}

package com.huawei.snap.mcp.marketplace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * MCP marketplace from the host's start: the categories and the publishers come from the marketplace service (the
 * cloud stand-in the host starts).
 */
class MarketplaceTest {
    @Test
    void readsCategoriesAndPublishersFromTheMarketplace(@TempDir Path folder) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"),
            "call com.huawei.snap.mcp.marketplace.util.MktServerUtil getCategories\n"
                + "call com.huawei.snap.mcp.marketplace.util.MktServerUtil getPublishers\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        List<String> lines = output.lines().toList();
        assertTrue(lines.contains("[call] getCategories -> [{\"id\":1,\"name\":\"Developer tools\"},{\"id\":2,\"name\":\"Data\"}]"),
            output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[call] getPublishers -> [{")), output);
    }
}

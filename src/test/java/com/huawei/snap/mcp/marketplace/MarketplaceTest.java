/*
 * Checks the MCP marketplace end to end by running the host as a separate JVM on a command script
 * and matching the lines it prints. Page replies appear as [js] window.postMessageForJava lines,
 * results of static methods as [call] lines, and opened URLs as [browse] lines. One test also
 * reads the settings file the install writes under the project's .snap folder. run writes the
 * script and collects the output, and reply picks one page reply out of it.
 */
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
 * cloud stand-in the host starts); the chat page's marketplace messages list servers by category, the filters and a
 * search, and install a server into the project's mcp_settings.json, which the kernel is then running,
 * and open a server's detail page in the browser.
 */
class MarketplaceTest {
    @Test
    void readsCategoriesAndPublishersFromTheMarketplace(@TempDir Path folder) throws Exception {
        // A call line runs a static method and prints "[call] name -> result".
        List<String> lines = run(folder, "call com.huawei.snap.mcp.marketplace.util.MktServerUtil getCategories",
            "call com.huawei.snap.mcp.marketplace.util.MktServerUtil getPublishers");
        String output = String.join("\n", lines);
        // Exact match, so both the ids and the order of the two categories are fixed.
        assertTrue(lines.contains("[call] getCategories -> [{\"id\":1,\"name\":\"Developer tools\"},{\"id\":2,\"name\":\"Data\"}]"),
            output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[call] getPublishers -> [{")), output);
    }

    @Test
    void thePageListsServersByCategoryFiltersAndSearch(@TempDir Path folder) throws Exception {
        // tagId 2 is the category named "Data" in the list above. Its servers include SQLite but
        // not Filesystem, which the assertions check.
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"getCategoryServers\",\"value\":{\"count\":10,\"tagId\":2,\"isMoreRank\":false}}",
            "wait 1500",
            "post SnapChat {\"isMcp\":true,\"type\":\"getFilterList\"}",
            "wait 1500",
            "post SnapChat {\"isMcp\":true,\"type\":\"getServersByCondition\",\"value\":{\"filterOptions\":{\"pageNum\":1,"
                + "\"pageSize\":10,\"keyWord\":\"git\"},\"subListName\":\"all\"}}",
            "wait 2000");
        String output = String.join("\n", lines);
        String byCategory = reply(lines, "mktReturnCategoryServers");
        assertTrue(byCategory.contains("SQLite") && !byCategory.contains("Filesystem"), output);
        String filters = reply(lines, "mktReturnFilterList");
        assertTrue(filters.contains("publisherList") && filters.contains("modelcontextprotocol")
            && filters.contains("database"), output);
        String found = reply(lines, "mktReturnServersByCondition");
        // Quotes inside the reply are backslash-escaped because its JSON travels as a string
        // inside the page script. Searching for "git" finds exactly one server.
        assertTrue(found.contains("\\\"total\\\":1") && found.contains("Read a git repository"), output);
    }

    @Test
    void installingAServerAddsItsEntryToTheSettingsFile(@TempDir Path folder) throws Exception {
        // The search runs before the install, and getMCP runs after it to read back what the
        // kernel holds for the installed server.
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"getServersByCondition\",\"value\":{\"filterOptions\":{\"pageNum\":1,\"pageSize\":10,\"keyWord\":\"git\"}}}",
            "wait 1500",
            "post SnapChat {\"isMcp\":true,\"type\":\"installMcp\",\"value\":{\"id\":\"s2\",\"manifestId\":"
                + "\"modelcontextprotocol.git\",\"publisherId\":\"7\",\"name\":\"Git\",\"version\":\"1.0.0\"}}",
            "wait 3000", "call com.huawei.snap.chat.util.McpUrlUtil getMCP",
            "post SnapChat {\"isMcp\":true,\"type\":\"openSeverDetail\",\"value\":{\"id\":\"s2\",\"url\":\"http://127.0.0.1:9/git\"}}",
            "wait 1000");
        String output = String.join("\n", lines);
        assertTrue(reply(lines, "mktReturnServerInstallInfo").contains("\\\"status\\\":true"), output);
        // The install must have written this file, or readString throws and the test fails there.
        String settings = Files.readString(folder.resolve(".snap/mcp_settings.json"));
        assertTrue(settings.contains("\"modelcontextprotocol.git\"") && settings.contains("\"command\": \"uvx\"")
            && settings.contains("mcp-server-git"), settings);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[call] getMCP -> {\"modelcontextprotocol.git\":")), output);
        assertTrue(lines.contains("[browse] http://127.0.0.1:9/git"), output);
    }

    /** The page script that carried the reply of that type, "" when none came. */
    private static String reply(List<String> lines, String type) {
        // Only the first matching line is returned, so a later reply of the same type is never
        // looked at.
        return lines.stream().filter(line -> line.startsWith("[js] window.postMessageForJava(")
            && line.contains("\"type\":\"" + type + "\"")).findFirst().orElse("");
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        // The script ends with quit so the host closes once the commands are done.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // readAllBytes returns only at end of stream, once the host closes its output, so this
        // finishes before waitFor is called.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the finish within 120 seconds is asserted; the exit code is not checked.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}

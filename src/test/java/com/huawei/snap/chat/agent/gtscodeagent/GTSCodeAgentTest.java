package com.huawei.snap.chat.agent.gtscodeagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.HostScript;

/**
 * The requirements-to-code agent's navigation from the chat page, from the host start: a method named with its
 * parameter types opens at that overload; files named by the page are found with their paths relative to the project
 * (a missing one is reported as outside the workspace).
 */
class GTSCodeAgentTest {
    @Test
    void theAgentsMethodsAndFilesAreFoundInTheProject(@TempDir Path folder) throws Exception {
        Path shop = Files.createDirectories(folder.resolve("src/main/java/demo")).resolve("Shop.java");
        Files.writeString(shop, "package demo;\n\npublic class Shop {\n    void add(int count) {\n    }\n\n"
            + "    void add(String name) {\n    }\n}\n");
        List<String> lines = HostScript.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            post("navigateToMethod", "{\"path\":\"src/main/java/demo/Shop.java\",\"methodName\":\"add\","
                + "\"paramTypes\":\"String\"}"), "wait 1500", "type /*here*/", "text",
            post("getFileRelativePath", "{\"filenames\":[\"Shop.java\",\"Nope.java\"]}"),
            post("queryFilesByRelativePath", "{\"filePaths\":[\"src/main/java/demo/Shop.java\",\"missing.java\"]}"),
            "wait 1500");
        String output = String.join("\n", lines);
        assertTrue(output.contains("    void add(int count) {\n    }\n\n    void /*here*/add(String name) {"), output);
        String paths = lines.stream().filter(line -> line.contains("\"type\":\"returnFileRelativePath\""))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        assertTrue(paths.contains("{\"filename\":\"Shop.java\",\"relativePath\":\"src/main/java/demo/Shop.java\"}")
            || paths.contains("{\"relativePath\":\"src/main/java/demo/Shop.java\",\"filename\":\"Shop.java\"}"), output);
        assertTrue(!paths.contains("Nope.java"), output);
        assertTrue(output.contains("\"type\":\"returnFilesByRelativePath\",\"value\":\"[{\\\"in_workspace\\\":true,"
            + "\\\"file_path\\\":\\\"src/main/java/demo/Shop.java\\\"},{\\\"in_workspace\\\":false,\\\"file_path\\\":\\\"\\\"}]\""),
            output);
    }

    private static String post(String type, String value) {
        return "post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }
}

/*
 * End-to-end tests that run the plug-in host through HostRun on a temporary project and check the
 * chat page's file-context replies in the output lines. The first test opens a file, posts
 * getDefaultDisplayFiles and searchFile messages to SnapChat, and looks for the matching [js]
 * replies. The second calls FileContextUtil.getCurrentWorkingDirectoryFiles directly and checks
 * the result it prints.
 */
package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job: the chat page's file context: the files offered first are the open ones, and a search by part of a name finds
 * the project's file.
 */
class FileContextTest {
    @Test
    void offersTheOpenFileAndFindsAFileByName(@TempDir Path folder) throws Exception {
        Path app = Files.createDirectories(folder.resolve("src/app"));
        Files.writeString(app.resolve("Main.java"), "class Main {}\n");
        Files.writeString(app.resolve("Helper.java"), "class Helper {}\n");
        // The waits give the tool window time to load and each posted message time to be answered;
        // the value field is itself a JSON string, hence the doubled escaping.
        List<String> lines = HostRun.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "open src/app/Main.java", "post SnapChat {\"type\":\"getDefaultDisplayFiles\",\"value\":"
                + "\"{\\\"pageNum\\\":0,\\\"pageSize\\\":10}\"}", "wait 1000",
            "post SnapChat {\"type\":\"searchFile\",\"value\":\"{\\\"pageNum\\\":0,\\\"pageSize\\\":10,"
                + "\\\"keyword\\\":\\\"help\\\"}\"}", "wait 2000");
        String output = String.join("\n", lines);
        assertTrue(reply(lines, "returnDefaultDisplayFiles").contains("{\\\"total\\\":1,\\\"list\\\":[{\\\"absolutePath\\\":"
            + "\\\"file://" + app.resolve("Main.java") + "\\\",\\\"isFolder\\\":false,\\\"path\\\":\\\"src/app/Main.java\\\"}]}"),
            output);
        // The lower-case keyword help must find Helper.java, and a total of 1 shows that Main.java
        // is not returned for it.
        assertTrue(reply(lines, "returnFileSearchResult").contains("{\\\"total\\\":1,\\\"list\\\":[{\\\"absolutePath\\\":"
            + "\\\"file://" + app.resolve("Helper.java") + "\\\",\\\"isFolder\\\":false,\\\"path\\\":\\\"src/app/Helper.java\\\"}]}"),
            output);
    }

    @Test
    void listsTheWorkingDirectoryFilesRelativeToTheProject(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src/app")).resolve("Main.java"), "class Main {}\n");
        List<String> lines = HostRun.run(folder,
            "call com.huawei.codeelf.common.context.FileContextUtil getCurrentWorkingDirectoryFiles");
        String result = lines.stream().filter(line -> line.startsWith("[call] getCurrentWorkingDirectoryFiles"))
            .findFirst().orElse("");
        // The absence of .. shows that every listed path is relative to the project and stays
        // inside it.
        assertTrue(result.contains("src/app/Main.java") && !result.contains(".."), String.join("\n", lines));
    }

    /** The first page message of that type, "" if none. */
    private static String reply(List<String> lines, String type) {
        // Matches the unescaped outer type field of [js] lines; the reply's payload is escaped
        // JSON, which the asserts compare as plain text.
        return lines.stream().filter(line -> line.startsWith("[js] ") && line.contains("\"type\":\"" + type + "\""))
            .findFirst().orElse("");
    }
}

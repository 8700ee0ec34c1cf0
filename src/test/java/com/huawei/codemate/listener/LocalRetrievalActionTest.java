package com.huawei.codemate.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Local retrieval on a file from the project view, from the host start: the file, as it is now, is added to the local
 * code search index the project's opening built, and the index keeps the other files; a file of a kind the search
 * does not index changes nothing.
 */
class LocalRetrievalActionTest {
    private static final String ACTION = "com.huawei.snap.chat.action.LocalRetrievalAction";

    @Test
    void anAddedFileIsIndexedAgainBesideTheOthers(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Account.java"), WorkspaceIndexTest.javaClass("Account"));
        Files.writeString(folder.resolve("src/Bank.java"), WorkspaceIndexTest.javaClass("Bank"));
        Files.writeString(folder.resolve("README.md"), "# Bank\n");
        // "\\n" reaches the script as an escaped new line for the type command. Thirty of them
        // lengthen each file, so its chunk count rises above the original 9.
        String lines = "\\n".repeat(30);
        // Each file is saved before the action runs, because the action indexes the file as it is
        // on disk.
        List<String> output = HostScript.run(folder, "settings com.huawei.snap.code.ui.settings.CodeGenConfigurable",
            "wait 3000", "open src/Bank.java", "caret 0", "type " + lines, "save", "projectview src/Bank.java " + ACTION,
            "wait 2000", "open src/Account.java", "caret 0", "type " + lines, "save",
            "projectview src/Account.java " + ACTION, "wait 2000", "projectview README.md " + ACTION, "wait 1500");
        String printed = String.join("\n", output);
        // index.json maps each file path to its list of chunks.
        JSONObject index = JSON.parseObject(Files.readString(folder.resolve(".idea/.workspace_index/index.json")));
        Map<String, Integer> chunks = new TreeMap<>();
        // Only the file name is kept, so the keys do not depend on the temporary folder's path.
        // The TreeMap sorts them.
        index.forEach((file, list) -> chunks.put(Path.of(file).getFileName().toString(), ((List<?>) list).size()));
        // the original files give 9 chunks each; the 30 lines more of each added file give it more
        assertEquals(List.of("Account.java", "Bank.java"), List.copyOf(chunks.keySet()), printed);
        assertEquals(2, chunks.values().stream().filter(count -> count > 9).count(), printed);
        // Three "Index file created" lines: one when the project opens and one for each added Java
        // file. README.md adds none.
        assertEquals(3, output.stream().filter(line -> line.contains("Index file created")).count(), printed);
    }
}

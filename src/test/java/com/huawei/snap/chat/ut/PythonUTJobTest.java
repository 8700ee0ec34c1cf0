package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as PyCharm (its Python plug-in installed), signed in, chat page loaded: the generate-UT action
 * on a selected Python function sends the selected editor's function with its context to the model as a Python
 * unit-test task, and the unittest case the model answers is shown in the chat, for a function and for a method (called
 * on an object of its class); a selection of part of a function is refused.
 */
class PythonUTJobTest {
    @Test
    void generateUTActionOnPythonFunctionsShowsTheirTests(@TempDir Path folder) throws Exception {
        String source = String.join("\n", "import math", "", "", "class Cart:", "    def __init__(self):",
            "        self.items = []", "", "    def total(self, discount=0):", "        gross = sum(self.items)",
            "        if discount > gross:", "            return 0", "        return math.floor(gross - discount)", "",
            "", "def clamp(value, low, high):", "    if value < low:", "        return low",
            "    return min(value, high)", "");
        Files.writeString(Files.createDirectories(folder.resolve("project")).resolve("shop.py"), source);
        // The four-space indent is included so the selection starts at the beginning of the
        // method's line.
        int total = source.indexOf("    def total");
        int clamp = source.indexOf("def clamp");
        // clamp - 3 ends the selection right after total's return line, because the three
        // characters before "def clamp" are the newlines around the two blank lines. Selecting
        // from clamp to source.length() takes the function through to the end of the file.
        String output = UtHostRun.run(folder, "PC-251.23774", "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open shop.py", "select " + clamp + " " + source.length(),
            "action code.chat.generateut", "wait 3000", "select " + total + " " + (clamp - 3),
            "action code.chat.generateut", "wait 3000",
            // half a function
            "select " + source.indexOf("gross = sum") + " " + source.indexOf("        if discount"),
            "action code.chat.generateut", "wait 500");
        // Only clamp's request is matched, and that request comes from the first selection sent.
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"task\":\"ut-generate\"") && line.contains("\"language\":\"python\"")
            && line.contains("\"source_method_name\":\"clamp\"") && line.contains("\"ide\":\"PyCharm\"")), output);
        // Answers in the [js] lines are JSON text, so the newlines of the generated test appear as
        // backslash-n.
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ") && line.contains("\"optType\":\"isNormal\"")
            && line.contains("from shop import clamp\\n\\n\\nclass TestClamp(unittest.TestCase):\\n    def "
                + "test_clamp_001(self):\\n        clamp(0, 0, 0)\\n")), output);
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ") && line.contains("\"optType\":\"isNormal\"")
            && line.contains("from shop import Cart\\n") && line.contains("        Cart().total()\\n")), output);
        assertTrue(output.contains("[notification] INFORMATION CodeArts Snap: Python select full function tip"),
            output);
    }
}

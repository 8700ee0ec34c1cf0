package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as GoLand, signed in: the generate-UT action on a selected Go function goes to the Go UT action
 * handler, which asks for the mock framework in the Go generation dialog and sends the function to the model as a
 * Go unit-test task.
 */
class GoUTJobTest {
    @Test
    void generateUTActionOnAGoFunctionAsksTheModel(@TempDir Path folder) throws Exception {
        Path calc = Files.createDirectories(folder.resolve("project/calc"));
        String source = "package calc\n\nfunc Add(a int, b int) int {\n\treturn a + b\n}\n";
        Files.writeString(calc.resolve("calc.go"), source);
        String output = UtHostRun.run(folder, "GO-251.23774", "open calc/calc.go",
            "select " + source.indexOf("func") + " " + source.length(), "action code.chat.generateut", "wait 2500",
            UtHostRun.PAGE_LOADED, "wait 4000");
        assertTrue(output.contains("[dialog] GoLLMBasedUTGenerationDialog "), output);
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"content\":\"func Add(a int, b int) int {\\n\\treturn a + b\\n}\"")
            && line.contains("\"task\":\"ut-generate\"") && line.contains("\"language\":\"go\"")), output);
    }
}

package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as GoLand, signed in, chat page loaded: the generate-UT action on a selected Go function goes to
 * the Go UT action handler, which asks for the mock framework in the Go generation dialog and sends the function to the
 * model as a Go unit-test task of GoLand; the Go test the model answers is shown in the chat, for a function and for a
 * method (called on a zero value of its receiver); a selection that holds no function is refused.
 */
class GoUTJobTest {
    @Test
    void generateUTActionOnGoFunctionsShowsTheirTests(@TempDir Path folder) throws Exception {
        Path calc = Files.createDirectories(folder.resolve("project/calc"));
        String source = "package calc\n\nimport \"errors\"\n\ntype Account struct {\n\tBalance int\n}\n\n"
            + "func Add(a int, b int) int {\n\treturn a + b\n}\n\nfunc (acc *Account) Withdraw(amount int) error {\n"
            + "\tif amount > acc.Balance {\n\t\treturn errors.New(\"insufficient funds\")\n\t}\n"
            + "\tacc.Balance -= amount\n\treturn nil\n}\n";
        Files.writeString(calc.resolve("calc.go"), source);
        // The first selection ends at withdraw - 1, on the blank line, so it holds Add alone. The
        // second runs to the end of the source and holds the method.
        int add = source.indexOf("func Add");
        int withdraw = source.indexOf("func (acc");
        // The struct selection runs from "type" up to the start of Add, so it holds no function
        // and should trigger the tip.
        String output = UtHostRun.run(folder, "GO-251.23774", "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open calc/calc.go", "select " + add + " " + (withdraw - 1),
            "action code.chat.generateut", "wait 3000", "select " + withdraw + " " + source.length(),
            "action code.chat.generateut", "wait 3000",
            // the struct, no function
            "select " + source.indexOf("type") + " " + add, "action code.chat.generateut", "wait 500");
        assertTrue(output.contains("[dialog] GoLLMBasedUTGenerationDialog "), output);
        // The request must carry exactly the selected function's text, with task ut-generate,
        // language go and ide GoLand.
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"content\":\"func Add(a int, b int) int {\\n\\treturn a + b\\n}\"")
            && line.contains("\"task\":\"ut-generate\"") && line.contains("\"language\":\"go\"")
            && line.contains("\"ide\":\"GoLand\"")), output);
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ") && line.contains("\"optType\":\"isNormal\"")
            && line.contains("func TestAdd(t *testing.T) {\\n\\tgot := Add(0, 0)\\n")), output);
        // The method's test calls Withdraw on &Account{}, a zero value of its receiver.
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ") && line.contains("\"optType\":\"isNormal\"")
            && line.contains("func TestAccount_Withdraw(t *testing.T) {\\n\\tacc := &Account{}\\n\\t"
            + "err := acc.Withdraw(0)")), output);
        assertTrue(output.contains("[notification] INFORMATION CodeArts Snap: Go select valid method tip"), output);
    }
}

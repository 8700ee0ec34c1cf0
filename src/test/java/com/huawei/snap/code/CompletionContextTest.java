/*
 * Each test writes small source files and runs the host through CompletionHostTest.run with a
 * script of open, caret, type and wait commands. It then searches the log for the completion
 * request posted to /api/get-external-answer. The context fields are JSON strings nested inside
 * the request body, so expected text appears with its quotes and backslashes escaped once more.
 * Offsets for caret are found with indexOf on the same strings that were written to disk.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * From the host start: the completion request carries the cross-file context of a Java file (the signatures of
 * a project class its method uses, also after a local of a JDK class) and, once the settings page has stored its
 * defaults (local project retrieval on), the block after the most similar chunk of another project file found by the
 * local code search; for a Python file, the class another project file defines that it imports and its function uses
 * (with its docstring, base class and field), the answer is shown, and after a further edit the request reads the
 * edited function; a Go file read for another file's completion, then edited, still gets requests with its edits.
 */
class CompletionContextTest {
    /**
     * Teller declares a local of a JDK class before it uses Account, and the empty if block is
     * where completion is asked for.
     */
    static final String TELLER = "public class Teller {\n    public static void main(String[] args) {\n"
        + "        String name = \"cash\";\n        Account account = new Account();\n"
        + "        if (account.getBalance() > 0) {\n        }\n    }\n}\n";

    @Test
    void javaRequestCarriesUsedClassAndSimilarCodeOfTheProject(@TempDir Path folder) throws Exception {
        Path sources = Files.createDirectories(folder.resolve("src/main/java"));
        Files.writeString(sources.resolve("Account.java"), "public class Account {\n    private int balance;\n\n"
            + "    public void deposit(int amount) {\n        balance += amount;\n    }\n\n"
            + "    public int getBalance() {\n        return balance;\n    }\n}\n");
        Files.writeString(sources.resolve("Teller.java"), TELLER);
        // Report is Teller cut before the if block's closing brace and renamed. Its block holds 16
        // deposit lines followed by 18 println lines before the braces are closed. Its opening
        // chunk resembles Teller, so the block after it becomes the snippet.
        Files.writeString(sources.resolve("Report.java"), TELLER.substring(0, TELLER.indexOf("        }"))
            .replace("Teller", "Report") + "            account.deposit(5);\n".repeat(16)
            + "            System.out.println(account.getBalance());\n".repeat(18) + "        }\n    }\n}\n");
        // "> 0) {" is 6 characters, so the caret sits just after the brace, and the typed newline
        // asks for a completion. The settings page is opened first so that its defaults are
        // stored.
        List<String> lines = CompletionHostTest.run(folder, "settings com.huawei.snap.code.ui.settings.CodeGenConfigProvider",
            "open src/main/java/Teller.java", "caret " + (TELLER.indexOf("> 0) {") + 6), "type \\n", "wait 5000");
        // The first request is used; if there is none, the whole log becomes the failure text.
        String request = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .findFirst().orElse(String.join("\n", lines));
        // The context names Account.java and carries its method signatures without their bodies.
        assertTrue(request.contains("\"workspace_file_paths\":\"src/main/java/Account.java\"")
            && request.contains("public void deposit(int amount);")
            && request.contains("public int getBalance();"), request);
        // The snippet starts with the deposit lines, which follow the chunk most like Teller's,
        // and reaches the println lines.
        assertTrue(request.contains("\\\"local_repo_snippet\\\":\\\"            account.deposit(5);")
            && request.contains("System.out.println(account.getBalance());"), request);
    }

    @Test
    void pythonRequestCarriesTheImportedClassOfAnotherFile(@TempDir Path folder) throws Exception {
        Path sources = Files.createDirectories(folder.resolve("src"));
        Files.writeString(sources.resolve("account.py"), "from ledger import Ledger\n\n\nclass Account(Ledger):\n"
            + "    \"\"\"A customer account.\"\"\"\n    rate = 0.01\n\n    def __init__(self, owner):\n"
            + "        self.owner = owner\n\n    def deposit(self, amount):\n        self.balance += amount\n");
        String teller = "from account import Account\n\n\ndef pay(owner):\n    acc = Account(owner)\n    if acc:\n        pass\n";
        Files.writeString(sources.resolve("teller.py"), teller);
        // Adding 4 places the caret just after "acc:".
        int caret = teller.indexOf("acc:") + 4;
        // The second edit puts the caret after "acc" in "acc =" and types x, which gives "accx =".
        List<String> lines = CompletionHostTest.run(folder, "open src/teller.py", "caret " + caret, "type \\n", "wait 5000",
            "caret " + (teller.indexOf("acc =") + 3), "type x", "wait 4000");
        String request = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .findFirst().orElse(String.join("\n", lines));
        assertTrue(request.contains("\"workspace_file_paths\":\"src/account.py\"") && request.contains("classSignature")
            && request.contains("def __init__(self, owner):") && request.contains("def deposit(self, amount):")
            && request.contains("A customer account.") && request.contains("class Account(Ledger):")
            && request.contains("rate \\\\u003d 0.01"), request);
        // The answer appears one position past the caret, after the newline that was typed there.
        assertTrue(lines.contains("[inlay] added inline at " + (caret + 1) + ": DefaultPromptInlayRenderer \"        # if acc\""),
            String.join("\n", lines));
        // A later request has a field that ends right after accx, so it reads the edited function
        // up to the caret.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-external-answer")
            && line.contains("def pay(owner):\\\\n    accx\\\"")), String.join("\n", lines));
    }

    @Test
    void goFileReadForAnotherFilesCompletionGetsRequestsWithItsEdits(@TempDir Path folder) throws Exception {
        Path sources = Files.createDirectories(folder.resolve("src"));
        // Both Go files share the same loop with an empty body, which makes sum.go similar code
        // for main.go.
        String main = "package main\n\nfunc main() {\n\tvalues := []int{1, 2, 3}\n\tfor i := 0; i < len(values); i++ {\n"
            + "\t\t\n\t}\n\tprintln(sum(values))\n}\n";
        String sum = "package main\n\nfunc sum(values []int) int {\n\ttotal := 0\n\tfor i := 0; i < len(values); i++ {\n"
            + "\t\t\n\t}\n\treturn total\n}\n";
        Files.writeString(sources.resolve("main.go"), main);
        Files.writeString(sources.resolve("sum.go"), sum);
        // sum.go is read while main.go is being completed, and only then opened and edited with x
        // and then y.
        List<String> lines = CompletionHostTest.run(folder, "settings com.huawei.snap.code.ui.settings.CodeGenConfigProvider",
            "open src/main.go", "caret " + (main.indexOf("i++ {") + 5), "type \\n", "wait 5000", "open src/sum.go",
            "caret " + (sum.indexOf("i++ {") + 5), "type x", "wait 3000", "type y", "wait 3000");
        // A request whose text ends at "i++ {xy" shows that both edits to sum.go were seen.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-external-answer")
            && line.contains("i++ {xy\",")), String.join("\n", lines));
    }
}

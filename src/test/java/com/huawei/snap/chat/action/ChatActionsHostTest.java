/*
 * Each test writes a small project into a temporary folder, runs the host in a child JVM with a
 * script of commands, and asserts on the lines the host printed. Those lines carry tags such as
 * [command], [cloud], [browser], [js], [editor-text] and [notification]. The helpers below turn
 * them into the page's messages, the cloud requests, the last answer per menu task and the editor
 * texts. Scripts usually sign in, open the chat window, then post webLoadComplete and
 * agreeDisclaimer before anything else the page would send. They wait after each step whose effect
 * arrives later, and every assertion carries the joined output as its message.
 */
package com.huawei.snap.chat.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Jobs of the chat actions from the host's start: the editor menu tasks (explain, optimize, comment) sent to the chat
 * and answered from the code sent, the page's slash commands (translate, summarize, init), inline chat on a selection
 * (accept, a new line in the question, declining one of two changes by its key), code review of a file with the
 * check-in handler, the problem-fix intention and its answer, the console's exception card, adding the selection, a
 * file or a folder to the chat, refreshing the chat window, the Harmony variants and XTS (in DevEco), an agent's tools
 * (list files, a command in the terminal), the chat's file tools asked for by a question (preview, accept, write), the
 * workspace agent's two rounds, merging code into the function at the caret, and the HTML and picture previews.
 */
class ChatActionsHostTest {
    /**
     * The IAM user info is itself a JSON string inside the login command's JSON, which is why its
     * quotes are escaped twice; tests that reach the cloud run it first and then wait 2500 ms.
     */
    private static final String SIGN_IN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
        + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

    /**
     * Opening this tool window loads the SnapChat page that every later "post SnapChat" command
     * addresses, so scripts wait after it before posting webLoadComplete.
     */
    private static final String CHAT = "toolwindow huawei.codespiritToolWindow";

    private static final String MAIN = "public class Main {\n    public static int add(int a, int b) {\n"
        + "        return a + b;\n    }\n}\n";

    private static final String CALC = "public class Calc {\n    public static int add(int a, int b) {\n"
        + "        int s = a + b;\n        int t = s;\n        return t;\n    }\n\n    static int twice(int x) {\n"
        + "        int y = x * 2;\n        return y;\n    }\n}\n";

    /**
     * The script explains and then optimizes add's three statements, each confirmed by a message
     * built by confirm. The page then inserts the optimized code, twice's body is commented, and
     * explain is finally tried on an empty selection.
     */
    @Test
    void menuTasksAreAnsweredFromTheCodeSentAndTheOptimizedCodeIsInserted(@TempDir Path folder) throws Exception {
        Path calc = Files.createDirectories(folder.resolve("src")).resolve("Calc.java");
        Files.writeString(calc, CALC);
        String body = "        int s = a + b;\n        int t = s;\n        return t;";
        String twice = "        int y = x * 2;\n        return y;";
        // start is 62 and body, with no trailing newline, is 22 + 1 + 18 + 1 + 17 = 59 characters,
        // so the first selection is 62 to 121.
        int start = CALC.indexOf(body);
        String optimized = CALC.replace(body, "        return a + b;");
        int other = optimized.indexOf(twice);
        int twiceLine = (int) optimized.substring(0, other).lines().count();
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "open src/Calc.java", "select " + start + " " + (start + body.length()),
            "action code.chat.explaincode", "wait 1000", confirm("EXPLAIN", calc, body, 2, 4), "wait 3000",
            "action code.chat.optimize", "wait 1000", confirm("CODE_OPTIMIZE", calc, body, 2, 4), "wait 3000",
            "post SnapChat {\"type\":\"insertCode\",\"value\":\"        return a + b;\",\"menuTask\":\"code-optimize\"}",
            "wait 1500", "text", "select " + other + " " + (other + twice.length()), "action code.chat.addComment", "wait 1000",
            confirm("CODE_COMMENT", calc, twice, twiceLine, twiceLine + 1), "wait 3000", "select " + other + " " + other, "action code.chat.explaincode",
            "wait 1000");
        String output = String.join("\n", lines);
        // The first executeMenuTaskValue must carry EXPLAIN, the first confirmation's task;
        // orElseThrow fails with the whole output when the page never got one.
        JSONObject task = page(lines).stream().filter(m -> "executeMenuTaskValue".equals(m.getString("type")))
            .findFirst().orElseThrow(() -> new AssertionError(output)).getJSONObject("taskValue");
        assertEquals("EXPLAIN", task.getString("task"), output);
        // The explain request must carry the selected text as its only message, with newlines
        // escaped as they appear in the logged JSON body.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"task\":\"code-explain\"")
            && line.contains("\"messages\":[{\"type\":\"text\",\"content\":\"" + body.replace("\n", "\\n") + "\"}]")), output);
        // Three lines, two int variables and a returned name are all facts of the code sent, so
        // this text can only come from the selection.
        assertTrue(answer(lines, "code-explain").startsWith("The java code (3 lines) declares:\n- variable `s` (int)\n"
            + "- variable `t` (int)\n\nIt returns `t`."), output);
        assertTrue(answer(lines, "code-optimize").contains("```java\n        return a + b;\n```"), output);
        // the page inserts the answer's code in place of the selected lines
        String text = String.join("\n", lines.subList(lines.indexOf("[command] text"), lines.indexOf("[command] select "
            + other + " " + (other + twice.length()))));
        assertTrue(!text.contains("int s = a + b;") && text.contains("        return a + b;\n    }\n\n    static int twice"),
            output);
        assertTrue(answer(lines, "code-comment").contains("```java\n        // variable y (int)\n        int y = x * 2;\n"
            + "        // returns y\n        return y;\n```"), output);
        // The page is told that the explain task finished with status completed.
        assertTrue(page(lines).stream().anyMatch(m -> "responseDone".equals(m.getString("type"))
            && "code-explain".equals(m.getString("menuTask")) && "completed".equals(m.getString("status"))), output);
        // without a selection there is no code to explain
        assertTrue(lines.get(lines.lastIndexOf("[command] action code.chat.explaincode") + 1)
            .equals("[action] code.chat.explaincode is disabled here"), output);
    }

    /**
     * Slash commands arrive as executeCommand messages with an empty modelId. value is the command
     * key, either code-translation or a 32-hex-digit key, and question is the text typed after it.
     */
    @Test
    void slashCommandsOfThePageRunTranslateSummarizeAndInit(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        String command = "post SnapChat {\"type\":\"executeCommand\",\"agentId\":\"Pangu_Doer_in_CodeArts\",\"modelId\":\"\",";
        // Translation takes the selection 62 to 83, the return line, which is why both
        // sendSelection and showTranslateOnTextarea are expected.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "open src/Main.java", "select 62 83",
            command + "\"value\":\"code-translation\",\"question\":\"\"}", "wait 1500",
            command + "\"value\":\"613c240060a945299ece0aa6623d2883\",\"question\":\"what we did\"}", "wait 6000",
            command + "\"value\":\"613c240060a945299ece0aa6623d2884\",\"question\":\"init\"}", "wait 3000");
        String output = String.join("\n", lines);
        List<String> types = page(lines).stream().map(m -> m.getString("type")).collect(Collectors.toList());
        assertTrue(types.contains("sendSelection") && types.contains("showTranslateOnTextarea"), output);
        // Only the two keyed commands echo their question to the page, in script order; the second
        // is reported under the menu task "init", not its key.
        assertEquals(List.of("613c240060a945299ece0aa6623d2883", "init"), page(lines).stream()
            .filter(m -> "showQuestionWhenMenuCmd".equals(m.getString("type"))).map(m -> m.getString("menuTask"))
            .collect(Collectors.toList()), output);
        // each question is answered: its task reads the message it was asked with, not the one the action clears after
        assertTrue(answer(lines, "613c240060a945299ece0aa6623d2883").startsWith("Summary: 1 message(s), 1 line(s), "
            + "3 word(s). Most frequent words: what (1), did (1)."), output);
        // The init answer begins a markdown file whose project section names java, the language of
        // the one source file.
        assertTrue(answer(lines, "init").startsWith("# ask.md\n\n## Project\n- Language: java\n"), output);
    }

    @Test
    void inlineChatRewritesTheSelectedLinesAndAcceptKeepsThemAndWithoutCodeItTellsSo(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        // submit's value is a JSON array encoded as a string inside the message, hence the tripled
        // escaping of its inner quotes.
        String submit = "post InlineChat {\"type\":\"submit\",\"value\":\"[{\\\"type\\\":\\\"text\\\",\\\"value\\\":"
            + "{\\\"input\\\":\\\"a + b => b + a\\\"}}]\"}";
        List<String> lines = run(folder, SIGN_IN, "wait 2500", "open src/Main.java", "select 62 84",
            "action code.chat.inline.edit", "wait 500", "post InlineChat {\"type\":\"agreeDisclaimer\"}",
            "post InlineChat {\"type\":\"input\",\"value\":\"a + b => b + a\"}", submit, "wait 4000",
            "post InlineChat {\"type\":\"accept\"}", "wait 1500", "text", "select 30 30", "action code.chat.inline.edit",
            "wait 500", submit, "wait 4000", "text");
        String output = String.join("\n", lines);
        // Inline chat loads its own page at the InlineChat route, apart from the SnapChat page.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[browser] loaded http://snap/index.html#/InlineChat")),
            output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"task\":\"in-line-chat\"") && line.contains("\"user_prompt\":\"a + b => b + a\"")), output);
        // Accepting removes the inline chat's inlay, which sat at 62, the start of the selection.
        assertTrue(lines.contains("[inlay] removed at 62: InlineChatHTMLPanelRenderer"), output);
        // The accept is reported to the vote service as an INSERT of one line.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/chat-vote-answer ")
            && line.contains("\"action\":\"INSERT\"") && line.contains("\"acceptLines\":1")), output);
        // the answer's code takes the place of the selected lines (no blank line is left after them); without a selection
        // there is no code to rewrite: the answer has none and the file stays as it is
        String accepted = MAIN.replace("a + b", "b + a").stripTrailing();
        // Both dumps equal the accepted text, so the second round left the file as the first
        // accept made it; accepted is stripped the same way editorTexts strips each dump.
        assertEquals(List.of(accepted, accepted), editorTexts(lines), output);
        assertTrue(lines.subList(lines.indexOf("[command] select 30 30"), lines.size())
            .contains("[notification] ERROR CodeArts Snap: Code generation"), output);
    }

    @Test
    void inlineChatAddsALineToTheQuestionAndDecliningOneOfTwoChangesByItsKeyRestoresThatLine(@TempDir Path folder)
        throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Calc.java"), CALC);
        String body = "        int s = a + b;\n        int t = s;\n        return t;\n";
        int start = CALC.indexOf(body);
        List<String> lines = run(folder, SIGN_IN, "wait 2500", "open src/Calc.java", "select " + start + " "
            + (start + body.length()), "action code.chat.inline.edit", "wait 500", "post InlineChat {\"type\":\"agreeDisclaimer\"}",
            "action code.chat.inline.addNewLine",
            "post InlineChat {\"type\":\"submit\",\"value\":\"[{\\\"type\\\":\\\"text\\\",\\\"value\\\":{\\\"input\\\":"
                + "\\\"a + b => b + a\\\\nreturn t => return t * 1\\\"}}]\"}", "wait 4000", "text",
            "action code.chat.inline.changeDecline", "wait 1500", "text", "action code.chat.inline.changeDecline", "wait 1500",
            "text");
        String output = String.join("\n", lines);
        // addNewLine must post an addToEdit message carrying a single newline to the inline page.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[js] window.postMessage(")
            && line.contains("\"type\":\"addToEdit\"") && line.contains("\"value\":\"\\n\"")), output);
        // the two changed lines are marked, the unchanged lines (and the closing brace) are not
        List<String> marked = lines.subList(0, lines.indexOf("[command] text")).stream()
            .filter(line -> line.startsWith("[highlight]") && line.endsWith(" layer 99999")).collect(Collectors.toList());
        assertEquals(List.of("[highlight] 62..84 layer 99999", "[highlight] 104..125 layer 99999"), marked, output);
        List<String> texts = editorTexts(lines);
        String changed = CALC.replace("a + b;", "b + a;").replace("return t;", "return t * 1;");
        // declining the first change puts its line back, the other change stays
        assertEquals(List.of(changed, CALC.replace("return t;", "return t * 1;"), CALC).stream().map(String::stripTrailing)
            .collect(Collectors.toList()), texts, output);
        assertTrue(lines.stream().noneMatch(line -> line.contains("Inconsistent")), output);
    }

    /**
     * The script commits and reviews before signing in, then signs in and reviews the opened file.
     * Finally it commits with review before check-in ticked.
     */
    @Test
    void reviewOfAFileAndOfAChangeBeforeCommitGoToTheReviewServiceAndCommitNeedsSignIn(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        // Main.java is committed and then changed, so the working copy differs only in an appended
        // sixth line, the change the check-in review looks at.
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.init().setDirectory(folder.toFile()).call()) {
            git.add().addFilepattern("src").call();
            git.commit().setMessage("Main").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call();
        }
        Files.writeString(folder.resolve("src/Main.java"), MAIN + "// changed\n");
        List<String> lines = run(folder, "commit", "open src/Main.java", "action code.chat.review", SIGN_IN, "wait 2500",
            CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}", "action code.chat.review", "wait 2000",
            "commit tick", "wait 2000");
        String output = String.join("\n", lines);
        int refused = lines.indexOf("[commit] ReviewCheckinHandler -> CANCEL");
        // The CANCEL line must come right after the sign-in prompt, and not be the first output
        // line.
        assertTrue(refused > 0 && lines.get(refused - 1).contains("Please sign in first."), output);
        // Exactly one sign-in warning notification is expected over the whole run.
        assertTrue(lines.stream().filter(line -> line.startsWith("[notification] WARNING")
            && line.contains("Login chat tip info")).count() == 1, output);
        List<JSONObject> page = page(lines);
        // the file's review, then with review before check-in ticked that of its change (line 6)
        assertEquals(2, page.stream().filter(m -> "showQuestionWhenMenuCmd".equals(m.getString("type"))
            && "code-review".equals(m.getString("menuTask")) && "src/Main.java".equals(m.getString("value"))).count(), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains(" review begin, line number is :[{")
            && line.contains("start_line=6") && line.contains("end_line=6")), output);
        // this edition's review service has no token (LoginService.getToken() is empty): the chat is told to sign in again
        assertTrue(page.stream().anyMatch(m -> "showReLoginAnswer".equals(m.getString("type"))), output);
        // Once signed in the commit goes through: its COMMIT line comes after the CANCEL one.
        assertTrue(lines.indexOf("[commit] ReviewCheckinHandler -> COMMIT") > refused, output);
    }

    @Test
    void problemFixIntentionAndConsoleExceptionBringTheirTasksToTheChat(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN.replace("a + b", "a + c"));
        Files.writeString(folder.resolve("run.log"), "Exception in thread \"main\" java.lang.NullPointerException: boom\n"
            + "\tat Main.add(Main.java:3)\n");
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "open src/Main.java", "caret 75", "intention", "wait 1000",
            // the user confirms the task in the ask mode of the chat
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"Pangu_Doer_in_CodeArts\\\"}\"}",
            "post SnapChat {\"type\":\"returnSwitchToAskConfirm\",\"value\":\"{\\\"task\\\":\\\"CODE_FIX\\\"}\"}", "wait 3000",
            "open run.log", "console", "click 57", "wait 2000");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[intention] Code problem fix")), output);
        List<JSONObject> page = page(lines);
        assertTrue(page.stream().anyMatch(m -> "executeMenuTaskValue".equals(m.getString("type"))
            && "CODE_FIX".equals(m.getJSONObject("taskValue").getString("task"))), output);
        // the unresolved symbol of the problem becomes the most alike name declared that its line does not use yet
        assertTrue(answer(lines, "code-fix").startsWith("Fixed `c` -> `b` on line 3 (Cannot resolve symbol 'c'):\n\n```java\n"
            + MAIN + "```"), output);
        assertTrue(lines.contains("[inlay] added inline at 57: DebuggerRender"), output);
        JSONObject card = page.stream().filter(m -> "showDebugCard".equals(m.getString("type"))).findFirst()
            .orElseThrow(() -> new AssertionError(output));
        // The debug card ties the log to the project file named by the stack frame.
        assertEquals("src/Main.java", card.getString("filePath"), output);
        assertTrue(card.getString("debugLog").startsWith("Exception in thread \"main\" java.lang.NullPointerException"),
            output);
    }

    /**
     * addFile runs once before and once after an agent is chosen. The first is dropped with a
     * warning, so the page should get only the second file, the folder and then the selection.
     */
    @Test
    void selectionFileAndFolderAreAddedToTheChatOnceAnAgentTakesThem(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        String addFile = "projectview src/Main.java com.huawei.snap.chat.action.AddFileToChatAction";
        List<String> lines = run(folder, CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}", addFile,
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"Pangu_Doer_in_CodeArts\\\"}\"}",
            addFile, "projectview src com.huawei.snap.chat.action.AddFolderToChatAction", "open src/Main.java",
            "select 62 83", "action CodeMate.Internal.AddToChat", "wait 1500");
        String output = String.join("\n", lines);
        // no agent chosen yet: the file is left out with a warning
        int skipped = lines.indexOf("[command] " + addFile);
        assertTrue(lines.subList(skipped, lines.lastIndexOf("[command] " + addFile)).stream()
            .anyMatch(line -> line.startsWith("[notification] WARNING") && line.contains("limit")), output);
        List<JSONObject> added = page(lines).stream().filter(m -> "addExplorerFileToChat".equals(m.getString("type")))
            .map(m -> m.getJSONObject("value")).collect(Collectors.toList());
        assertEquals(List.of("src/Main.java", "src"), added.stream().map(v -> v.getString("filePath"))
            .collect(Collectors.toList()), output);
        assertEquals(List.of(false, true), added.stream().map(v -> v.getBoolean("isFolder")).collect(Collectors.toList()),
            output);
        JSONObject selection = page(lines).stream().filter(m -> "sendSelection".equals(m.getString("type"))).findFirst()
            .orElseThrow(() -> new AssertionError(output));
        // The selection 62 to 83 reaches the page as the return line without its newline, with the
        // project-relative path.
        assertEquals("        return a + b;", selection.getString("value"), output);
        assertEquals("src/Main.java", selection.getString("filePath"), output);
    }

    @Test
    void harmonyExplainAndXtsGoToTheChatAndHarmonyFileAndFolderAreAddedInDevEco(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        Files.writeString(folder.resolve("src/calc.ets"), "export function add(a: number, b: number): number {\n"
            + "  return a + b;\n}\n");
        // runIn writes the build string to the IDE home's build.txt, which makes the host start as
        // that IDE. The agent is chosen before the file and folder are added, since adds without
        // one are dropped.
        List<String> lines = runIn("DS-251.23774", folder, SIGN_IN, "wait 2500", CHAT, "wait 2500",
            "post SnapChat {\"type\":\"webLoadComplete\"}", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"Pangu_Doer_in_CodeArts\\\"}\"}",
            "open src/Main.java", "select 62 83", "action com.huawei.CodeArtsSnap.intellij.right.menu.harmony.explain",
            "wait 3000", "projectview src/Main.java com.huawei.snap.chat.action.AddFileToChatForHarmonyAction",
            "projectview src com.huawei.snap.chat.action.AddFolderToChatForHarmonyAction", "wait 1000",
            "open src/calc.ets", "caret 18", "action code.chat.generateXTS", "wait 3000");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"task\":\"xts-generate\"")
            && line.contains("\"content\":\"function add(a: number, b: number)")), output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"task\":\"code-explain\"")
            && line.contains("\"messages\":[{\"type\":\"text\",\"content\":\"        return a + b;\"}]")), output);
        assertEquals(List.of("src/Main.java", "src"), page(lines).stream()
            .filter(m -> "addExplorerFileToChat".equals(m.getString("type")))
            .map(m -> m.getJSONObject("value").getString("filePath")).collect(Collectors.toList()), output);
    }

    @Test
    void refreshButtonReloadsTheChatPageOnceForTwoQuickClicks(@TempDir Path folder) throws Exception {
        // Opening the window loads the page once and a refresh loads it again; two quick clicks
        // must dispose it only once, giving one disposed and two loaded lines.
        List<String> lines = run(folder, CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "titlebutton huawei.codespiritToolWindow", "titlebutton huawei.codespiritToolWindow", "wait 2500");
        String output = String.join("\n", lines);
        assertEquals(1, lines.stream().filter(line -> line.equals("[browser] disposed http://snap/index.html#/SnapChat")).count(),
            output);
        assertEquals(2, lines.stream().filter(line -> line.startsWith("[browser] loaded http://snap/index.html#/SnapChat "))
            .count(), output);
    }

    @Test
    void htmlAndPicturePreviewsOpenInTheirEditors(@TempDir Path folder) throws Exception {
        Path html = Files.writeString(folder.resolve("page.html"), "<html><body><h1>Hi</h1></body></html>\n");
        String dot = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"; // a 1x1 PNG
        // The HTML preview takes an absolute path inside a JSON string, while the picture preview
        // carries the image inline as a data URL; each opens its own editor.
        List<String> lines = run(folder, CHAT, "wait 2500",
            "post SnapChat {\"type\":\"previewHtml\",\"value\":\"{\\\"absolutePath\\\":\\\"" + html + "\\\"}\"}",
            "post SnapChat {\"type\":\"previewPicture\",\"base64\":\"data:image/png;base64," + dot + "\",\"title\":\"dot.png\"}",
            "wait 1500");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[editor] opened page in HtmlPreviewEditor"), output);
        assertTrue(lines.contains("[editor] opened dot.png in ImageZoomEditor"), output);
        // The picture result comes back as a JSON string inside value, so it is parsed again
        // before isPreviewSuccess is read.
        assertTrue(page(lines).stream().anyMatch(m -> "returnPicturePreviewInfo".equals(m.getString("type"))
            && JSON.parseObject(m.getString("value")).getBooleanValue("isPreviewSuccess")), output);
    }

    @Test
    void workspaceAgentAsksForKeywordsThenSendsTheFilesTheyPointTo(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("package.json"), "{\"scripts\": {\"build\": \"tsc\"}}\n");
        // The question goes to the Workspace agent. The first round sends the repository's file
        // paths, and the second sends the content of the files the model's keywords match.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"Workspace\\\"}\"}",
            "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":\"Workspace\",\"menuTask\":\"chat\","
                + "\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"which npm scripts are there\"}}]}", "wait 6000");
        String output = String.join("\n", lines);
        // Each logged request's JSON body starts at its line's first "{".
        List<JSONObject> rounds = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{')))).collect(Collectors.toList());
        assertEquals(List.of("workspace", "workspace"), rounds.stream().map(r -> r.getString("task"))
            .collect(Collectors.toList()), output);
        JSONObject first = rounds.get(0).getJSONObject("task_parameters");
        assertEquals(1, first.getIntValue("round"), output);
        assertTrue(first.getJSONObject("workspace_context").getJSONArray("repo_file_paths").contains("package.json"), output);
        // the model's keywords ("npm", "scripts") name package.json in the search white list
        JSONObject second = rounds.get(1).getJSONObject("task_parameters");
        assertEquals(2, second.getIntValue("round"), output);
        JSONObject snippet = second.getJSONArray("retrieved_code_snippets").getJSONObject(0);
        assertEquals("package.json", snippet.getString("file_path"), output);
        // The snippet is the whole of package.json, byte for byte, including the final newline.
        assertEquals("{\"scripts\": {\"build\": \"tsc\"}}\n", snippet.getString("code_snippet"), output);
        assertTrue(page(lines).stream().anyMatch(m -> "responseDone".equals(m.getString("type"))
            && "workspace".equals(m.getString("menuTask")) && "completed".equals(m.getString("status"))), output);
    }

    @Test
    void anAgentsListAndCommandToolsRunAndTheirResultsGoBackToTheModel(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        // Each executeTool message runs one call for MyAgent, and the call's result must go back
        // as the tool_result of a new chat request.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", executeTool("MyAgent", "list_files", "{\"path\":\"src\",\"recursive\":\"true\"}"),
            "wait 3000", executeTool("MyAgent", "execute_command", "{\"command\":\"python3 -c \\\"print(6*7)\\\"\"}"), "wait 5000");
        String output = String.join("\n", lines);
        // the command runs in the terminal between two markers; what it printed between them is its result
        assertTrue(lines.contains("[terminal] $ python3 -c \"print(6*7)\""), output);
        List<JSONObject> results = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("task_parameters")
                .getJSONArray("tool_result").getJSONObject(0)).collect(Collectors.toList());
        assertEquals(List.of("list_files", "execute_command"), results.stream().map(r -> r.getString("name"))
            .collect(Collectors.toList()), output);
        // Paths are listed from the project root with a leading slash, the directory before its
        // file; the command's result is only what it printed, 42, without the command line.
        assertEquals(List.of("/src\n/src/Main.java", "42"), results.stream().map(r -> r.getString("result"))
            .collect(Collectors.toList()), output);
    }

    @Test
    void anAgentsReadFileCallWithItsArgumentsAsTextGoesBackToTheModel(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        // JSON.toJSONString of a String gives a quoted string literal, so the call's arguments
        // arrive as text rather than an object; the call must still reach the model.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            executeTool("MyAgent", "read_file", JSON.toJSONString("{\"path\":\"src/Main.java\"}")), "wait 3000");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"name\":\"read_file\"")), output);
    }

    @Test
    void theChatsFileToolsAskedForByAQuestionArePreviewedAndWrittenWhenAccepted(@TempDir Path folder) throws Exception {
        Path main = Files.createDirectories(folder.resolve("src")).resolve("Main.java");
        Files.writeString(main, MAIN);
        String agent = "CodeAgent\uff08CloudCore\uff09"; // an agent whose requests offer the chat's file tools
        // edit is a search/replace block: the first %s is the text to find and the second its
        // replacement, with the markers split by escaped newlines.
        String edit = "{\"path\":\"src/Main.java\",\"diff\":\"<<<<<<< SEARCH\\n%s\\n=======\\n%s\\n>>>>>>> REPLACE\"}";
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat " + new JSONObject().fluentPut("type", "sendSelectedGpt")
                .fluentPut("value", new JSONObject().fluentPut("agent_id", agent).toJSONString()),
            question(agent, "write src/Note.txt: hello\\nworld"), "wait 4000",
            executeTool(agent, "write_to_file", "{\"path\":\"src/Note.txt\",\"content\":\"hello\\nworld\"}"), "wait 3000",
            question(agent, "edit src/Main.java: a + b => b + a"), "wait 4000",
            executeTool(agent, "replace_in_file", String.format(edit, "a + b", "b + a")), "wait 3000",
            question(agent, "edit src/Main.java: a * b => b * a"), "wait 4000",
            executeTool(agent, "replace_in_file", String.format(edit, "a * b", "b * a")), "wait 3000");
        String output = String.join("\n", lines);
        // Each write is previewed as a diff titled with the file name, and its added and removed
        // lines follow that title line.
        int preview = lines.indexOf("[diff] CodeArts Snap:Note.txt");
        assertTrue(preview > 0 && lines.subList(preview, lines.size()).containsAll(List.of("+hello", "+world")), output);
        // The written file holds exactly the given content, with no newline added.
        assertEquals("hello\nworld", Files.readString(folder.resolve("src/Note.txt")), output);
        preview = lines.indexOf("[diff] CodeArts Snap:Main.java");
        assertTrue(preview > 0 && lines.subList(preview, lines.size())
            .containsAll(List.of("-        return a + b;", "+        return b + a;")), output);
        // the last edit's text is not in the file: nothing is changed
        assertEquals(MAIN.replace("a + b", "b + a"), Files.readString(main), output);
    }

    @Test
    void theChatsReadListAndMcpToolsAskedForByAQuestionRunAndTheirResultsGoBackToTheModel(@TempDir Path folder)
        throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        // The settings declare an MCP server named words, started as another JVM on this test's
        // class path. Posting webviewDidLaunch with isMcp and waiting 6000 ms gives it time to
        // connect before the question.
        Files.writeString(Files.createDirectories(folder.resolve(".snap")).resolve("mcp_settings.json"), "{\"mcpServers\": "
            + "{\"words\": {\"command\": " + JSON.toJSONString(Path.of(System.getProperty("java.home"), "bin", "java").toString())
            + ", \"args\": [\"-cp\", " + JSON.toJSONString(System.getProperty("java.class.path")) + ", \"host.WordsMcpServer\"]}}}");
        String agent = "CodeAgent\uff08CloudCore\uff09"; // its requests offer the chat's tools and the connected MCP servers
        String read = "{\"path\":\"src/Main.java\"}";
        String list = "{\"path\":\"src\",\"recursive\":\"true\"}";
        String mcp = "{\"tool_name\":\"word_count\",\"server_name\":\"words\",\"arguments\":\"{\\\"text\\\":\\\"one two\\\"}\"}";
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "post SnapChat " + new JSONObject().fluentPut("type", "sendSelectedGpt")
                .fluentPut("value", new JSONObject().fluentPut("agent_id", agent).toJSONString()),
            "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 6000",
            question(agent, "read src/Main.java\nlist src\nmcp words word_count: {\"text\":\"one two\"}"), "wait 4000",
            executeTool(agent, "read_file", read), "wait 3000", executeTool(agent, "list_files", list), "wait 3000",
            executeTool(agent, "use_mcp_tool", mcp), "wait 4000");
        String output = String.join("\n", lines);
        // the calls the page was given, which it hands back as the user lets them run
        assertEquals(List.of(read, list, mcp), page(lines).stream().map(m -> m.getJSONArray("output"))
            .filter(o -> o != null && o.size() > 1).reduce((first, last) -> last).orElseThrow(() -> new AssertionError(output))
            .stream().skip(1).map(call -> ((JSONObject) call).getString("arguments")).collect(Collectors.toList()), output);
        // Only requests carrying a tool_result are kept, and from each one the excResult of its
        // first result is taken.
        List<String> results = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("task_parameters"))
            .filter(task -> task.containsKey("tool_result")).map(task -> task.getJSONArray("tool_result").getJSONObject(0)
                .getJSONObject("result").getString("excResult")).collect(Collectors.toList());
        assertEquals(3, results.size(), output);
        assertTrue(results.get(0).contains("\"content\":\"" + MAIN.replace("\n", "\\n") + "\""), output);
        // word_count answers "2 words" for "one two", after the list result in the same form as
        // the plain list tool's.
        assertEquals(List.of("/src\n/src/Main.java", "2 words"), results.subList(1, 3), output);
    }

    @Test
    void mergingCodeAsksWithTheMergePromptOfTheFunctionAtTheCaretAndWithoutOneShowsATip(@TempDir Path folder)
        throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"), MAIN);
        JSONObject requestBody = JSON.parseObject("{\"type\":\"addFreeTextQuestion\",\"agentId\":\"MyAgent\","
            + "\"chatId\":\"chat-9\",\"menuTask\":\"chat\",\"value\":[]}");
        JSONObject value = JSON.parseObject("{\"chatId\":\"chat-9\",\"operation\":\"src/Main.java\",\"userQuestion\":"
            + "[{\"type\":\"text\",\"value\":{\"input\":\"merge it\"}}]}").fluentPut("requestBody", requestBody);
        String merge = "post SnapChat " + new JSONObject().fluentPut("type", "mergingCode").fluentPut("value", value.toJSONString());
        // The same mergingCode message is sent twice. At caret 5, on the class line, there is no
        // function, so the page gets a tip and no request is made; at caret 80 the request is made
        // once.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", CHAT, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "open src/Main.java", "caret 5", merge, "wait 1000", "caret 80",
            merge, "wait 3000");
        String output = String.join("\n", lines);
        assertTrue(page(lines).stream().anyMatch(m -> "showTip".equals(m.getString("type"))), output);
        List<JSONObject> asked = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{')))).collect(Collectors.toList());
        assertEquals(1, asked.size(), output);
        // the caret (between "a +" and " b") is marked in the function the prompt center gets
        assertEquals("Requirement: merge it\nMerge src/Main.java into the function add:\n"
            + "    public static int add(int a, int b) {\n        return a +\n<TODO> b;\n    }\n",
            asked.get(0).getJSONArray("messages").getJSONObject(0).getString("content"), output);
        // The prompt keeps the function's indentation and breaks the line before the mark, while
        // artifaceLines holds the unmarked function from "public" to its closing brace, without
        // the first line's indent.
        assertEquals("public static int add(int a, int b) {\n        return a + b;\n    }",
            asked.get(0).getJSONObject("task_parameters").getString("artifaceLines"), output);
    }

    /** The texts the text commands printed: each [editor-text] line and the lines of the text after it. */
    private static List<String> editorTexts(List<String> lines) {
        List<String> texts = new java.util.ArrayList<>();
        // Each dump starts at an [editor-text] line and runs until the next line starting with
        // "[", taken as the next tagged line.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("[editor-text] ")) {
                int end = i + 1;
                while (end < lines.size() && !lines.get(end).startsWith("[")) {
                    end++;
                }
                // The lines are joined before the tag is cut, so the tag is removed only from the
                // first line; stripTrailing drops the final newline, which is why expected texts
                // are stripped too.
                texts.add(String.join("\n", lines.subList(i, end)).substring("[editor-text] ".length()).stripTrailing());
            }
        }
        return texts;
    }

    /** The page's confirmation of a menu task (returnSwitchToAskConfirm), echoing the selected lines it was given. */
    private static String confirm(String task, Path file, String text, int startLine, int endLine) {
        // new JSONObject(true) keeps insertion order in fastjson, so the keys serialize in the
        // order put.
        JSONObject position = new JSONObject(true).fluentPut("filePath", file.toString()).fluentPut("startLine", startLine)
            .fluentPut("endLine", endLine);
        JSONObject detail = new JSONObject(true).fluentPut("completeText", text).fluentPut("language", "java")
            .fluentPut("position", position);
        JSONObject value = new JSONObject(true).fluentPut("task", task).fluentPut("serverMessage", new JSONObject())
            .fluentPut("textDetail", detail);
        return "post SnapChat " + new JSONObject(true).fluentPut("type", "returnSwitchToAskConfirm")
            .fluentPut("value", value.toJSONString());
    }

    /** The answer the page was given for a menu task: its last addResponse message (each has the answer so far). */
    private static String answer(List<String> lines, String menuTask) {
        // reduce keeps the last value, and gives "" when there is none, so startsWith and contains
        // checks fail with the output instead of throwing.
        return page(lines).stream().filter(m -> "addResponse".equals(m.getString("type"))
            && menuTask.equals(m.getString("menuTask")) && m.getString("value") != null)
            .map(m -> m.getString("value")).reduce("", (before, last) -> last);
    }

    /** The page's question to the agent. */
    private static String question(String agent, String text) {
        JSONObject input = new JSONObject().fluentPut("type", "text").fluentPut("value", new JSONObject().fluentPut("input", text));
        // The value is a one-element list holding a text input, the shape the page sends; the
        // JSONObject is turned into its JSON text by the string concatenation.
        return "post SnapChat " + new JSONObject(true).fluentPut("type", "addFreeTextQuestion").fluentPut("chatId", "")
            .fluentPut("agentId", agent).fluentPut("menuTask", "chat").fluentPut("value", List.of(input));
    }

    /** The page's executeTool message running an agent's tool call (the user let it run). */
    private static String executeTool(String agent, String tool, String arguments) {
        // arguments is spliced raw into the JSON text, so it must itself be a JSON value. The same
        // call is copied to value's top level next to chatId and requestBody, and is also put in
        // requestBody's taskParameters.tool_result.
        JSONObject call = JSON.parseObject("{\"name\":\"" + tool + "\",\"arguments\":" + arguments + ",\"status\":\"ok\"}");
        JSONObject requestBody = JSON.parseObject("{\"type\":\"addFreeTextQuestion\",\"chatId\":\"chat-9\","
            + "\"menuTask\":\"chat\",\"value\":\"ok\"}").fluentPut("agentId", agent);
        requestBody.put("taskParameters", new JSONObject().fluentPut("tool_result", List.of(call)));
        JSONObject value = new JSONObject().fluentPutAll(call).fluentPut("chatId", "chat-9").fluentPut("requestBody", requestBody);
        return "post SnapChat " + new JSONObject().fluentPut("type", "executeTool").fluentPut("value", value.toJSONString());
    }

    /** The messages the plug-in delivered to the chat page (window.postMessageForJava), in order. */
    private static List<JSONObject> page(List<String> lines) {
        String prefix = "[js] window.postMessageForJava(";
        // Cutting the prefix and the trailing ");" leaves the call's single JSON argument.
        return lines.stream().filter(line -> line.startsWith(prefix) && line.endsWith(");"))
            .map(line -> JSON.parseObject(line.substring(prefix.length(), line.length() - 2)))
            .collect(Collectors.toList());
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        return runIn(null, folder, commands);
    }

    /** The host started as the IDE whose product code the build number has (null: the host's default IDE). */
    private static List<String> runIn(String build, Path folder, String... commands) throws Exception {
        // quit is appended so the host exits once the commands run out.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        // The IDE home and user.home both sit inside the project folder, so each run starts from
        // fresh settings and build.txt is read only when a build is given.
        Path ideHome = Files.createDirectories(folder.resolve("ide"));
        if (build != null) {
            Files.writeString(ideHome.resolve("build.txt"), build);
        }
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + folder.resolve("home"), "-Didea.home.path=" + ideHome, "-cp",
            System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output has already been read to the end of the stream, so this wait only collects
        // the exit; its result is not checked, and tests judge a run by its printed lines.
        process.waitFor(120, TimeUnit.SECONDS);
        return output.lines().collect(Collectors.toList());
    }
}

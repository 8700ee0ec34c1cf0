/*
 * Runs the completion features end to end by writing a command script, starting a separate host
 * JVM on a temporary project folder and asserting on the tagged lines it prints. Each test
 * supplies only its own commands, such as caret moves, typing, actions and waits. run then adds
 * sign-in, a pause and the opening of src/Main.java before them and quit after them, and returns
 * the combined stdout and stderr as lines. The assertions match lines such as [cloud] requests,
 * [inlay] adds and removals, [command] echoes, [settings] and [tree] rows, and the final editor
 * text printed by the text command. All offsets are computed from the sample strings, so they
 * follow any change to the samples.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The completion part from the host start, signed in: Enter in a loop body sends the code before and
 * after the caret to the completion service (the model stand-in) and shows its answer as an inlay; Esc
 * (codespirit.endRequest) drops it and reports the cancel; a started line gets the rest of it after a pause, and Tab
 * (codespirit.applyInlays) inserts it and reports the accept; next word (EditorNextWord, swapped in at the start)
 * takes the completion's first word and leaves the rest shown; once the disclaimer is agreed, regenerate asks again
 * (attempt 2) for the next candidate, cycling moves between the two, a trigger by hand asks and switching to another
 * file's editor drops the shown completion; Enter in a C++ function passes the C/C++
 * request filter and asks, Enter after a loop's closing brace does not; its request carries the function
 * declarations of the project header it includes. The code generation settings page
 * opens from the stored settings; expanding its knowledge tree lists the cloud's repositories, expanding one its
 * assets; it shows the Enter and pause triggers on, and clicked off they ask nothing. In the internal
 * release, the completion's request allows edit suggestions, and after Tab takes the completion, Tab follows the
 * next-edit tip to the line it names and applies the edit; Enter after a closing brace asks nothing.
 */
class CompletionHostTest {
    /**
     * The host's sign-in command: its JSON body holds the user info as a JSON string of its own,
     * so the inner quotes are escaped twice.
     */
    static final String SIGN_IN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
        + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

    /**
     * Written to src/Main.java on every run. The indented blank line inside the loop is where the
     * completion is expected to go.
     */
    static final String MAIN = "public class Main {\n"
        + "    public static void main(String[] args) {\n"
        + "        int total = 0;\n"
        + "        for (int i = 0; i < args.length; i++) {\n"
        + "            \n"
        + "        }\n"
        + "    }\n"
        + "}\n";

    /** After the loop header's brace. */
    static final int LOOP_BODY = MAIN.indexOf("++) {") + 5;

    @Test
    void enterInALoopShowsTheModelsCompletionAsAnInlay(@TempDir Path folder) throws Exception {
        // Enter right after the loop's brace starts an ENTER request, and the 6000 ms wait lets
        // the answer arrive before quit.
        List<String> lines = run(folder, "caret " + LOOP_BODY, "type \\n", "wait 6000");
        String output = String.join("\n", lines);
        // The logged JSON body shows the typed newline as an escaped \n, so the prefix sent must
        // end with the loop header and that newline.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-external-answer")
            && line.contains("\"trigger_type\":\"ENTER\"") && line.contains("for (int i = 0; i < args.length; i++) {\\n\"")),
            output);
        // The typed newline sits at LOOP_BODY, so the caret and the inlay are at LOOP_BODY + 1.
        // The inlay text carries its own 12-space indent because the new line is empty.
        assertTrue(lines.contains("[inlay] added inline at " + (LOOP_BODY + 1)
            + ": DefaultPromptInlayRenderer \"            total += i;\""), output);
    }

    @Test
    void escCancelsTheSuggestionAndTabAcceptsTheRestOfAStartedLine(@TempDir Path folder) throws Exception {
        // Worked offset: after Enter, LOOP_BODY holds the new newline and LOOP_BODY + 1 the
        // original one. The original 12-space blank line then spans LOOP_BODY + 2 to LOOP_BODY +
        // 14, and this value is its end.
        int indentedLineEnd = LOOP_BODY + 2 + 12;
        // Esc drops the Enter completion but keeps the typed newline. Typing "to" then starts a
        // line, and the 8000 ms pause lets the pause trigger fire before Tab applies the inlay.
        List<String> lines = run(folder, "caret " + LOOP_BODY, "type \\n", "wait 6000", "action codespirit.endRequest",
            "caret " + indentedLineEnd, "type t", "type o", "wait 8000", "action codespirit.applyInlays", "wait 500", "text");
        String output = String.join("\n", lines);
        // A cancel is reported to the accept-answer endpoint with the rating CANCEL.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/code-accept-answer")
            && line.contains("\"rating\":\"CANCEL\"")), output);
        // After typing "to" the caret is two characters further on, so the rest of the line, "tal
        // += i;", is shown at indentedLineEnd + 2.
        assertTrue(lines.contains("[inlay] added inline at " + (indentedLineEnd + 2)
            + ": DefaultPromptInlayRenderer \"tal += i;\""), output);
        // The empty line left by the first Enter is still there, and the started line now reads in
        // full.
        assertTrue(output.contains("for (int i = 0; i < args.length; i++) {\n\n            total += i;\n        }"), output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/code-accept-answer")
            && line.contains("\"rating\":\"FULLY_ACCEPT\"")), output);
    }

    @Test
    void nextWordAcceptsTheIndentThenTabTheRest(@TempDir Path folder) throws Exception {
        // Next word is expected to take only the leading 12-space indent of the shown completion,
        // and Tab then takes the rest.
        List<String> lines = run(folder, "caret " + LOOP_BODY, "type \\n", "wait 6000", "action EditorNextWord",
            "wait 500", "action codespirit.applyInlays", "wait 500", "text");
        String output = String.join("\n", lines);
        // Taking the indent moves the caret 12 characters, so the remaining inlay starts at
        // LOOP_BODY + 1 + 12 and has lost its indent.
        assertTrue(lines.contains("[inlay] added inline at " + (LOOP_BODY + 1 + 12)
            + ": DefaultPromptInlayRenderer \"total += i;\""), output);
        // The completed line goes on the new line, and the original indented blank line follows it
        // unchanged.
        assertTrue(output.contains("for (int i = 0; i < args.length; i++) {\n            total += i;\n            \n"), output);
    }

    @Test
    void regenerateGivesTheNextCandidateCyclingMovesBetweenThemAndAnEditorSwitchDropsTheCompletion(
        @TempDir Path folder) throws Exception {
        // A second source file, so the last command can switch to another editor.
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Other.java"), "class Other {\n}\n");
        // Regenerate works only after the disclaimer has been agreed in the chat page, so the tool
        // window is opened and agreed first.
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "caret " + LOOP_BODY, "type \\n", "wait 6000",
            "action codespirit.regenerate", "wait 6000", "action codespirit.cyclePrevInlays", "wait 500",
            "action codespirit.cycleNextInlays", "wait 500", "action codespirit.endRequest",
            "action codespirit.proactivelyTrigger", "wait 6000", "open src/Other.java");
        String output = String.join("\n", lines);
        // Each completion request is reduced to its attempt number and trigger type, so the whole
        // sequence can be compared as one list.
        List<String> requests = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .map(line -> line.replaceAll(".*(\"attempt\":\\d+).*(\"trigger_type\":\"\\w+\").*", "$1 $2")).toList();
        // Enter asks with attempt 1. Regenerate asks again with attempt 2, logged as PROACTIVE,
        // and the manual trigger starts over at attempt 1. Cycling sends no request.
        assertEquals(List.of("\"attempt\":1 \"trigger_type\":\"ENTER\"", "\"attempt\":2 \"trigger_type\":\"PROACTIVE\"",
            "\"attempt\":1 \"trigger_type\":\"PROACTIVE\""), requests, output);
        String first = "[inlay] added inline at " + (LOOP_BODY + 1)
            + ": DefaultPromptInlayRenderer \"            total += i;\"";
        // The second candidate differs from the first only in its text, so its line is derived by
        // replacing that text.
        String second = first.replace("total += i;", "total += args[i];");
        // Each window between two command echoes must end with the expected inlay: regenerate
        // shows the second candidate, previous goes back to the first and next returns to the
        // second.
        assertEquals(second, last(lines, "action codespirit.regenerate", "action codespirit.cyclePrevInlays"), output);
        assertEquals(first, last(lines, "action codespirit.cyclePrevInlays", "action codespirit.cycleNextInlays"),
            output);
        assertEquals(second, last(lines, "action codespirit.cycleNextInlays", "action codespirit.endRequest"), output);
        // Only lines after the open command's echo are searched, so the removal is the one caused
        // by switching editors.
        assertTrue(lines.subList(lines.indexOf("[command] open src/Other.java"), lines.size())
            .contains("[inlay] removed at " + (LOOP_BODY + 1) + ": DefaultPromptInlayRenderer"), output);
    }

    /** The last completion inlay added between the two commands. */
    private static String last(List<String> lines, String from, String to) {
        // The window runs from the first echo of from up to the first echo of to. Both commands
        // must occur in that order, or indexOf gives -1 and subList throws.
        List<String> added = lines.subList(lines.indexOf("[command] " + from), lines.indexOf("[command] " + to))
            .stream().filter(line -> line.startsWith("[inlay] added inline")).toList();
        // "none" stands for no inlay in the window, so assertEquals reports a readable mismatch.
        return added.isEmpty() ? "none" : added.get(added.size() - 1);
    }

    @Test
    void enterInACppLoopAsksTheModelAndAfterItsClosingBraceDoesNot(@TempDir Path folder) throws Exception {
        // The C++ sample has an empty indented line inside a loop, like MAIN.
        String source = "#include <vector>\n\nint sum(const std::vector<int>& values) {\n    int total = 0;\n"
            + "    for (int i = 0; i < values.size(); i++) {\n        \n    }\n    return total;\n}\n";
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/sum.cpp"), source);
        // The first caret (+6) lands just after "i++) {". The second (+6 into "    }\n    return")
        // lands after the newline that ends the loop's closing-brace line. Esc drops the first
        // completion before the caret moves.
        List<String> lines = run(folder, "open src/sum.cpp", "caret " + (source.indexOf("i++) {") + 6), "type \\n",
            "wait 6000", "action codespirit.endRequest", "caret " + (source.indexOf("    }\n    return") + 6), "type \\n",
            "wait 6000");
        List<String> requests = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .toList();
        // Exactly one request is allowed, so the Enter after the closing brace must not ask. Its
        // prefix ends with the loop header and newline just before the attempt field.
        assertTrue(requests.size() == 1 && requests.get(0).contains("\"language\":\"cpp\"")
            && requests.get(0).contains("i++) {\\n\",\"attempt\""), String.join("\n", lines));
    }

    @Test
    void cppRequestCarriesTheFunctionDeclarationsOfAnIncludedProjectHeader(@TempDir Path folder) throws Exception {
        String source = "#include \"account.h\"\n\nint pay(int balance) {\n    int total = 0;\n"
            + "    for (int i = 0; i < 3; i++) {\n        \n    }\n    return total;\n}\n";
        Files.createDirectories(folder.resolve("src"));
        // The header declares one function, and pay.cpp includes it by its quoted name.
        Files.writeString(folder.resolve("src/account.h"), "#pragma once\n\nint interest(int balance, int rate);\n");
        Files.writeString(folder.resolve("src/pay.cpp"), source);
        List<String> lines = run(folder, "open src/pay.cpp", "caret " + (source.indexOf("i++) {") + 6), "type \\n",
            "wait 6000");
        String request = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .findFirst().orElse(String.join("\n", lines));
        // The signature sits in a JSON string nested inside another JSON string within the logged
        // body, so its quotes show up triple-escaped. If no request was logged, the whole output
        // becomes the failure message.
        assertTrue(request.contains("methodSignatures\\\\\\\":\\\\\\\"int interest(int balance, int rate);"), request);
    }

    @Test
    void codeGenerationSettingsPageListsTheKnowledgeReposOfTheCloudAndTurnsTheTriggersOff(@TempDir Path folder)
        throws Exception {
        // The settings command opens the page for the given provider class. tree with a label
        // expands that node, and a bare tree prints the rows. The second settings command clicks
        // the two labelled checkboxes and applies them, and typing then follows as in the other
        // tests.
        List<String> lines = run(folder, "settings com.huawei.snap.code.ui.settings.CodeGenConfigProvider",
            "tree Code generation rag knowledge title", "wait 2000", "tree Payments handbook", "wait 2000", "tree",
            "settings com.huawei.snap.code.ui.settings.CodeGenConfigProvider Code generation enter trigger, "
                + "Code generation pause trigger", "caret " + LOOP_BODY, "type \\n", "wait 3000",
            "caret " + (LOOP_BODY + 2 + 12), "type t", "type o", "wait 5000");
        String output = String.join("\n", lines);
        // "modified: false" right after opening shows that the page matches the stored settings.
        assertTrue(lines.contains("[settings] Code generation configurable display name opened, modified: false"),
            output);
        // Only the rows printed by the last bare tree command are checked, after both expansions
        // have loaded.
        List<String> rows = lines.subList(lines.lastIndexOf("[command] tree"), lines.size());
        // The indent depth shows the repositories under the root and the assets under Payments
        // handbook, all unchecked.
        assertTrue(String.join("\n", rows).contains("[tree]   [ ] Payments handbook\n[tree]     [ ] Card checks\n"
            + "[tree]     [ ] Refund rules\n[tree]   [ ] Team conventions"), output);
        // both triggers were shown on: the clicks turn them off, and neither Enter nor a pause asks
        assertTrue(lines.contains("[settings] Code generation configurable display name applied"), output);
        // Neither the Enter nor the pause after "to" may send a completion request.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[cloud] POST /api/get-external-answer")), output);
    }

    @Test
    void internalReleaseOffersTheNextEditAfterTheCompletionAndTabAppliesIt(@TempDir Path folder, @TempDir Path release)
        throws Exception {
        // The sample returns SUM while the local is sum, which gives the next edit something to
        // correct.
        String source = "public class Order {\n    public static int total(int[] prices) {\n        int sum = 0;\n"
            + "        for (int i = 0; i < prices.length; i++) {\n            \n        }\n        return SUM;\n"
            + "    }\n}\n";
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Order.java"), source);
        // Copies the bundled env_version.properties into a second folder with releaseType set to
        // internal. That folder goes first on the class path, so its copy is found before the
        // bundled one.
        try (InputStream properties = CompletionHostTest.class.getResourceAsStream("/env_version.properties")) {
            Files.writeString(release.resolve("env_version.properties"), new String(properties.readAllBytes(),
                StandardCharsets.UTF_8).replaceFirst("(?m)^releaseType=.*$", "releaseType=internal"));
        }
        // One next-edit Tab followed by a pause; it is added three times below.
        List<String> tab = List.of("action nexteditsuggestion.applyInlays", "wait 1000");
        // The first Enter lands just after the loop's closing brace (+9 skips 8 spaces and the
        // brace) and must ask nothing. The second Enter is inside the loop, and Tab takes that
        // completion before the next-edit Tabs.
        List<String> commands = new ArrayList<>(List.of("open src/Order.java",
            "caret " + (source.indexOf("        }\n        return") + 9), "type \\n", "wait 4000",
            "caret " + (source.indexOf("++) {") + 5), "type \\n", "wait 6000", "action codespirit.applyInlays",
            "wait 1000"));
        for (int i = 0; i < 3; i++) {
            commands.addAll(tab);
        }
        commands.add("text");
        // The release folder is joined to the current class path with the platform separator.
        List<String> lines = run(release + File.pathSeparator + System.getProperty("java.class.path"), folder,
            commands.toArray(String[]::new));
        String output = String.join("\n", lines);
        List<String> requests = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .toList();
        // A single request shows that the Enter after the brace asked nothing, and that request
        // allows edit suggestions.
        assertTrue(requests.size() == 1 && requests.get(0).contains("\"support_edit_suggestion\":true")
            && requests.get(0).contains("prices.length; i++) {\\n\",\"attempt\""), output);
        // The tip inlays come in this order: the jump tip, the preview tip with the corrected
        // line, then the replace tip.
        assertEquals(List.of("Next edit suggestion jump", "Next edit suggestion preview", "        return sum;",
            "Next edit suggestion replace"), lines.stream().filter(line -> line.contains(": TipRender \""))
            .map(line -> line.replaceAll(".*TipRender \"(.*)\"", "$1")).toList(), output);
        // The final text holds the accepted completion, the blank line from the first Enter, and
        // the corrected return.
        assertTrue(output.contains("            sum += i;\n            \n        }\n\n        return sum;\n"), output);
    }

    /** The host on a folder with src/Main.java, signed in, the file open, then the commands. */
    static List<String> run(Path folder, String... commands) throws Exception {
        // Runs the host on this JVM's own class path.
        return run(System.getProperty("java.class.path"), folder, commands);
    }

    /** The same on the class path given (e.g. with another release's env_version.properties first). */
    private static List<String> run(String classPath, Path folder, String... commands) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        // MAIN is rewritten on each run, so any earlier edits to the file are lost.
        Files.writeString(folder.resolve("src/Main.java"), MAIN);
        // Sign-in comes first, and the 2500 ms wait gives it time to finish before the file opens
        // and the test's commands run.
        List<String> script = new ArrayList<>(List.of(SIGN_IN, "wait 2500", "open src/Main.java"));
        script.addAll(Arrays.asList(commands));
        script.add("quit");
        // The script goes into the project folder as script.txt, overwriting the file from any
        // earlier run in that folder.
        Path file = Files.write(folder.resolve("script.txt"), script);
        // Starts the java binary of the running JVM. Stderr is merged into stdout so a single read
        // collects all output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", classPath, "host.Host", folder.toString(), file.toString())
            .redirectErrorStream(true)
            .start();
        // Reads until the host closes its output. This drains the pipe so the host cannot block on
        // it, and it means the timeout below applies only after that point.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A host still running after 120 s is killed. The exit code is never checked, and the
        // collected output is returned either way.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output.lines().toList();
    }
}

package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Jobs 1 and 2 of the completion part from the host start, signed in: Enter in a loop body sends the code before and
 * after the caret to the completion service (the model stand-in) and shows its answer as an inlay; Esc
 * (codespirit.endRequest) drops it and reports the cancel; a started line gets the rest of it after a pause, and Tab
 * (codespirit.applyInlays) inserts it and reports the accept; next word (EditorNextWord, swapped in at the start)
 * takes the completion's first word and leaves the rest shown; once the disclaimer is agreed, regenerate asks again
 * (attempt 2), cycling shows a solution again and a trigger by hand asks; Enter in a C++ function passes the C/C++
 * request filter and asks, Enter after a loop's closing brace does not; job 4: its request carries the function
 * declarations of the project header it includes. Job 5: the code generation settings page
 * opens from the stored settings; expanding its knowledge tree lists the cloud's repositories, expanding one its assets.
 */
class CompletionHostTest {
    static final String SIGN_IN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
        + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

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
        List<String> lines = run(folder, "caret " + LOOP_BODY, "type \\n", "wait 6000");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-external-answer")
            && line.contains("\"trigger_type\":\"ENTER\"") && line.contains("for (int i = 0; i < args.length; i++) {\\n\"")),
            output);
        assertTrue(lines.contains("[inlay] added inline at " + (LOOP_BODY + 1)
            + ": DefaultPromptInlayRenderer \"            total += i;\""), output);
    }

    @Test
    void escCancelsTheSuggestionAndTabAcceptsTheRestOfAStartedLine(@TempDir Path folder) throws Exception {
        int indentedLineEnd = LOOP_BODY + 2 + 12;
        List<String> lines = run(folder, "caret " + LOOP_BODY, "type \\n", "wait 6000", "action codespirit.endRequest",
            "caret " + indentedLineEnd, "type t", "type o", "wait 8000", "action codespirit.applyInlays", "wait 500", "text");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/code-accept-answer")
            && line.contains("\"rating\":\"CANCEL\"")), output);
        assertTrue(lines.contains("[inlay] added inline at " + (indentedLineEnd + 2)
            + ": DefaultPromptInlayRenderer \"tal += i;\""), output);
        assertTrue(output.contains("for (int i = 0; i < args.length; i++) {\n\n            total += i;\n        }"), output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/code-accept-answer")
            && line.contains("\"rating\":\"FULLY_ACCEPT\"")), output);
    }

    @Test
    void nextWordAcceptsTheIndentThenTabTheRest(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, "caret " + LOOP_BODY, "type \\n", "wait 6000", "action EditorNextWord",
            "wait 500", "action codespirit.applyInlays", "wait 500", "text");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[inlay] added inline at " + (LOOP_BODY + 1 + 12)
            + ": DefaultPromptInlayRenderer \"total += i;\""), output);
        assertTrue(output.contains("for (int i = 0; i < args.length; i++) {\n            total += i;\n            \n"), output);
    }

    @Test
    void afterTheDisclaimerRegenerateAsksAgainCyclingShowsASolutionAndATriggerByHandAsks(@TempDir Path folder)
        throws Exception {
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "caret " + LOOP_BODY, "type \\n", "wait 6000",
            "action codespirit.regenerate", "wait 6000", "action codespirit.cyclePrevInlays", "wait 500",
            "action codespirit.endRequest", "action codespirit.proactivelyTrigger", "wait 6000");
        String output = String.join("\n", lines);
        List<String> requests = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .map(line -> line.replaceAll(".*(\"attempt\":\\d+).*(\"trigger_type\":\"\\w+\").*", "$1 $2")).toList();
        assertEquals(List.of("\"attempt\":1 \"trigger_type\":\"ENTER\"", "\"attempt\":2 \"trigger_type\":\"PROACTIVE\"",
            "\"attempt\":1 \"trigger_type\":\"PROACTIVE\""), requests, output);
        List<String> cycled = lines.subList(lines.indexOf("[command] action codespirit.cyclePrevInlays"),
            lines.indexOf("[command] action codespirit.endRequest"));
        assertTrue(cycled.contains("[inlay] added inline at " + (LOOP_BODY + 1)
            + ": DefaultPromptInlayRenderer \"            total += i;\""), output);
    }

    @Test
    void enterInACppLoopAsksTheModelAndAfterItsClosingBraceDoesNot(@TempDir Path folder) throws Exception {
        String source = "#include <vector>\n\nint sum(const std::vector<int>& values) {\n    int total = 0;\n"
            + "    for (int i = 0; i < values.size(); i++) {\n        \n    }\n    return total;\n}\n";
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/sum.cpp"), source);
        List<String> lines = run(folder, "open src/sum.cpp", "caret " + (source.indexOf("i++) {") + 6), "type \\n",
            "wait 6000", "action codespirit.endRequest", "caret " + (source.indexOf("    }\n    return") + 6), "type \\n",
            "wait 6000");
        List<String> requests = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .toList();
        assertTrue(requests.size() == 1 && requests.get(0).contains("\"language\":\"cpp\"")
            && requests.get(0).contains("i++) {\\n\",\"attempt\""), String.join("\n", lines));
    }

    @Test
    void cppRequestCarriesTheFunctionDeclarationsOfAnIncludedProjectHeader(@TempDir Path folder) throws Exception {
        String source = "#include \"account.h\"\n\nint pay(int balance) {\n    int total = 0;\n"
            + "    for (int i = 0; i < 3; i++) {\n        \n    }\n    return total;\n}\n";
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/account.h"), "#pragma once\n\nint interest(int balance, int rate);\n");
        Files.writeString(folder.resolve("src/pay.cpp"), source);
        List<String> lines = run(folder, "open src/pay.cpp", "caret " + (source.indexOf("i++) {") + 6), "type \\n",
            "wait 6000");
        String request = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-external-answer"))
            .findFirst().orElse(String.join("\n", lines));
        assertTrue(request.contains("methodSignatures\\\\\\\":\\\\\\\"int interest(int balance, int rate);"), request);
    }

    @Test
    void codeGenerationSettingsPageOpensAndListsTheKnowledgeReposOfTheCloud(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, "settings com.huawei.snap.code.ui.settings.CodeGenConfigProvider",
            "tree Code generation rag knowledge title", "wait 2000", "tree Payments handbook", "wait 2000", "tree");
        assertTrue(lines.contains("[settings] Code generation configurable display name opened, modified: false"),
            String.join("\n", lines));
        List<String> rows = lines.subList(lines.lastIndexOf("[command] tree"), lines.size());
        assertTrue(String.join("\n", rows).contains("[tree]   [ ] Payments handbook\n[tree]     [ ] Card checks\n"
            + "[tree]     [ ] Refund rules\n[tree]   [ ] Team conventions"), String.join("\n", lines));
    }

    /** The host on a folder with src/Main.java, signed in, the file open, then the commands. */
    static List<String> run(Path folder, String... commands) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), MAIN);
        List<String> script = new ArrayList<>(List.of(SIGN_IN, "wait 2500", "open src/Main.java"));
        script.addAll(Arrays.asList(commands));
        script.add("quit");
        Path file = Files.write(folder.resolve("script.txt"), script);
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), file.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output.lines().toList();
    }
}

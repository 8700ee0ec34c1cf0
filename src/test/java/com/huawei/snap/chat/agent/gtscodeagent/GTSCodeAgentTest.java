/*
 * Each case drives the host with scripted commands and asserts on the lines it prints: cloud
 * requests, messages posted to the page, and editor text. Four of the five cases go through
 * runWithStore, which writes the service store under the folder's home/.gts, signs in and opens
 * the tool window before the case's own commands. The first case opens the window without signing
 * in. Page requests are built by post, which embeds the value as an escaped JSON string. Answers
 * are read back by message, which parses the first page message of a given type. The edition case
 * prepends a folder to the java.class.path property for one run and restores it afterwards.
 */
package com.huawei.snap.chat.agent.gtscodeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.HostScript;

/**
 * The requirements-to-code agent's navigation from the chat page, from the host start: a method named with its
 * parameter types opens at that overload; files named by the page are found with their paths relative to the project
 * (a missing one is reported as outside the workspace). Its requirements (sources, the user's requirements of the chosen
 * source), the rules of the project's repository (internal edition) and function points (list, prompt) come from the
 * GTS service; merging code asks the agent with the merge prompt and the function at the caret. The agent's answer (its
 * output items) shows its edit as a diff, which the user's yes writes into the project and hands back to the agent.
 */
class GTSCodeAgentTest {
    /**
     * The user name here matches the ownerId of three STORE requirements and is also the prefix
     * that projectId is expected to carry.
     */
    private static final String SIGN_IN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
        + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

    /**
     * The GTS service's store: three requirements of the signed-in user (one of another source), one of another user's;
     * the rules of the project's repository and of another.
     */
    private static final String STORE = "{\"requirements\":["
        + "{\"reqId\":\"REQ-7\",\"name\":\"Refunds\",\"type\":\"IR\",\"ownerId\":\"dev-user\",\"description\":"
        + "\"A paid order can be refunded.\",\"functionPoints\":[{\"id\":\"FP-71\",\"name\":\"refund\","
        + "\"description\":\"Refund the amount to the card.\"}]},"
        + "{\"reqId\":\"REQ-8\",\"name\":\"Coupons\",\"type\":\"IR\",\"ownerId\":\"dev-user\"},"
        + "{\"reqId\":\"REQ-9\",\"name\":\"Invoices\",\"type\":\"SR\",\"ownerId\":\"dev-user\"},"
        + "{\"reqId\":\"REQ-10\",\"name\":\"Stock\",\"type\":\"IR\",\"ownerId\":\"other-user\"}],\"rules\":["
        + "{\"gitUrl\":\"https://git.example.com/team/shop.git\",\"name\":\"money\",\"content\":\"Amounts are cents.\"},"
        + "{\"gitUrl\":\"https://git.example.com/team/other.git\",\"name\":\"names\",\"content\":\"Short names.\"}]}";

    @Test
    void theAgentsMethodsAndFilesAreFoundInTheProject(@TempDir Path folder) throws Exception {
        // The class has two overloads of add, taking int and String, so navigation with paramTypes
        // "String" must land on the second one.
        Path shop = Files.createDirectories(folder.resolve("src/main/java/demo")).resolve("Shop.java");
        Files.writeString(shop, "package demo;\n\npublic class Shop {\n    void add(int count) {\n    }\n\n"
            + "    void add(String name) {\n    }\n}\n");
        // After navigation the marker is typed at the caret and the text is printed, so the
        // marker's position shows where the caret was placed. The two file lookups each mix a
        // present name with an absent one.
        List<String> lines = HostScript.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            post("navigateToMethod", "{\"path\":\"src/main/java/demo/Shop.java\",\"methodName\":\"add\","
                + "\"paramTypes\":\"String\"}"), "wait 1500", "type /*here*/", "text",
            post("getFileRelativePath", "{\"filenames\":[\"Shop.java\",\"Nope.java\"]}"),
            post("queryFilesByRelativePath", "{\"filePaths\":[\"src/main/java/demo/Shop.java\",\"missing.java\"]}"),
            "wait 1500");
        String output = String.join("\n", lines);
        // The first overload must appear unchanged just before the marked one, which proves the
        // caret skipped add(int).
        assertTrue(output.contains("    void add(int count) {\n    }\n\n    void /*here*/add(String name) {"), output);
        String paths = lines.stream().filter(line -> line.contains("\"type\":\"returnFileRelativePath\""))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        // Both key orders are accepted, so the check does not depend on how the object's keys are
        // serialized.
        assertTrue(paths.contains("{\"filename\":\"Shop.java\",\"relativePath\":\"src/main/java/demo/Shop.java\"}")
            || paths.contains("{\"relativePath\":\"src/main/java/demo/Shop.java\",\"filename\":\"Shop.java\"}"), output);
        // A filename that is not in the project is left out of the answer rather than listed with
        // an empty path.
        assertTrue(!paths.contains("Nope.java"), output);
        // The value is a JSON string holding an array in request order. The missing path comes
        // back with in_workspace false and an empty file_path.
        assertTrue(output.contains("\"type\":\"returnFilesByRelativePath\",\"value\":\"[{\\\"in_workspace\\\":true,"
            + "\\\"file_path\\\":\\\"src/main/java/demo/Shop.java\\\"},{\\\"in_workspace\\\":false,\\\"file_path\\\":\\\"\\\"}]\""),
            output);
    }

    @Test
    void theUsersRequirementsOfTheChosenSourceAreShownPageByPage(@TempDir Path folder) throws Exception {
        // The source is set to IR before it is read back. The display request asks for page 2 with
        // one item per page, filtered by "REQ".
        List<String> lines = runWithStore(folder, post("updateRequirementSource", "IR"),
            "post SnapChat {\"type\":\"getRequirementSource\"}", "wait 1500",
            post("getDisplayRequirements", "{\"pageNum\":2,\"pageSize\":1,\"requirementNo\":\"REQ\"}"), "wait 2000");
        // Fastjson objects compare as maps, so key order does not matter here, but list order
        // does.
        assertEquals(JSON.parseObject("{\"selectedSource\":\"IR\",\"list\":[\"IR\",\"SR\"]}"),
            message(lines, "returnRequirementSource"), String.join("\n", lines));
        // REQ-9 is of another source, REQ-10 of another user: page 2 of REQ-7 and REQ-8
        JSONObject page = JSON.parseObject(message(lines, "returnDisplayRequirements").toString());
        // total counts every matching requirement across all pages, not only the items on this
        // page.
        assertEquals(2, page.getIntValue("total"), page.toJSONString());
        // With a page size of 1, page 2 holds the second of REQ-7 and REQ-8, which is REQ-8.
        assertEquals(List.of("REQ-8"), page.getJSONArray("list").stream().map(r -> ((JSONObject) r).getString("reqId"))
            .collect(Collectors.toList()), page.toJSONString());
    }

    @Test
    void aRequirementsFunctionPointsAndAPointsPromptComeFromTheService(@TempDir Path folder) throws Exception {
        List<String> lines = runWithStore(folder, post("getDisplayFunctionPoints", "{\"requirementNo\":\"REQ-7\"}"),
            post("getFunctionPointPrompt", "{\"id\":\"FP-71\"}"), "wait 2000");
        // The value is turned into text and parsed again, which works whether the plug-in sent it
        // as an object or as a JSON string.
        JSONObject points = JSON.parseObject(message(lines, "returnDisplayFunctionPoints").toString());
        assertEquals(1, points.getIntValue("total"), points.toJSONString());
        assertEquals("refund", points.getJSONArray("list").getJSONObject(0).getString("name"), points.toJSONString());
        // The prompt is the requirement's id, name and description, then a newline, then the
        // point's id, name and description. All of these come from STORE: REQ-7 Refunds and FP-71
        // refund.
        assertEquals("Requirement REQ-7 Refunds: A paid order can be refunded.\nImplement its function point FP-71 refund: "
            + "Refund the amount to the card.", message(lines, "returnFunctionPointPrompt"), String.join("\n", lines));
    }

    @Test
    void theInternalEditionShowsTheRulesOfTheProjectsRepository(@TempDir Path folder) throws Exception {
        try (Git git = Git.init().setDirectory(folder.toFile()).call()) {
            // Only the origin URL is written to the repository config; no commit is needed. It
            // equals the gitUrl of the "money" rule and not that of "names".
            git.getRepository().getConfig().setString("remote", "origin", "url", "https://git.example.com/team/shop.git");
            git.getRepository().getConfig().save();
        }
        // the rules are the internal edition's: the host runs with its release type first on the class path
        Path edition = Files.createDirectories(folder.resolve("edition"));
        // The bundled env_version.properties is read from the test class path. A copy is written
        // with releaseType changed from hc to internal.
        try (InputStream in = getClass().getResourceAsStream("/env_version.properties")) {
            Files.writeString(edition.resolve("env_version.properties"), new String(in.readAllBytes(),
                StandardCharsets.UTF_8).replace("releaseType=hc", "releaseType=internal"));
        }
        String classPath = System.getProperty("java.class.path");
        // The edition folder is put ahead of the existing entries in the class path that the
        // property lists, so its copy of the properties comes first.
        System.setProperty("java.class.path", edition + File.pathSeparator + classPath);
        List<String> lines;
        try {
            lines = runWithStore(folder, post("getDisplayRules", "{}"), "wait 2000");
        } finally {
            // The old class path is restored in finally, so later tests see the usual edition even
            // if the run throws.
            System.setProperty("java.class.path", classPath);
        }
        JSONObject rules = JSON.parseObject(message(lines, "returnDisplayRules").toString());
        // Only the rule whose gitUrl equals the project's origin is expected.
        assertEquals(List.of("money"), rules.getJSONArray("rules").stream().map(r -> ((JSONObject) r).getString("name"))
            .collect(Collectors.toList()), String.join("\n", lines));
    }

    @Test
    void mergingCodeAsksTheAgentWithTheMergePromptAndTheFunctionAtTheCaretAsItsArtifact(@TempDir Path folder)
        throws Exception {
        // As a character offset, 80 falls on the return line. The first line takes 20 characters
        // and the second 42, so the third starts at 62. Offset 80 is therefore inside add's body,
        // and add is the function at the caret.
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"),
            "public class Main {\n    public static int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        // operation carries the path of the file to merge and userQuestion carries the user's
        // text. requestBody names the req2code agent and the chat.
        JSONObject value = JSON.parseObject("{\"chatId\":\"chat-9\",\"operation\":\"src/Main.java\",\"userQuestion\":"
            + "[{\"type\":\"text\",\"value\":{\"input\":\"merge it\"}}],\"requestBody\":{\"type\":\"addFreeTextQuestion\","
            + "\"agentId\":\"req2code\",\"chatId\":\"chat-9\",\"menuTask\":\"chat\",\"value\":[]}}");
        List<String> lines = runWithStore(folder, "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "open src/Main.java", "caret 80",
            post("mergingCode", value.toJSONString()), "wait 4000");
        JSONObject asked = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{')))).findFirst()
            .orElseThrow(() -> new AssertionError(String.join("\n", lines)));
        assertEquals("req2code", asked.getString("agent_id"), asked.toJSONString());
        // The first message's content is built as "Requirement: " plus the question, a newline,
        // then "Merge" with the operation's path and the function's name.
        assertTrue(asked.getJSONArray("messages").getJSONObject(0).getString("content")
            .startsWith("Requirement: merge it\nMerge src/Main.java into the function add:\n"), asked.toJSONString());
        JSONObject parameters = asked.getJSONObject("task_parameters");
        // projectId is the user name, an underscore and the project folder's name. It is built
        // from getFileName because the temporary folder's name differs on each run.
        assertEquals("dev-user_" + folder.getFileName(), parameters.getString("projectId"), asked.toJSONString());
        // artifaceLines, under that key, holds the method from its modifiers to its closing brace.
        // It keeps the body's own indentation but not the indent before the first line.
        assertEquals("public static int add(int a, int b) {\n        return a + b;\n    }",
            parameters.getString("artifaceLines"), asked.toJSONString());
    }

    @Test
    void theAgentsEditIsShownAsADiffAndWrittenIntoTheProjectWhenTheUserAcceptsIt(@TempDir Path folder) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("src")).resolve("Main.java"),
            "public class Main {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        // the page hands the agent's call back with the user's yes
        JSONObject accept = JSON.parseObject("{\"name\":\"replace_in_file\",\"id\":\"call-1\",\"arguments\":{\"path\":"
            + "\"src/Main.java\",\"diff\":\"<<<<<<< SEARCH\\na + b\\n=======\\na * b\\n>>>>>>> REPLACE\"},\"chatId\":"
            + "\"chat-1\",\"operation\":\"yes\",\"requestBody\":{\"type\":\"addFreeTextQuestion\",\"agentId\":\"req2code\","
            + "\"chatId\":\"chat-1\",\"menuTask\":\"chat\",\"value\":[]}}");
        // The question makes the agent answer with its edit. Only after that wait does the page
        // hand the call back with operation "yes" through executeTool.
        List<String> lines = runWithStore(folder, "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":\"req2code\",\"value\":"
                + "[{\"type\":\"text\",\"value\":{\"input\":\"edit src/Main.java: a + b => a * b\"}}]}", "wait 4000",
            post("executeTool", accept.toJSONString()), "wait 4000");
        String output = String.join("\n", lines);
        // The diff shows the removed line and then the added line, with the full indentation of
        // the file.
        assertTrue(output.contains("-        return a + b;\n+        return a * b;"), output);
        // The file on disk changes only in that expression; everything else stays as written,
        // including the trailing newline.
        assertEquals("public class Main {\n    int add(int a, int b) {\n        return a * b;\n    }\n}\n",
            Files.readString(folder.resolve("src/Main.java")), output);
        // the agent is asked again with the tool's result, and its answer quotes it
        assertTrue(output.contains("\"text\":\"Tool results:\\nreplace_in_file:"), output);
    }

    /** Signs in, opens the chat and runs the commands with the GTS service's store in the user home. */
    private static List<String> runWithStore(Path folder, String... commands) throws Exception {
        // The store is written inside the test's folder, before the run, so each case starts from
        // the same data.
        Files.writeString(Files.createDirectories(folder.resolve("home/.gts")).resolve("service.json"), STORE);
        // Sign-in comes first and the tool window opens before any of the case's commands. The
        // list is copied into an ArrayList because List.of cannot be added to.
        List<String> script = new ArrayList<>(List.of(SIGN_IN, "wait 2500", "toolwindow huawei.codespiritToolWindow",
            "wait 2500"));
        script.addAll(List.of(commands));
        return HostScript.run(folder, script.toArray(String[]::new));
    }

    /** The value of the first message of the type that the plug-in sent the page. */
    private static Object message(List<String> lines, String type) {
        String prefix = "[js] window.postMessageForJava(";
        // Only lines that begin with the prefix and end with ");" are parsed, after cutting off
        // the prefix and those two closing characters. The value of the first message of that type
        // is returned as parsed, either a string or an object. If there is none, an AssertionError
        // carries all the lines.
        return lines.stream().filter(line -> line.startsWith(prefix) && line.endsWith(");"))
            .map(line -> JSON.parseObject(line.substring(prefix.length(), line.length() - 2)))
            .filter(message -> type.equals(message.getString("type"))).findFirst()
            .orElseThrow(() -> new AssertionError(String.join("\n", lines))).get("value");
    }

    private static String post(String type, String value) {
        // Only double quotes in the value are escaped. For example, post("getDisplayRules", "{}")
        // gives post SnapChat {"type":"getDisplayRules","value":"{}"}.
        return "post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }
}

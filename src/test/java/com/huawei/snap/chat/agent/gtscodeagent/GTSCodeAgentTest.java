package com.huawei.snap.chat.agent.gtscodeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
 * source) and function points (list, prompt) come from the GTS service.
 */
class GTSCodeAgentTest {
    private static final String SIGN_IN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
        + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

    /** The GTS service's store: three requirements of the signed-in user (one of another source), one of another. */
    private static final String STORE = "{\"requirements\":["
        + "{\"reqId\":\"REQ-7\",\"name\":\"Refunds\",\"type\":\"IR\",\"ownerId\":\"dev-user\",\"description\":"
        + "\"A paid order can be refunded.\",\"functionPoints\":[{\"id\":\"FP-71\",\"name\":\"refund\","
        + "\"description\":\"Refund the amount to the card.\"}]},"
        + "{\"reqId\":\"REQ-8\",\"name\":\"Coupons\",\"type\":\"IR\",\"ownerId\":\"dev-user\"},"
        + "{\"reqId\":\"REQ-9\",\"name\":\"Invoices\",\"type\":\"SR\",\"ownerId\":\"dev-user\"},"
        + "{\"reqId\":\"REQ-10\",\"name\":\"Stock\",\"type\":\"IR\",\"ownerId\":\"other-user\"}]}";

    @Test
    void theAgentsMethodsAndFilesAreFoundInTheProject(@TempDir Path folder) throws Exception {
        Path shop = Files.createDirectories(folder.resolve("src/main/java/demo")).resolve("Shop.java");
        Files.writeString(shop, "package demo;\n\npublic class Shop {\n    void add(int count) {\n    }\n\n"
            + "    void add(String name) {\n    }\n}\n");
        List<String> lines = HostScript.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            post("navigateToMethod", "{\"path\":\"src/main/java/demo/Shop.java\",\"methodName\":\"add\","
                + "\"paramTypes\":\"String\"}"), "wait 1500", "type /*here*/", "text",
            post("getFileRelativePath", "{\"filenames\":[\"Shop.java\",\"Nope.java\"]}"),
            post("queryFilesByRelativePath", "{\"filePaths\":[\"src/main/java/demo/Shop.java\",\"missing.java\"]}"),
            "wait 1500");
        String output = String.join("\n", lines);
        assertTrue(output.contains("    void add(int count) {\n    }\n\n    void /*here*/add(String name) {"), output);
        String paths = lines.stream().filter(line -> line.contains("\"type\":\"returnFileRelativePath\""))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        assertTrue(paths.contains("{\"filename\":\"Shop.java\",\"relativePath\":\"src/main/java/demo/Shop.java\"}")
            || paths.contains("{\"relativePath\":\"src/main/java/demo/Shop.java\",\"filename\":\"Shop.java\"}"), output);
        assertTrue(!paths.contains("Nope.java"), output);
        assertTrue(output.contains("\"type\":\"returnFilesByRelativePath\",\"value\":\"[{\\\"in_workspace\\\":true,"
            + "\\\"file_path\\\":\\\"src/main/java/demo/Shop.java\\\"},{\\\"in_workspace\\\":false,\\\"file_path\\\":\\\"\\\"}]\""),
            output);
    }

    @Test
    void theUsersRequirementsOfTheChosenSourceAreShownPageByPage(@TempDir Path folder) throws Exception {
        List<String> lines = runWithStore(folder, post("updateRequirementSource", "IR"),
            "post SnapChat {\"type\":\"getRequirementSource\"}", "wait 1500",
            post("getDisplayRequirements", "{\"pageNum\":2,\"pageSize\":1,\"requirementNo\":\"REQ\"}"), "wait 2000");
        assertEquals(JSON.parseObject("{\"selectedSource\":\"IR\",\"list\":[\"IR\",\"SR\"]}"),
            message(lines, "returnRequirementSource"), String.join("\n", lines));
        // REQ-9 is of another source, REQ-10 of another user: page 2 of REQ-7 and REQ-8
        JSONObject page = JSON.parseObject(message(lines, "returnDisplayRequirements").toString());
        assertEquals(2, page.getIntValue("total"), page.toJSONString());
        assertEquals(List.of("REQ-8"), page.getJSONArray("list").stream().map(r -> ((JSONObject) r).getString("reqId"))
            .collect(Collectors.toList()), page.toJSONString());
    }

    @Test
    void aRequirementsFunctionPointsAndAPointsPromptComeFromTheService(@TempDir Path folder) throws Exception {
        List<String> lines = runWithStore(folder, post("getDisplayFunctionPoints", "{\"requirementNo\":\"REQ-7\"}"),
            post("getFunctionPointPrompt", "{\"id\":\"FP-71\"}"), "wait 2000");
        JSONObject points = JSON.parseObject(message(lines, "returnDisplayFunctionPoints").toString());
        assertEquals(1, points.getIntValue("total"), points.toJSONString());
        assertEquals("refund", points.getJSONArray("list").getJSONObject(0).getString("name"), points.toJSONString());
        assertEquals("Requirement REQ-7 Refunds: A paid order can be refunded.\nImplement its function point FP-71 refund: "
            + "Refund the amount to the card.", message(lines, "returnFunctionPointPrompt"), String.join("\n", lines));
    }

    /** Signs in, opens the chat and runs the commands with the GTS service's store in the user home. */
    private static List<String> runWithStore(Path folder, String... commands) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("home/.gts")).resolve("service.json"), STORE);
        List<String> script = new ArrayList<>(List.of(SIGN_IN, "wait 2500", "toolwindow huawei.codespiritToolWindow",
            "wait 2500"));
        script.addAll(List.of(commands));
        return HostScript.run(folder, script.toArray(String[]::new));
    }

    /** The value of the first message of the type that the plug-in sent the page. */
    private static Object message(List<String> lines, String type) {
        String prefix = "[js] window.postMessageForJava(";
        return lines.stream().filter(line -> line.startsWith(prefix) && line.endsWith(");"))
            .map(line -> JSON.parseObject(line.substring(prefix.length(), line.length() - 2)))
            .filter(message -> type.equals(message.getString("type"))).findFirst()
            .orElseThrow(() -> new AssertionError(String.join("\n", lines))).get("value");
    }

    private static String post(String type, String value) {
        return "post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }
}

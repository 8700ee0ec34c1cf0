/*
 * Runs one scripted host session that sends the chat page's rule messages in order, then checks
 * the project's rule folder and the host's log lines. Every payload goes through operate or rule,
 * so it travels as an escaped JSON string inside the outer message. Later steps rely on earlier
 * ones. The update and delete act on the two rules just created, and the project list expects one
 * rule left. The user-rule update and delete use ids rule-1 and rule-2, which the final list check
 * requires the two accepted adds to have received. The waits let each handler finish before the
 * next message arrives.
 */
package com.huawei.snap.chat.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Project rules from the chat page's messages through the kernel (/cag/rules): create, update, delete and list, kept
 * as .mdc files with a YAML header in the project; a name with a path symbol is refused before the kernel is asked.
 * The older project rules (operateRule): one is written to the project's rule folder, opened from the page, listed
 * with its text and counted as the question's rule context; an empty name is refused. The signed-in user's rules kept
 * in the cloud: added, updated, deleted and listed; one without a name is refused by the cloud.
 */
class RulesTest {
    @Test
    void thePageCreatesUpdatesDeletesAndListsProjectRules(@TempDir Path folder) throws Exception {
        // The login value is a JSON string that holds escaped JSON, so the credentials pass
        // through two levels of escaping. The tool window is opened and given time to load before
        // any page message is posted.
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}",
            "toolwindow huawei.codespiritToolWindow", "wait 4000",
            rule("createRule", "{\"name\":\"style\",\"source\":\"project\",\"triggerType\":\"always\",\"content\":\"Use tabs.\"}"),
            "wait 2000",
            rule("createRule", "{\"name\":\"naming\",\"source\":\"project\",\"triggerType\":\"always\",\"content\":\"Short.\"}"),
            "wait 2000",
            rule("updateRule", "[{\"name\":\"style\",\"source\":\"project\",\"triggerType\":\"always\",\"content\":\"Use spaces.\"}]"),
            "wait 2000",
            rule("deleteRule", "{\"name\":\"naming\",\"source\":\"project\"}"),
            "wait 2000",
            rule("getRuleList", "{\"source\":\"project\"}"),
            "wait 2000",
            rule("createRule", "{\"name\":\"a/b\",\"source\":\"project\",\"content\":\"x\"}"),
            "wait 1000",
            operate("add", "{\"name\":\"legacy\",\"content\":\"Keep names short.\",\"triggerType\":\"Manual\"}"),
            "wait 2000",
            "close .snap/rules/legacy.mdc",
            operate("jumpToRuleFile", "{\"name\":\"legacy\",\"filePath\":\"/.snap/rules/legacy.mdc\"}"),
            "wait 1500",
            operate("add", "{\"name\":\"\",\"content\":\"x\"}"),
            "wait 1000",
            "post SnapChat {\"type\":\"getProjectRuleList\",\"value\":\"\"}",
            "wait 1500",
            "post SnapChat {\"type\":\"validateText\",\"value\":{\"question\":[{\"type\":\"text\",\"value\":{\"input\":"
                + "\"hi\"}},{\"type\":\"expert rules\",\"value\":{\"source\":\"PROJECT\",\"displayName\":\"legacy\"}}],"
                + "\"menuTask\":\"chat\",\"needSelectionInfo\":false,\"agentInfo\":{\"agentId\":\"CodeMate\"}}}",
            "wait 1500",
            operate("addUserRule", "{\"name\":\"commits\",\"content\":\"Short titles.\",\"triggerType\":\"Always\"}"),
            "wait 1500",
            operate("addUserRule", "{\"name\":\"tests\",\"content\":\"One a job.\",\"triggerType\":\"Always\"}"),
            "wait 1500",
            operate("addUserRule", "{\"name\":\"\",\"content\":\"x\"}"),
            "wait 1500",
            operate("updateUserRule", "{\"id\":\"rule-1\",\"name\":\"commits\",\"content\":\"Imperative titles.\"}"),
            "wait 1500",
            operate("deleteUserRule", "{\"id\":\"rule-2\",\"name\":\"tests\"}"),
            "wait 1500",
            operate("refreshRule", "{}"),
            "wait 2000");
        // The joined text serves only as the failure message; checks that need a single line use
        // lines.
        String output = String.join("\n", lines);
        Path rules = folder.resolve(".snap/rules");
        // The (?s) flag lets . cross newlines. The pattern accepts a header between --- markers
        // that holds triggerType: always, followed by the updated body, with or without a trailing
        // newline.
        assertTrue(Files.readString(rules.resolve("style.mdc")).matches("(?s)---\n.*triggerType: always\n.*---\nUse spaces\\.\n?"),
            output);
        assertFalse(Files.exists(rules.resolve("naming.mdc")), output);
        // Total 1 together with the name style holds only once naming has been deleted.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnRuleList\"")
            && line.contains("\"total\":1") && line.contains("\"name\":\"style\"")), output);
        // The refusal of the name a/b shows up as a reply with success false and a message that
        // mentions symbols.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"success\":false")
            && line.contains("symbols")), output);
        // The older path writes the content exactly as sent, with no header, unlike createRule.
        assertTrue(Files.readString(rules.resolve("legacy.mdc")).equals("Keep names short."), output);
        // The add opens the file once. The script then closes it, so jumpToRuleFile opens it a
        // second time, which gives exactly two such lines.
        assertEquals(2, lines.stream().filter(line -> line.equals("[editor] opened " + rules.resolve("legacy.mdc")))
            .count(), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnProjectRuleList\"")
            && line.contains("\"name\":\"legacy\"") && line.contains("\"content\":\"Keep names short.\"")), output);
        // A positive curRuleLength ahead of the expert rules item shows that the legacy rule's
        // text was counted in the validateText reply.
        assertTrue(lines.stream().anyMatch(line -> line.matches(
            ".*\"curRuleLength\":[1-9].*\"type\":\"expert rules\".*")), output);
        assertTrue(lines.contains("[js] window.postMessageForJava({\"type\":\"returnAddRuleResult\",\"value\":"
            + "{\"success\":false,\"message\":\"Rule name cannot be empty\"}});"), output);
        assertTrue(lines.contains("[js] window.postMessageForJava({\"type\":\"returnAddUserRuleResult\",\"value\":"
            + "{\"success\":false,\"message\":\"The rule name is required.\"}});"), output);
        // [^}]* keeps name, content and source inside one object. The update shows as the new
        // content, and the delete shows as the absence of tests from the same line.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"type\":\"returnRuleList\"") && line.matches(
            ".*\"name\":\"commits\",[^}]*\"content\":\"Imperative titles.\",[^}]*\"source\":\"PERSONAL\".*")
            && !line.contains("\"name\":\"tests\"")), output);
    }

    /**
     * The ruleInfo object is embedded raw; rule then escapes it once, together with the
     * operateType wrapper.
     */
    private static String operate(String operation, String rule) {
        return rule("operateRule", "{\"operateType\":\"" + operation + "\",\"ruleInfo\":" + rule + "}");
    }

    private static String rule(String type, String value) {
        // Every double quote is escaped, so {"name":"x"} is sent as the string {\"name\":\"x\"} in
        // the value field.
        return "post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }
}

/*
 * Checks the report on kept lines when the editor of the generated test is closed. Before
 * generate-UT runs, the script signs in, opens the chat tool window, agrees to the disclaimer,
 * reports the page as loaded and picks an agent. The test file is then opened and closed twice.
 * Only vote reports that carry isScheduled count. There must be exactly one such report, and since
 * nothing was edited, its totals must equal the test file's size on disk.
 */
package com.huawei.snap.dotting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostScript;
import host.JavaSample;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * From the host start, signed in: when the editor of the tests generated for a Java class is closed, the plug-in
 * reports how many of the generated lines and characters the user kept, against the copy it saved at generation, and
 * drops the copy, so closing the file again reports nothing.
 */
class UtAcceptOnCloseTest {
    /** The chat page's agent picked: the UT action asks for one once the kernel's event stream is up. */
    private static final String AGENT_CHOSEN = "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":"
        + "\"{\\\"agent_id\\\":\\\"CodeMate\\\"}\"}";

    @Test
    void closingTheGeneratedTestReportsTheKeptLines(@TempDir Path folder) throws Exception {
        // Sets up the sample Calculator project in the folder.
        JavaSample.calculator(folder);
        String test = "src/test/java/com/example/CalculatorTest.java";
        // Caret 36 is inside Calculator.java when generate-UT runs. The 3000 ms wait lets the test
        // be written before it is opened.
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}",
            "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 2000", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"webLoadComplete\"}", AGENT_CHOSEN,
            "open src/main/java/com/example/Calculator.java", "caret 36", "action code.chat.generateut",
            "wait 3000", "open " + test, "close " + test, "wait 1500", "open " + test, "close " + test, "wait 1500");
        String output = String.join("\n", lines);
        String prefix = "[cloud] POST /api/chat-vote-answer ";
        // Each matching line is parsed as JSON after the endpoint prefix, so counts can be
        // compared as numbers.
        List<JSONObject> reports = lines.stream().filter(line -> line.startsWith(prefix) && line.contains("isScheduled"))
            .map(line -> JSON.parseObject(line.substring(prefix.length()))).toList();
        // Only one report is allowed, so the second close must report nothing.
        assertEquals(1, reports.size(), output);
        JSONObject report = reports.get(0);
        assertEquals("ut-generate", report.getString("task"), output);
        // The file was not edited, so the total and accepted characters both equal its length.
        int characters = Files.readString(folder.resolve(test)).length();
        assertEquals(characters, report.getIntValue("totalCodeCharacters"), output);
        assertEquals(characters, report.getIntValue("acceptedCodeCharacters"), output);
        // Lines follow the same rule: all kept, and at least one.
        assertTrue(report.getIntValue("acceptLines") > 0
            && report.getIntValue("acceptLines") == report.getIntValue("totalLines"), output);
    }
}

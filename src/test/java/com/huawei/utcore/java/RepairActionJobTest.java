/*
 * Calls ApplyFixUtil.applyFix and UTFixXmlParseUtil.parseXml directly on literal inputs, with no
 * host.
 */
package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.util.ApplyFixUtil;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import java.util.List;

/**
 * The agent's repair actions (replace, add, delete by line) applied to a test file's text.
 */
class RepairActionJobTest {
    @Test
    void appliesReplaceAddAndDeleteByLine() {
        String test = "line1\nline2\nline3\nline4\n";
        String fixed = ApplyFixUtil.applyFix(test, List.of(
            new RepairAction(2, 2, "fixed", "replace"),
            new RepairAction(3, 3, "added", "add"),
            new RepairAction(4, 4, "", "delete")));
        assertEquals("line1\nfixed\nadded\nline3", fixed);
    }

    @Test
    void repairContentKeepsBackslashesAndDollars() {
        // A backslash sequence and a dollar group reference, which a regex replacement would treat
        // specially, must come back unchanged.
        String code = "String s = \"a\\nb$1\";";
        Document doc = (Document) UTFixXmlParseUtil.parseXml("<fix_test_code><repair_actions><repair_action>"
            + "<start_line>2</start_line><end_line>2</end_line><content>" + code + "</content>"
            + "<action>replace</action></repair_action></repair_actions></fix_test_code>");
        assertEquals(code, doc.getElementsByTagName("content").item(0).getTextContent());
    }
}

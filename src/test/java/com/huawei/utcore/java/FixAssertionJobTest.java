package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.HostScript;
import host.JavaSample;

/**
 * From the host start, signed in, with the test agent selected in the chat, on a Maven project whose tests use JUnit 5
 * from the local Maven repository: fix-assertion on a test file finds no compile error (the pom's test libraries
 * resolve), runs its test and puts the actual value into its wrong assertEquals; on a test folder it runs each test
 * and fixes both wrong assertEquals, and wraps a test failing on the exception its method throws in assertThrows with
 * the exception's import. An import of a library the pom lacks typed into a test is its one compile error: the repair
 * request with the test's text goes to the chat and its answer, the test without that import, is shown there.
 */
class FixAssertionJobTest {
    @Test
    void testsAreRunAndWrongAssertionsFixed(@TempDir Path folder) throws Exception {
        JavaSample.calculator(folder);
        JavaSample.junit5(folder); // with the user's local Maven repository
        Path tests = Files.createDirectories(folder.resolve("src/test/java/com/example"));
        String header = "package com.example;\n\nimport static org.junit.jupiter.api.Assertions.*;\n\n"
            + "import org.junit.jupiter.api.Test;\n\n";
        // Both expected values are wrong: 2 + 2 gives 4, not 5, and -1 + -2 gives -3, not 0. The
        // fix must put the actual values in.
        Files.writeString(tests.resolve("CalculatorTest.java"), header + "class CalculatorTest {\n    @Test\n"
            + "    void addsTwo() {\n        assertEquals(5, new Calculator().add(2, 2));\n    }\n\n    @Test\n"
            + "    void addsNegative() {\n        assertEquals(0, new Calculator().add(-1, -2));\n    }\n}\n");
        // take() always throws, so StockTest fails on the exception instead of on a value and must
        // be wrapped in assertThrows.
        Files.writeString(folder.resolve("src/main/java/com/example/Stock.java"), "package com.example;\n\n"
            + "public class Stock {\n    public int take() {\n"
            + "        throw new java.util.NoSuchElementException(\"empty stock\");\n    }\n}\n");
        Files.writeString(tests.resolve("StockTest.java"), header + "class StockTest {\n    @Test\n"
            + "    void takes() {\n        assertEquals(1, new Stock().take());\n    }\n}\n");
        // This is a sub-package of its own. Only "package com.example;" contains "example;", so
        // the replace on the next line changes the package line alone.
        Path single = Files.createDirectories(folder.resolve("src/test/java/com/example/single"));
        String singleHeader = header.replace("example;", "example.single;");
        // 3 + 3 gives 6, not 7.
        Files.writeString(single.resolve("SingleTest.java"), singleHeader
            + "import com.example.Calculator;\n\nclass SingleTest {\n    @Test\n    void adds() {\n"
            + "        assertEquals(7, new Calculator().add(3, 3));\n    }\n}\n");
        String[] page = {"post SnapChat {\"type\":\"agreeDisclaimer\"}", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":"
                + "\"{\\\"agent_id\\\":\\\"Pangu_Doer_in_CodeArts\\\"}\"}"};
        List<String> output = HostScript.run(folder,
            "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\",\\\"userName\\\":"
                + "\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}", "wait 2500",
            "toolwindow huawei.codespiritToolWindow", "wait 2000", page[0], page[1], page[2],
            "open src/test/java/com/example/single/SingleTest.java",
            "action com.huawei.snap.chat.action.UTFixAssertAction",
            "wait 12000", "save", "projectview src/test/java/com/example com.huawei.snap.chat.action.UTFixAssertAction",
            "wait 20000", "open src/test/java/com/example/CalculatorTest.java", "save",
            "open src/test/java/com/example/StockTest.java", "save",
            "open src/test/java/com/example/single/SingleTest.java",
            "caret " + singleHeader.indexOf("import org.junit"), "type import org.mockito.Mockito;\\n",
            "action com.huawei.snap.chat.action.UTFixAssertAction", "wait 4000");
        String all = String.join("\n", output);
        String fixed = Files.readString(single.resolve("SingleTest.java"));
        assertTrue(fixed.contains("assertEquals(6, new Calculator().add(3, 3));"), all + fixed);
        fixed = Files.readString(tests.resolve("CalculatorTest.java"));
        assertTrue(fixed.contains("assertEquals(4, new Calculator().add(2, 2));")
            && fixed.contains("assertEquals(-3, new Calculator().add(-1, -2));"), all + fixed);
        fixed = Files.readString(tests.resolve("StockTest.java"));
        assertTrue(fixed.contains("\nimport java.util.NoSuchElementException;\n")
            && fixed.contains("assertThrows(NoSuchElementException.class, () -> {"), all + fixed);
        // the one unresolved import (the pom has no Mockito), found once by the compile check, sent for repair and
        // answered in the chat with the test without that line
        String repair = all.substring(all.indexOf("[command] type import org.mockito"));
        assertTrue(repair.contains("return_errorList: 1"), repair);
        assertTrue(repair.contains("[cloud] POST /api/get-chat-answer ") && repair.contains("\"task\":\"ut-fix\"")
            && repair.contains("5//import org.mockito.Mockito; // Cannot resolve symbol 'mockito'"), repair);
        // This keeps the last ut-fix addResponse line. Its JSON runs from the first '{' to the
        // last '}' of the line.
        String answer = repair.lines().filter(line -> line.contains("\"type\":\"addResponse\"")
            && line.contains("\"menuTask\":\"ut-fix\"")).reduce((a, b) -> b)
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1))
                .getString("value")).orElse("");
        // (?s) lets . cross newlines. The lazy match drops everything up to and including the
        // first ```java line.
        String code = answer.replaceFirst("(?s).*?```java\n", "");
        assertTrue(code.contains("class SingleTest {") && code.contains("\nimport org.junit.jupiter.api.Test;\n")
            && !code.contains("import org.mockito"), repair);
    }
}

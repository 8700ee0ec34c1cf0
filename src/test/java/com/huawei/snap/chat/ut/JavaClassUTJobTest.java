/*
 * Both tests write the Calculator sample, run the same host script through generateUT, and then
 * read the test file it produces under src/test/java. The first test checks the dialog line, the
 * written test body and the vote-answer post. The second starts from a test class that already
 * exists and checks that its class-level set-up survives next to a new per-test one.
 */
package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import host.HostScript;
import host.JavaSample;

/**
 * From the host start, signed in: the chat's generate-UT action on a Java class (caret on the class name) writes the
 * class's tests through the create-test dialog and the template generator, then shows them in the chat and reports the
 * batch UT result.
 */
class JavaClassUTJobTest {
    @Test
    void generateUTActionOnClassWritesItsTests(@TempDir Path folder) throws Exception {
        JavaSample.calculator(folder);
        String output = generateUT(folder);
        // The create-test dialog must have been shown, as its log line proves.
        assertTrue(output.contains("[dialog] CreateTestDialog \""), output);
        Path test = folder.resolve("src/test/java/com/example/CalculatorTest.java");
        assertTrue(Files.exists(test), output);
        // The generated test calls add with zero for both arguments.
        assertTrue(Files.readString(test).contains("int result = calculator.add(0, 0);"), Files.readString(test));
        // The generated answer is reported to the cloud under task ut-generate.
        assertTrue(output.contains("[cloud] POST /api/chat-vote-answer {\"task\":\"ut-generate\""), output);
    }

    /** A test class with a class-level set-up gets its own per-test set-up; the class-level one stays as it was. */
    @Test
    void generateUTOnClassWithClassLevelSetUpAddsAPerTestSetUp(@TempDir Path folder) throws Exception {
        JavaSample.calculator(folder);
        // The existing class has a static @BeforeAll init with an empty body and one test,
        // keepsMe.
        Files.writeString(Files.createDirectories(folder.resolve("src/test/java/com/example")).resolve("CalculatorTest.java"),
            "package com.example;\n\nimport org.junit.jupiter.api.BeforeAll;\nimport org.junit.jupiter.api.Test;\n\n"
            + "class CalculatorTest {\n    @BeforeAll\n    static void init() {\n    }\n\n    @Test\n    void keepsMe() {\n    }\n}\n");
        String output = generateUT(folder);
        String test = Files.readString(folder.resolve("src/test/java/com/example/CalculatorTest.java"));
        // init must keep its empty body exactly, while setUp is added beside it.
        assertTrue(test.contains("static void init() {\n    }") && test.contains("void setUp()"), output + "\n" + test);
    }

    /** Signed in, with the chat page's agent picked, the generate-UT action on the Calculator class; its output. */
    private static String generateUT(Path folder) throws Exception {
        // The wait after login comes before the tool window opens, and the page load and agent
        // choice both come before the file is opened.
        return String.join("\n", HostScript.run(folder, HostScript.LOGIN, "wait 2500",
            "toolwindow huawei.codespiritToolWindow", "wait 2000", UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN,
            "open src/main/java/com/example/Calculator.java", "caret 36", "action code.chat.generateut", "wait 3000"));
    }
}

/*
 * Checks that the missing-test inspection's quick fix leads to a generated template test. Each
 * test writes the sample Maven project and a script that opens Calculator.java, runs the
 * inspection's fix and waits. It then starts the host JVM on that script and checks both the
 * output and the test file written to disk. Two tests swap in their own Calculator source through
 * fixMissingTest, which sends output to a file and bounds the wait.
 */
package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import host.JavaSample;

/**
 * From the host start on a small Maven project: the missing-test inspection flags a class without a
 * test, its fix opens the create-test dialog and the template generator writes the JUnit 5 test class with a
 * test method for the preselected method.
 */
class MissingTestInspectionJobTest {
    @Test
    void inspectionFixGeneratesTemplateTest(@TempDir Path folder) throws Exception {
        JavaSample.calculator(folder);
        // "inspect fix" runs the inspection and applies its fix, and the 8000 ms wait gives
        // generation time before quit.
        Path script = Files.writeString(folder.resolve("script.txt"), "open src/main/java/com/example/Calculator.java\n"
            + "inspect fix\nwait 8000\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Waits with no timeout, and the host must exit with code 0.
        assertEquals(0, process.waitFor(), output);
        // The inspection must flag the class before its fix opens the create-test dialog.
        assertTrue(output.contains("[problem] Unit test not found: Calculator at Calculator"), output);
        assertTrue(output.contains("[dialog] CreateTestDialog \""), output);
        Path test = folder.resolve("src/test/java/com/example/CalculatorTest.java");
        assertTrue(Files.exists(test), output);
        String text = Files.readString(test);
        assertTrue(text.startsWith("package com.example;") && text.contains("class CalculatorTest"), text);
        // The method preselected in the dialog gets a test method that calls it.
        assertTrue(text.contains("@Test\nvoid test_add_should_equal_result()")
            && text.contains("int result = calculator.add(0, 0);"), text);
    }

    /** A list field of a concrete type is set in the test to a new list of that type, so the test compiles. */
    @Test
    void concreteListFieldGetsAListOfItsOwnType(@TempDir Path folder) throws Exception {
        // The add loop iterates history, so the generated test must give that field a value.
        String output = fixMissingTest(folder, "package com.example;\n\nimport java.util.LinkedList;\n\n"
            + "public class Calculator {\n    private LinkedList<Integer> history;\n\n    public int add(int a, int b) {\n"
            + "        for (int h : history) {\n            a += h;\n        }\n        return a + b;\n    }\n}\n");
        String text = Files.readString(folder.resolve("src/test/java/com/example/CalculatorTest.java"));
        // The field is set by name to a new LinkedList, matching its declared type.
        assertTrue(text.contains("\"history\", new LinkedList<>()"), text + output);
    }

    /** A method that swaps two locals and casts one of them still gets its template test. */
    @Test
    void swapAndCastInMethodStillGetsTemplateTest(@TempDir Path folder) throws Exception {
        // Swaps through Object locals and casts back to Integer; only the creation of the test is
        // checked.
        String output = fixMissingTest(folder, "package com.example;\n\n"
            + "public class Calculator {\n    public int add(int a, int b) {\n        Object first = a;\n"
            + "        Object second = b;\n        Object tmp = first;\n        first = second;\n        second = tmp;\n"
            + "        return (Integer) first + (Integer) second;\n    }\n}\n");
        Path test = folder.resolve("src/test/java/com/example/CalculatorTest.java");
        assertTrue(Files.exists(test) && Files.readString(test).contains("class CalculatorTest"), output);
    }

    /** Starts the host on the sample project with this Calculator source, runs the inspection's fix, gives the output. */
    private static String fixMissingTest(Path folder, String calculator) throws Exception {
        // Overwrites the sample's Calculator.java with the given source before the host starts.
        Files.writeString(JavaSample.calculator(folder).resolve("Calculator.java"), calculator);
        Path script = Files.writeString(folder.resolve("script.txt"), "open src/main/java/com/example/Calculator.java\n"
            + "inspect fix\nwait 8000\nquit\n");
        // Output goes to a file rather than a pipe, so waitFor with a timeout can run while the
        // host writes.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true).redirectOutput(folder.resolve("output.txt").toFile())
            .start();
        // destroyForcibly runs every time and does nothing to a host that has already ended.
        boolean ended = process.waitFor(150, TimeUnit.SECONDS);
        process.destroyForcibly();
        String output = Files.readString(folder.resolve("output.txt"));
        // && skips exitValue when the wait timed out, so a host that did not end fails the test
        // with its output.
        assertTrue(ended && process.exitValue() == 0, output);
        return output;
    }
}

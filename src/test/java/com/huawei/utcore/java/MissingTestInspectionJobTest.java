package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.bean.ConfigCache;
import com.intellij.openapi.project.Project;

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
        Path script = Files.writeString(folder.resolve("script.txt"), "open src/main/java/com/example/Calculator.java\n"
            + "inspect fix\nwait 8000\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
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
        String output = fixMissingTest(folder, "package com.example;\n\nimport java.util.LinkedList;\n\n"
            + "public class Calculator {\n    private LinkedList<Integer> history;\n\n    public int add(int a, int b) {\n"
            + "        for (int h : history) {\n            a += h;\n        }\n        return a + b;\n    }\n}\n");
        String text = Files.readString(folder.resolve("src/test/java/com/example/CalculatorTest.java"));
        assertTrue(text.contains("\"history\", new LinkedList<>()"), text + output);
    }

    /** A method that swaps two locals and casts one of them still gets its template test. */
    @Test
    void swapAndCastInMethodStillGetsTemplateTest(@TempDir Path folder) throws Exception {
        String output = fixMissingTest(folder, "package com.example;\n\n"
            + "public class Calculator {\n    public int add(int a, int b) {\n        Object first = a;\n"
            + "        Object second = b;\n        Object tmp = first;\n        first = second;\n        second = tmp;\n"
            + "        return (Integer) first + (Integer) second;\n    }\n}\n");
        Path test = folder.resolve("src/test/java/com/example/CalculatorTest.java");
        assertTrue(Files.exists(test) && Files.readString(test).contains("class CalculatorTest"), output);
    }

    /** Called by the host ({@code call}): the dialog's last settings had test data enhancement on. */
    public static void enhanceData(Project project) {
        ConfigCache cache = new ConfigCache();
        cache.setTestFramework(TestFrameworkEnum.JUNIT5.getValue());
        cache.setMockFramework(MockFrameworkEnum.MOCKITO.getValue());
        cache.setEnhanceData(true);
        ConfigUtil.setValue("non_controller_user_config_cache_key", Constant.GSON.toJson(cache));
    }

    /** With test data enhancement on, the enum constants the method compares with are given to it. */
    @Test
    void enhancedDataGivesEachComparedEnumConstant(@TempDir Path folder) throws Exception {
        Files.writeString(JavaSample.calculator(folder).resolve("Mode.java"), "package com.example;\n\n"
            + "public enum Mode {\n    ONCE, TWICE\n}\n");
        String output = fixMissingTest(folder, "package com.example;\n\npublic class Calculator {\n"
            + "    public int add(Mode mode, int b) {\n        if (mode == Mode.ONCE) {\n            return b;\n        }\n"
            + "        if (mode == Mode.TWICE) {\n            return b * 2;\n        }\n        return 0;\n    }\n}\n",
            "call " + MissingTestInspectionJobTest.class.getName() + " enhanceData\n");
        String text = Files.readString(folder.resolve("src/test/java/com/example/CalculatorTest.java"));
        assertTrue(text.contains("calculator.add(Mode.ONCE, 0)") && text.contains("calculator.add(Mode.TWICE, 0)"),
            text + output);
    }

    /** Starts the host on the sample project with this Calculator source, runs the inspection's fix, gives the output. */
    private static String fixMissingTest(Path folder, String calculator) throws Exception {
        return fixMissingTest(folder, calculator, "");
    }

    /** The same, with these script lines run first. */
    private static String fixMissingTest(Path folder, String calculator, String before) throws Exception {
        Files.writeString(JavaSample.calculator(folder).resolve("Calculator.java"), calculator);
        Path script = Files.writeString(folder.resolve("script.txt"), before
            + "open src/main/java/com/example/Calculator.java\ninspect fix\nwait 8000\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true).redirectOutput(folder.resolve("output.txt").toFile())
            .start();
        boolean ended = process.waitFor(150, TimeUnit.SECONDS);
        process.destroyForcibly();
        String output = Files.readString(folder.resolve("output.txt"));
        assertTrue(ended && process.exitValue() == 0, output);
        return output;
    }
}

/*
 * Drives the plug-in inside a scripted host against sample Java projects that are written to a
 * temporary folder, and checks model-based unit-test generation from the outside. Each test writes
 * its sources and passes HostScript.run a list of commands: settings, sign-in, tool window, chat
 * page, file opens, caret moves, actions and waits. It gets back the host's output lines. The
 * assertions then read the logged cloud requests, the chat events posted to the page,
 * notifications and the test files the plug-in wrote. The joined output is each assertion's
 * message, so a failure shows the whole session.
 */
package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import host.HostScript;
import host.JavaSample;

/**
 * From the host start, signed in, with the model enhancement ticked on the UT settings page: generate-UT on a method
 * returning String and on one returning int sends the method's whole context (its code, the return type's members read
 * from the compiled class, frameworks, scene, test class context) and shows the model's test post-processed (package,
 * imports, test name); on the class name the class batch sends its tasks and writes the post-processed test; on an
 * interface the plug-in says it has no method to test; on a folder each of its three classes, all ticked in the class
 * selection, gets its model-written test; each of the model's answer events reaching the plug-in in two network reads.
 */
class ModelUTJobTest {
    /**
     * The host-script command that both scripts give first, so the model option is on before any
     * generation starts.
     */
    private static final String LLM = "settings com.huawei.snap.chat.settings.SnapUTBotConfigProvider Use llm enhance";

    /** The chat page loaded, its disclaimer agreed and the test agent selected. */
    private static final String PAGE = "post SnapChat {\"type\":\"agreeDisclaimer\"}\npost SnapChat {\"type\":"
        + "\"webLoadComplete\"}\npost SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":"
        + "\\\"Pangu_Doer_in_CodeArts\\\"}\"}";

    @Test
    void methodsAndClassGetModelTestsAndAnInterfaceIsRefused(@TempDir Path folder) throws Exception {
        // The helper writes the Calculator sample and returns its source package folder. The extra
        // classes below are written into that folder, so they all share package com.example.
        Path source = JavaSample.calculator(folder);
        // greet returns String, so its request must carry String's members as read from the
        // compiled class; the constructor assertion below checks this.
        String greeter = "package com.example;\n\npublic class Greeter {\n    public String greet(String name) {\n"
            + "        return name == null ? \"hi nobody\" : \"hi \" + name;\n    }\n}\n";
        Files.writeString(source.resolve("Greeter.java"), greeter);
        // An interface with only an abstract method: the case where generation is refused with a
        // notification and no dialog.
        String shape = "package com.example;\n\npublic interface Shape {\n    double area();\n}\n";
        Files.writeString(source.resolve("Shape.java"), shape);
        String calculator = Files.readString(source.resolve("Calculator.java"));
        Path shop = Files.createDirectories(source.resolve("shop"));
        // Three classes of the same shape in a sub-package, each with one int method. The folder
        // action therefore has exactly three classes to tick and test.
        for (String name : List.of("Basket", "Till", "Shelf")) {
            Files.writeString(shop.resolve(name + ".java"), "package com.example.shop;\n\npublic class " + name
                + " {\n    public int count(int items) {\n        return items + 1;\n    }\n}\n");
        }
        // each answer event reaches the plug-in in two network reads, as a network may deliver it
        List<String> output = HostScript.run(folder, List.of("-Dcloud.events.cut=true"), LLM, HostScript.LOGIN,
            "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 2000", PAGE,
            "open src/main/java/com/example/Greeter.java", "caret " + (greeter.indexOf("greet(") + 1),
            "action code.chat.generateut", "wait 5500", "open src/main/java/com/example/Calculator.java",
            "caret " + (calculator.indexOf("add(") + 1),
            "action code.chat.generateut", "wait 3000", "caret " + (calculator.indexOf("Calculator") + 1),
            "action code.chat.generateut", "wait 4000", "open src/main/java/com/example/Shape.java",
            "caret " + (shape.indexOf("Shape") + 1), "action code.chat.generateut", "wait 500", "answer ok",
            "projectview src/main/java/com/example/shop code.chat.generateut", "wait 8000");
        String all = String.join("\n", output);
        // Only cloud requests logged before the answer ok command count: those for greet, add and
        // the Calculator class. The folder's requests come later and are left out. Each logged
        // line carries the request body as JSON, starting at its first brace.
        List<JSONObject> asked = output.subList(0, output.indexOf("[command] answer ok")).stream()
            .filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{')))).collect(Collectors.toList());
        // One request per method plus one for the class; the Shape action must send nothing.
        assertEquals(3, asked.size(), all);
        // The first two requests are the single-method ones in script order: index 0 is greet and
        // index 1 is add. Each must carry the method's source text, JUnit5, Mockito, a scene and
        // the test class context.
        for (int i = 0; i < 2; i++) {
            JSONObject task = asked.get(i).getJSONObject("task_parameters");
            assertEquals(List.of("greet", "add").get(i), task.getString("source_method_name"), all);
            assertTrue(task.getString("code").startsWith(List.of("public String greet(", "public int add(").get(i))
                && "JUnit5".equals(task.getString("test_framework"))
                && "Mockito".equals(task.getString("mock_framework"))
                && task.getString("ut_scene") != null && task.getString("test_class_context").contains("class "), all);
        }
        // String's constructors are read from the compiled JDK class, so the parameter is named
        // original, as in the JDK's String(String original).
        assertTrue(asked.get(0).getJSONObject("task_parameters").getJSONArray(
            "source_method_return_type_class_constructors").contains("public String(java.lang.String original);"), all);
        // Only chat responses holding a code fence are kept. Exactly two means only the two method
        // requests answer in the chat; the class and folder results go to files.
        List<String> answers = output.stream().filter(line -> line.contains("\"type\":\"addResponse\"")
            && line.contains("```")).collect(Collectors.toList());
        assertEquals(2, answers.size(), all);
        // The escaped quotes show that the answer sits JSON-encoded in the posted event. The
        // package line, the test_greet name and the call with an empty string must appear in it.
        assertTrue(answers.get(0).contains("package com.example;") && answers.get(0).contains("void test_greet()")
            && answers.get(0).contains("String result = greeter.greet(\\\"\\\");"), answers.get(0));
        assertTrue(answers.get(1).contains("void test_add()")
            && answers.get(1).contains("int result = calculator.add(0, 0);"), answers.get(1));
        // The third request is the class batch, and its first task targets add, Calculator's
        // method.
        assertEquals("add", asked.get(2).getJSONArray("batch_task_parameters").getJSONObject(0)
            .getString("source_method_name"), all);
        // The class batch writes its post-processed result under the matching test path instead of
        // to the chat.
        String test = Files.readString(folder.resolve("src/test/java/com/example/CalculatorTest.java"));
        assertTrue(test.startsWith("package com.example;") && test.contains("void test_add()")
            && test.contains("int result = calculator.add(0, 0);"), test);
        // Only output from the opening of Shape onward is searched, so messages from the earlier
        // actions cannot satisfy these checks.
        String onShape = all.substring(all.indexOf("[command] open src/main/java/com/example/Shape.java"));
        assertTrue(onShape.contains("[notification] INFORMATION CodeArts Snap: Availability no valid method"), onShape);
        assertFalse(onShape.contains("[dialog] CreateTestDialog"), onShape);
        // Each shop class must get its own test file containing the renamed test_count method.
        for (String name : List.of("Basket", "Till", "Shelf")) {
            Path shopTest = folder.resolve("src/test/java/com/example/shop/" + name + "Test.java");
            assertTrue(Files.exists(shopTest) && Files.readString(shopTest).contains("void test_count()"), onShape);
        }
    }

    /**
     * On a project whose tests use JUnit 5 only, the class's model test keeps only the imports it uses (no Mockito or
     * Spring of the template), each on a line of its own, passes the compile check of fix-assertion and is run; so does
     * the test of a second class of its package, written afterwards in the same session.
     */
    @Test
    void classTestKeepsUsedImportsOnLinesOfTheirOwnAndCompiles(@TempDir Path folder) throws Exception {
        Path source = JavaSample.calculator(folder);
        String calculator = Files.readString(source.resolve("Calculator.java"));
        // Counter is Calculator with every occurrence of the name replaced, giving a second class
        // in the same package.
        Files.writeString(source.resolve("Counter.java"), calculator.replace("Calculator", "Counter"));
        JavaSample.junit5(folder);
        // The Counter caret reuses Calculator's offset. The first occurrence of the name starts at
        // the same index in both files, because replacing the ten-letter name with the
        // seven-letter one only shifts text after it. Each class is generated, its test opened and
        // fix-assertion run, with a long wait for compiling and running.
        List<String> output = HostScript.run(folder, LLM, HostScript.LOGIN, "wait 2500",
            "toolwindow huawei.codespiritToolWindow", "wait 2000", PAGE,
            "open src/main/java/com/example/Calculator.java", "caret " + (calculator.indexOf("Calculator") + 1),
            "action code.chat.generateut", "wait 4000", "open src/test/java/com/example/CalculatorTest.java",
            "action com.huawei.snap.chat.action.UTFixAssertAction", "wait 20000",
            "open src/main/java/com/example/Counter.java", "caret " + (calculator.indexOf("Calculator") + 1),
            "action code.chat.generateut", "wait 4000", "open src/test/java/com/example/CounterTest.java",
            "action com.huawei.snap.chat.action.UTFixAssertAction", "wait 20000");
        String all = String.join("\n", output);
        String test = Files.readString(folder.resolve("src/test/java/com/example/CalculatorTest.java"));
        // Expected layout: the package line, a blank line, the imports, then a blank line before
        // the class declaration.
        assertTrue(test.startsWith("package com.example;\n\nimport ") && test.contains(";\n\nclass CalculatorTest {")
            && !test.contains("org.mockito") && !test.contains("springframework"), test);
        // Every line that mentions import must be a single import statement ending at its
        // semicolon, so two imports joined on one line fail.
        assertTrue(test.lines().filter(line -> line.contains("import ")).allMatch(line -> line.startsWith("import ")
            && line.indexOf(';') == line.length() - 1), test);
        // the second class's test, written into the test folder the first fix-assertion read, is fixed alike
        assertEquals(2, all.split("return_errorList: 0").length - 1, all);
        // Each count is the number of pieces from splitting the whole output, minus one. Two
        // error-free compile checks and two test executions are expected, one of each per class.
        assertEquals(2, all.split("ExecuteUtil.executeCommand").length - 1, all);
    }
}

/*
 * Checks generate-UT run on a package folder from the project view. The test adds an untested
 * Greeter next to a Calculator that already has a test, then writes the host script itself: the
 * UTBot settings options ticked before sign-in, the chat page set up, two dialog replies queued,
 * and the action run on the folder. The checks cover the class selection dialog, the absence of an
 * overwrite prompt, the untouched existing test, the new Greeter test, and the test libraries
 * added to the pom.
 */
package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.JavaSample;

/**
 * From the host start, signed in, with directory generation and the test-framework check ticked on the UTBot settings
 * page: generate-UT on a package folder in the project view opens the class selection with the classes that have no test
 * ticked, writes a template test for each of them (a class that has a test is not ticked: its test stays as it is), and
 * the add-dependency confirmation adds the missing test libraries to the pom.
 */
class DirectoryUTJobTest {
    @Test
    void generateUTOnFolderWritesEachUntestedClassTestAndAddsDependencies(@TempDir Path folder) throws Exception {
        // The sample project's main source folder, used for Greeter below.
        Path source = JavaSample.calculator(folder);
        Path tests = Files.createDirectories(folder.resolve("src/test/java/com/example"));
        // Existing test, which must come out byte for byte the same.
        String calculatorTest = "package com.example;\n\n"
            + "import org.junit.jupiter.api.Test;\n\nclass CalculatorTest {\n    @Test\n    void keepsMe() {\n    }\n}\n";
        Files.writeString(tests.resolve("CalculatorTest.java"), calculatorTest);
        // Greeter has no test, so it is the class that gets a template test.
        Files.writeString(source.resolve("Greeter.java"), "package com.example;\n\npublic class Greeter {\n"
            + "    public String greet(String name) {\n        return \"hi \" + name;\n    }\n}\n");
        String login = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
            + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";
        // The settings line comes before sign-in so the options are ticked for the whole run. The
        // answer lines queue replies for the dialogs the flow opens.
        Path script = Files.writeString(folder.resolve("script.txt"),
            "settings com.huawei.utcore.common.ui.setting.UTBotConfigProvider Enable directory generate, "
            + "Check test framework\n" + login + "\nwait 2500\n"
            + "toolwindow huawei.codespiritToolWindow\nwait 2000\npost SnapChat {\"type\":\"agreeDisclaimer\"}\n"
            + "post SnapChat {\"type\":\"webLoadComplete\"}\npost SnapChat {\"type\":\"sendSelectedGpt\",\"value\":"
            + "\"{\\\"agent_id\\\":\\\"CodeMate\\\"}\"}\nanswer ok\nanswer OK\n"
            + "projectview src/main/java/com/example code.chat.generateut\nwait 5000\nquit\n");
        // Launches the host with this JVM's java binary and class path, with stderr merged into
        // stdout.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // Reading to the end of output first means waitFor only covers the time after the host
        // closes its output. Its result is not checked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(120, TimeUnit.SECONDS);
        // The class selection dialog must have appeared, and no overwrite confirmation may appear,
        // because the tested class is not ticked.
        assertTrue(output.contains("[dialog] ClassSelectDialog \""), output);
        assertFalse(output.contains("OverwriteConfirmDialog"), output);
        assertEquals(calculatorTest, Files.readString(tests.resolve("CalculatorTest.java")), output);
        // The template test calls the method on an instance named greeter.
        assertTrue(Files.readString(tests.resolve("GreeterTest.java")).contains("greeter.greet("), output);
        assertTrue(output.contains("[dialog] AddDependencyConfirmDialog \"Add dependency\" -> OK"), output);
        // written, or brought in by one written before it (which ones depends on the order and the local repository)
        List<String> libraries = JavaSample.libraries(folder);
        // containsAll ignores order and extra entries.
        assertTrue(libraries.containsAll(List.of("org.junit.jupiter:junit-jupiter-api", "org.junit.jupiter:junit-jupiter",
            "org.junit.jupiter:junit-jupiter-engine", "org.junit.jupiter:junit-jupiter-params", "org.mockito:mockito-core",
            "org.mockito:mockito-inline", "org.mockito:mockito-junit-jupiter", "net.bytebuddy:byte-buddy",
            "net.bytebuddy:byte-buddy-agent", "org.springframework:spring-test")), libraries.toString());
    }
}

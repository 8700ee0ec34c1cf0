package com.huawei.utcore.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import host.HostScript;
import host.JavaSample;

/**
 * Post-processing of a model-written test on the project's Java PSI, from the host start: a test class without package
 * and imports gets the source's package and the imports its mocks, annotations and assertions need, its test method
 * is renamed in the configured snake case and declares the checked exception the tested method throws.
 */
public class PostProcessJobTest {
    /** Called by the host ({@code call}): post-processes the model's text for Greeter.greet. */
    public static String postProcess(Project project) {
        String llm = "class GreeterTest {\n    @Mock\n    NameService service;\n    @InjectMocks\n    Greeter greeter;\n\n"
            + "    @Test\n    void testGreet() {\n        when(service.name(\"1\")).thenReturn(\"bob\");\n"
            + "        assertEquals(\"hi bob\", greeter.greet(\"1\"));\n    }\n}\n";
        return postProcessGreet(project, llm);
    }

    /** Called by the host ({@code call}): post-processes two model tests of the same name for Greeter.greet. */
    public static String postProcessTwoTests(Project project) {
        String llm = "class GreeterTest {\n    Greeter greeter = new Greeter();\n\n"
            + "    @Test\n    void testGreet() throws java.net.URISyntaxException {\n"
            + "        assertEquals(\"hi \" + new java.net.URI(\"bob\"), greeter.greet(\"bob\"));\n    }\n\n"
            + "    @Test\n    void testGreet() {\n        assertEquals(\"hi 1\", greeter.greet(\"1\"));\n    }\n}\n";
        return postProcessGreet(project, llm);
    }

    /** Called by the host ({@code call}): post-processes a model test that builds a Box for Greeter.greet. */
    public static String postProcessConstructorCall(Project project) {
        String llm = "class GreeterTest {\n    Greeter greeter = new Greeter();\n\n    @Test\n    void testGreet() {\n"
            + "        Box<String> box = new Box<>(\"tag\", null, 2, 3);\n"
            + "        assertEquals(\"hi tag\", greeter.greet(box));\n    }\n}\n";
        return postProcessGreet(project, llm);
    }

    /** A constructor call with a null, a boxed and a widened argument and one of a type variable is kept as written. */
    @Test
    void fittingConstructorArgumentsAreKept(@TempDir Path folder) throws Exception {
        Path source = Files.createDirectories(folder.resolve("src/main/java/com/example"));
        JavaSample.junit5(folder);
        Files.writeString(folder.resolve("pom.xml"), Files.readString(folder.resolve("pom.xml")).replace("</dependencies>",
            "<dependency><groupId>org.mockito</groupId><artifactId>mockito-core</artifactId><version>4.11.0</version>"
            + "<scope>test</scope></dependency></dependencies>"));
        Files.writeString(source.resolve("Box.java"), "package com.example;\n\npublic class Box<T> {\n"
            + "    public T tag;\n\n    public Box(T tag, String name, Integer count, long size) {\n"
            + "        this.tag = tag;\n    }\n}\n");
        Files.writeString(source.resolve("Greeter.java"), "package com.example;\n\npublic class Greeter {\n"
            + "    public String greet(Box<String> box) {\n        return \"hi \" + box.tag;\n    }\n}\n");
        String test = call(folder, "postProcessConstructorCall");
        assertTrue(test.contains("new Box<>(\"tag\", null, 2, 3"), test);
    }

    /** Two model tests of one name get two names, and a declared exception no call throws stays declared. */
    @Test
    void sameNamedTestsGetUniqueNamesAndKeepDeclaredThrows(@TempDir Path folder) throws Exception {
        Path source = Files.createDirectories(folder.resolve("src/main/java/com/example"));
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
            + "<groupId>com.example</groupId><artifactId>calc</artifactId><version>1.0</version></project>");
        Files.writeString(source.resolve("Greeter.java"), "package com.example;\n\npublic class Greeter {\n"
            + "    public String greet(String id) {\n        return \"hi \" + id;\n    }\n}\n");
        String test = call(folder, "postProcessTwoTests");
        assertTrue(test.contains("void test_greet()") && test.contains("throws java.net.URISyntaxException"), test);
        assertEquals(2, test.split("void test_greet").length - 1, test);
        assertFalse(test.contains("void test_greet() {"), test);
    }

    @Test
    void modelTestGetsPackageImportsNameAndThrows(@TempDir Path folder) throws Exception {
        Path source = Files.createDirectories(folder.resolve("src/main/java/com/example"));
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
            + "<groupId>com.example</groupId><artifactId>calc</artifactId><version>1.0</version></project>");
        Files.writeString(source.resolve("NameService.java"), "package com.example;\n\npublic interface NameService {\n"
            + "    String name(String id) throws java.io.IOException;\n}\n");
        Files.writeString(source.resolve("Greeter.java"), "package com.example;\n\npublic class Greeter {\n"
            + "    private NameService service;\n\n    public String greet(String id) throws java.io.IOException {\n"
            + "        return \"hi \" + service.name(id);\n    }\n}\n");
        String test = call(folder, "postProcess");
        assertTrue(test.contains("[call] postProcess -> \"package com.example;"), test);
        assertTrue(test.contains("import org.mockito.Mock;") && test.contains("import org.mockito.InjectMocks;")
            && test.contains("import org.junit.jupiter.api.Test;") && test.contains("import static org.mockito.Mockito.when;")
            && test.contains("import static org.junit.jupiter.api.Assertions.*;"), test);
        assertTrue(test.contains("void test_greet()") && test.contains("throws java.io.IOException {"), test);
    }

    /** Post-processes the model's text for Greeter.greet of the project. */
    private static String postProcessGreet(Project project, String llm) {
        PsiJavaFile source = (PsiJavaFile) PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance()
            .findFileByPath(project.getBasePath() + "/src/main/java/com/example/Greeter.java"));
        return PostProcessUtil.postProcess(llm, source.getClasses()[0].findMethodsByName("greet", false)[0],
            TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO);
    }

    /**
     * Starts the host on the folder and calls the method of this class through it; the line of its result, unescaped
     * (the whole output where there is none).
     */
    private static String call(Path folder, String method) throws Exception {
        String output = String.join("\n",
            HostScript.run(folder, "call " + PostProcessJobTest.class.getName() + " " + method));
        return output.lines().filter(line -> line.startsWith("[call] " + method + " -> ")).findFirst().orElse(output)
            .replace("\\n", "\n").replace("\\\"", "\"");
    }
}

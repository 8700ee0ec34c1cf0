package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The C/C++ data-collection jobs from the host start (as DevEco Studio, which has the ArkTS pre-process too): with the
 * caret in a method of a .cpp file, the pre-process collects the method's context (class, constructors, callees to
 * mock) and writes it next to the source as a JSON line; on a file in the project view, the C/C++ and ArkTS
 * pre-processes write a line for each function of the file and nothing for a text file; the corpus action pairs the
 * method at the caret with the test in the tests folder that calls it (all_utpair.jsonl), and does nothing with the
 * caret outside any function.
 */
class CppUtPreProcessJobTest {
    @Test
    void methodAtCaretGetsGmockForVirtualCalleesAndCppStubForStaticOnes(@TempDir Path folder) throws Exception {
        Path src = Files.createDirectories(folder.resolve("src"));
        Files.writeString(src.resolve("calc.h"), String.join("\n",
            "#include <string>", "namespace demo {", "class Logger {", "public:",
            "    virtual void Log(const std::string &msg) = 0;", "};", "class Calculator {", "public:",
            "    explicit Calculator(Logger *logger);", "    int Divide(int a, int b);", "    static int Twice(int v);",
            "private:", "    Logger *logger_;", "};", "}", ""));
        String source = String.join("\n", "#include \"calc.h\"", "namespace demo {",
            "int Calculator::Divide(int a, int b)", "{", "    if (b == 0) {", "        logger_->Log(\"bad divisor\");",
            "        return 0;", "    }", "    return Twice(a) / b;", "}", "int Calculator::Twice(int v)", "{",
            "    return v * 2;", "}", "}", "");
        Files.writeString(src.resolve("calc.cpp"), source);
        Files.writeString(Files.createDirectories(folder.resolve("tests")).resolve("calcTest.cpp"), String.join("\n",
            "#include <gtest/gtest.h>", "#include \"calc.h\"", "using namespace demo;", "TEST(CalculatorTest, ByZero)",
            "{", "    Calculator calc(nullptr);", "    EXPECT_EQ(0, calc.Divide(1, 0));", "}",
            "TEST(CalculatorTest, TwiceOfTwo)", "{", "    EXPECT_EQ(4, Calculator::Twice(2));", "}", ""));
        Files.writeString(Files.createDirectories(folder.resolve("ets")).resolve("Calc.ets"), String.join("\n",
            "export class Calc {", "  divide(a: number, b: number): number {", "    if (b === 0) {", "      return 0;",
            "    }", "    return a / b;", "  }", "", "  twice(v: number): number {", "    return v * 2;", "  }", "}",
            ""));
        Files.writeString(folder.resolve("notes.txt"), "notes\n");
        String log = runAsDevEco(folder, "open src/calc.cpp",
            "caret " + source.indexOf("if (b"), "action UTCore.Cxx.PreProcess", "caret 3",
            "action UTCore.Cxx.CorpusProcess", "caret " + source.indexOf("if (b"), "action UTCore.Cxx.CorpusProcess",
            "caret " + source.indexOf("v * 2"), "action UTCore.Cxx.CorpusProcess",
            "projectview src/calc.cpp UTCore.Cxx.PreProcess", "projectview notes.txt UTCore.Cxx.PreProcess",
            "projectview ets/Calc.ets UTCore.ArkTS.PreProcess", "projectview notes.txt UTCore.ArkTS.PreProcess");

        Path output = src.resolve("calc_codecontext.jsonl");
        assertTrue(Files.exists(output), log);
        JSONObject context = JSON.parseObject(Files.readString(output, StandardCharsets.UTF_8));
        assertEquals("Divide", context.getString("source_method_name"));
        assertEquals("Calculator", context.getString("cls"));
        assertEquals("demo", context.getString("source_cls_namespace_name"));
        JSONObject mocks = context.getJSONObject("callee_mock_type");
        assertEquals("[\"virtual void Log(const std::string &msg) = 0;\"]", mocks.getJSONArray("gmock").toJSONString());
        assertEquals("[\"static int Twice(int v)\"]", mocks.getJSONArray("cpp-stub").toJSONString());
        assertTrue(context.getJSONArray("interface_definitions").getString(0).startsWith("class Logger {"));

        // the corpus: nothing for the caret in the include line, then one pair for each method, the last kept
        List<String> corpus = log.substring(log.indexOf("[command] caret 3")).lines()
            .filter(line -> line.contains("Analytical Method Name is") || line.contains("finish write"))
            .map(line -> line.contains("finish write") ? "written" : line.substring(line.lastIndexOf(' ') + 1))
            .toList();
        assertEquals(List.of("Divide", "written", "Twice", "written"), corpus, log);
        JSONObject pair = JSON.parseObject(Files.readString(folder.resolve("all_utpair.jsonl")).lines().findFirst()
            .orElseThrow());
        assertEquals("Twice", pair.getString("source_method_name"));
        assertEquals("[\"TEST(CalculatorTest, TwiceOfTwo){\\n    EXPECT_EQ(4, Calculator::Twice(2));\\n}\"]",
            pair.getJSONArray("test:test_method_code").toJSONString());
        assertTrue(pair.getString("context:test_file_path").endsWith("tests/calcTest.cpp"), pair.toJSONString());

        // one file in the project view: a line a function; a text file gives nothing
        List<String> cpp = Files.readAllLines(src.resolve("calc_all_code_context.jsonl"));
        assertEquals(List.of("Divide", "Twice"), cpp.stream().map(line -> JSON.parseObject(line)
            .getString("source_method_name")).toList());
        List<String> arkts = Files.readAllLines(folder.resolve("functionField.jsonl"));
        assertEquals(2, arkts.size(), String.join("\n", arkts));
        assertTrue(arkts.get(0).contains("\"source_method_name\":\"divide\"")
            && arkts.get(1).contains("\"source_method_name\":\"twice\""), String.join("\n", arkts));
        try (var files = Files.walk(folder)) {
            assertEquals(List.of("all_utpair.jsonl", "functionField.jsonl", "src/calc_all_code_context.jsonl",
                "src/calc_codecontext.jsonl"), files.filter(file -> file.toString().endsWith(".jsonl"))
                .map(file -> folder.relativize(file).toString()).sorted().toList());
        }
    }

    @Test
    void classContextKeepsItsOwnDestructorInsideTheClass(@TempDir Path folder) throws Exception {
        Path src = Files.createDirectories(folder.resolve("src"));
        Files.writeString(src.resolve("calc.h"), String.join("\n", "namespace demo {", "class Calculator {", "public:",
            "    ~Calculator();", "    int Divide(int a, int b);", "};", "}", ""));
        String source = String.join("\n", "#include \"calc.h\"", "namespace demo {", "struct Guard {", "    ~Guard();",
            "};", "Calculator::~Calculator()", "{", "}", "int Calculator::Divide(int a, int b)", "{",
            "    return a / b;", "}", "}", "");
        Files.writeString(src.resolve("calc.cpp"), source);
        runAsDevEco(folder, "open src/calc.cpp", "caret " + source.indexOf("a / b"), "action UTCore.Cxx.PreProcess");

        // the class's own destructor definition inside its closing brace, another class's destructor left out
        String cls = JSON.parseObject(Files.readString(src.resolve("calc_codecontext.jsonl"), StandardCharsets.UTF_8))
            .getString("source_method_class");
        assertTrue(cls.contains("Calculator::~Calculator()\n{\n}\n}") && !cls.contains("Guard"), cls);
    }

    /** Starts the host as DevEco Studio on the folder, runs the commands and quits; its output. */
    private static String runAsDevEco(Path folder, String... commands) throws Exception {
        Path home = Files.createDirectories(folder.resolve("home"));
        Files.writeString(home.resolve("build.txt"), "DS-251.23774");
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Didea.home.path=" + home, "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(),
            script.toString())
            .redirectErrorStream(true)
            .start();
        String log = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(host.waitFor(120, TimeUnit.SECONDS), log);
        return log;
    }
}

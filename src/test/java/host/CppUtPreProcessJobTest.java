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
import java.util.concurrent.TimeUnit;

/**
 * The C/C++ pre-process job from the host start: with the caret in a method of a .cpp file, the action collects the
 * method's context (class, constructors, callees to mock) and writes it next to the source as a JSON line.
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
        Path script = Files.writeString(folder.resolve("script.txt"), "open src/calc.cpp\ncaret "
            + source.indexOf("if (b") + "\naction UTCore.Cxx.PreProcess\nwait 30000\nquit\n");
        Path output = src.resolve("calc_codecontext.jsonl");
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .redirectOutput(folder.resolve("host.log").toFile())
            .start();
        try {
            for (int i = 0; i < 120 && !Files.exists(output); i++) {
                Thread.sleep(500);
            }
            host.waitFor(5, TimeUnit.SECONDS);
        } finally {
            host.destroyForcibly();
        }
        assertTrue(Files.exists(output), Files.readString(folder.resolve("host.log")));

        JSONObject context = JSON.parseObject(Files.readString(output, StandardCharsets.UTF_8));
        assertEquals("Divide", context.getString("source_method_name"));
        assertEquals("Calculator", context.getString("cls"));
        assertEquals("demo", context.getString("source_cls_namespace_name"));
        JSONObject mocks = context.getJSONObject("callee_mock_type");
        assertEquals("[\"virtual void Log(const std::string &msg) = 0;\"]", mocks.getJSONArray("gmock").toJSONString());
        assertEquals("[\"static int Twice(int v)\"]", mocks.getJSONArray("cpp-stub").toJSONString());
        assertTrue(context.getJSONArray("interface_definitions").getString(0).startsWith("class Logger {"));
    }
}

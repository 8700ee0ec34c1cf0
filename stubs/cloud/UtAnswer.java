/*
 * Part of the cloud stand-in (see CloudStandIn, ChatStandIn): the model's answers to the unit-test tasks of C/C++,
 * ArkTS, Java, Go and Python ("ut-generate", "ut-generate-harmony"). No model can be had here, so the test is computed
 * from the task parameters the plug-in sends: the method's name, class and signature give a gtest case (C/C++) or a
 * hypium suite (ArkTS, importing what the task's test_class_context imports besides hypium) that builds the class and
 * calls the method with zero values of its parameter types. A batch request (batch_task_parameters) is answered task
 * by task in one stream, each task's events carrying its index: the answer header with the prompt (for a branch task it
 * names the branch condition the test has to make true), the test, and "[DONE]".
 * A plain (not Harmony) C/C++ task whose method calls virtual methods of a class (the "gmock" callees of the task's
 * callees_map) gets a gmock test: a Mock class deriving from that class with the MOCK_METHOD lines of the called
 * methods, passed for the method's parameters of that class.
 * A Java task ("ut-generate" with language java) gets a JUnit test class (JUnit 4 or 5 as its test_framework says):
 * the class built with its first constructor, the method called with zero values of its parameter definitions and its
 * result (of the return type in the method's code) checked against a second call; package and imports are the
 * plug-in's post-processing's part.
 * A plain C/C++ task whose method calls non-virtual member functions (the "cpp-stub" callees) gets them stubbed with
 * cpp-stub in the test's body: stub.set(ADDR(Class, method), lambda) with a lambda taking the object pointer and the
 * callee's parameters (from its signature) and returning a zero value of its return type; a comment precedes the test.
 * A Go task (the function's text is the request's message) gets a Go test function calling it, on a zero value of its
 * receiver's type for a method, with zero values of its parameter types, logging what it returns; a Python task (code,
 * method name, class and file of the task parameters) gets a unittest case importing the function or class from the
 * file's module and calling it with zero values of the parameters that have no default.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UtAnswer {
    private static final Pattern SIGNATURE = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    /** An ArkTS import line ("import { Wallet } from '../../main/ets/Wallet';") and its module. */
    private static final Pattern ARKTS_IMPORT = Pattern.compile("(?m)^import\\s.*\\sfrom\\s+'([^']*)';?[ \\t]*$");

    /** A Go function's first line: receiver, name, parameters and results. */
    private static final Pattern GO_FUNCTION = Pattern.compile(
        "func\\s*(\\(([^)]*)\\))?\\s*(\\w+)\\s*\\(([^)]*)\\)([^{]*)\\{");

    private UtAnswer() {
    }

    /** Whether the request is a unit-test task of C/C++, ArkTS, Go or Python. */
    static boolean applies(JSONObject body) {
        String task = String.valueOf(body.getString("task"));
        String language = language(body);
        return task.startsWith("ut-generate") && (isCpp(language) || isArkTs(language) || "go".equals(language)
            || "python".equals(language) || "java".equals(language));
    }

    /** Whether the request is a batch of unit-test tasks (one per branch path). */
    static boolean isBatch(JSONObject body) {
        JSONArray tasks = body.getJSONArray("batch_task_parameters");
        return tasks != null && !tasks.isEmpty();
    }

    /** The answer to a single task: the test in a fenced code block. */
    static String answer(JSONObject body) {
        JSONObject parameters = body.getJSONObject("task_parameters");
        return test(body, parameters == null ? new JSONObject() : parameters, 1, null);
    }

    /** The events of a batch answer, task by task. */
    static void batch(JSONObject body, Consumer<JSONObject> event) {
        JSONArray tasks = body.getJSONArray("batch_task_parameters");
        for (int i = 0; i < tasks.size(); i++) {
            JSONObject parameters = tasks.getJSONObject(i);
            String branch = parameters.getString("source_method_branch_instruct");
            JSONObject header = new JSONObject(true);
            header.put("type", "answer");
            header.put("id", "answer-" + body.getString("chat_id") + "-" + i);
            header.put("index", i);
            header.put("prompt", prompt(language(body), parameters, branch));
            event.accept(header);
            JSONObject text = new JSONObject(true);
            text.put("index", i);
            text.put("text", test(body, parameters, i + 1, branch));
            event.accept(text);
            JSONObject done = new JSONObject(true);
            done.put("index", i);
            done.put("text", "[DONE]");
            done.put("error_code", "0000");
            event.accept(done);
        }
    }

    private static String language(JSONObject body) {
        JSONObject parameters = body.getJSONObject("task_parameters");
        if ((parameters == null || parameters.isEmpty()) && isBatch(body)) { // a Java batch names it in its tasks
            parameters = body.getJSONArray("batch_task_parameters").getJSONObject(0);
        }
        String language = parameters == null ? null : parameters.getString("language");
        return String.valueOf(language == null ? body.getString("language") : language);
    }

    private static boolean isCpp(String language) {
        return "cpp".equals(language) || "c".equals(language);
    }

    private static boolean isArkTs(String language) {
        return "arkts".equals(language) || "typescript".equals(language) || "javascript".equals(language);
    }

    /** The prompt as the service words it: the branch condition with its line breaks escaped. */
    private static String prompt(String language, JSONObject parameters, String branch) {
        String prompt = "Write unit tests for " + parameters.getString("source_method_name") + ".";
        if (branch == null) {
            return prompt;
        }
        String condition = branch.replace("\n", "\\n");
        if (isArkTs(language)) {
            return prompt + "\\n你编写的单元测试用例需要让如下的条件表达式为True：\\n```arkts\\n" + condition
                + "\\n```\\n在编写测试方法和测试套时，保持已有的命名。";
        }
        return prompt + "\\n#### 目标执行路径\\n```" + condition + "```";
    }

    /** The gmock test of a plain C/C++ task whose method calls virtual methods, else its gtest case. */
    private static String test(JSONObject body, JSONObject parameters, int number, String branch) {
        if ("go".equals(language(body))) {
            JSONArray messages = body.getJSONArray("messages");
            return goTest(messages == null || messages.isEmpty() ? "" : messages.getJSONObject(0).getString("content"));
        }
        if ("python".equals(language(body))) {
            return pythonTest(parameters);
        }
        if ("java".equals(language(body))) {
            return java(parameters, number, branch);
        }
        JSONObject callees = parameters.getJSONObject("callees_map");
        JSONArray gmock = callees == null ? null : callees.getJSONArray("gmock");
        if (!"ut-generate".equals(body.getString("task")) || gmock == null || gmock.isEmpty()) {
            return stubbed(body, callees, test(language(body), parameters, number, branch, Set.of()));
        }
        Map<String, List<String>> mocks = new LinkedHashMap<>();
        for (int i = 0; i < gmock.size(); i++) {
            JSONObject callee = gmock.getJSONObject(i);
            mocks.computeIfAbsent(callee.getString("cls"), cls -> new ArrayList<>())
                .add(callee.getString("mock_statement"));
        }
        StringBuilder classes = new StringBuilder();
        mocks.forEach((cls, statements) -> classes.append("class Mock").append(cls).append(" : public ").append(cls)
            .append(" {\npublic:\n    ").append(String.join("\n    ", statements)).append("\n};\n\n"));
        return stubbed(body, callees, test(language(body), parameters, number, branch, mocks.keySet()).replace(
            "#include <gtest/gtest.h>\n\n", "#include <gtest/gtest.h>\n#include <gmock/gmock.h>\n\n" + classes));
    }

    /** The test of a plain C/C++ task with its "cpp-stub" callees stubbed in its body, a comment before it. */
    private static String stubbed(JSONObject body, JSONObject callees, String test) {
        JSONArray stubs = callees == null ? null : callees.getJSONArray("cpp-stub");
        if (!"ut-generate".equals(body.getString("task")) || stubs == null || stubs.isEmpty()) {
            return test;
        }
        StringBuilder sets = new StringBuilder("    Stub stub;\n");
        for (int i = 0; i < stubs.size(); i++) {
            JSONObject callee = stubs.getJSONObject(i);
            String signature = String.valueOf(callee.getString("signature"));
            Matcher matcher = SIGNATURE.matcher(signature);
            if (!matcher.find()) {
                continue;
            }
            String type = signature.substring(0, matcher.start()).replaceFirst("(\\w+::)*$", "").strip();
            String cls = callee.getString("cls");
            sets.append("    stub.set(ADDR(").append(cls).append(", ").append(callee.getString("name")).append("), [](")
                .append(cls).append(" *obj")
                .append(matcher.group(2).isBlank() ? "" : ", " + matcher.group(2).strip()).append(") {")
                .append("void".equals(type) ? "" : " return " + zero(type + " value", false) + ";").append(" });\n");
        }
        return test.replace("#include <gtest/gtest.h>\n", "#include <gtest/gtest.h>\n#include \"stub.h\"\n")
            .replace("\nTEST(", "\n// stubs the non-virtual methods the method calls\nTEST(")
            .replace("    EXPECT_NO_THROW(", sets + "    EXPECT_NO_THROW(");
    }

    /** The test; a parameter whose type is one of the mocked classes gets a mock object of that class. */
    private static String test(String language, JSONObject parameters, int number, String branch, Set<String> mocked) {
        String method = String.valueOf(parameters.getString("source_method_name"));
        String cls = parameters.getString("cls");
        List<String> arguments = new ArrayList<>();
        StringBuilder mocks = new StringBuilder();
        Matcher matcher = SIGNATURE.matcher(String.valueOf(parameters.getString("source_method_signature")));
        if (matcher.find() && !matcher.group(2).isBlank()) {
            for (String parameter : matcher.group(2).split(",")) {
                String type = parameter.strip().replaceFirst("\\w+$", "");
                String name = parameter.strip().substring(type.length());
                String mock = mocked.stream().filter(cls1 -> type.matches(".*\\b" + Pattern.quote(cls1) + "\\b.*"))
                    .findFirst().orElse(null);
                if (mock != null) {
                    mocks.append("    Mock").append(mock).append(' ').append(name).append(";\n");
                }
                arguments.add(mock == null ? zero(parameter.strip(), isArkTs(language))
                    : type.contains("*") ? "&" + name : name);
            }
        }
        String call = String.join(", ", arguments);
        String name = String.format("%s_%03d", method, number);
        String comment = branch == null ? "" : "branch: " + branch.replaceAll("\\s+", " ");
        if (isArkTs(language)) {
            String suite = (cls == null || cls.isEmpty() ? "" : cls) + capitalize(method) + "Test";
            String receiver = cls == null || cls.isEmpty() ? method : "new " + cls + "()." + method;
            return "```arkts\nimport { describe, it, expect } from '@ohos/hypium';\n" + imports(parameters)
                + "\nexport default function " + suite
                + "() {\n  describe('" + suite + "', () => {\n    it('" + name + "', 0, () => {\n"
                + (comment.isEmpty() ? "" : "      // " + comment + "\n")
                + "      expect(" + receiver + "(" + call + ") !== undefined).assertTrue();\n    });\n  });\n}\n```";
        }
        String suite = (cls == null || cls.isEmpty() ? capitalize(method) : cls) + "Test";
        String object = cls == null || cls.isEmpty() ? "" : "    " + cls + " object;\n";
        String receiver = cls == null || cls.isEmpty() ? method : "object." + method;
        return "```cpp\n#include <gtest/gtest.h>\n\nTEST(" + suite + ", " + name + ")\n{\n"
            + (comment.isEmpty() ? "" : "    // " + comment + "\n") + object + mocks
            + "    EXPECT_NO_THROW(" + receiver + "(" + call + "));\n}\n```";
    }

    /** The import lines of the task's test_class_context other than hypium's (the class under test's among them). */
    private static String imports(JSONObject parameters) {
        StringBuilder imports = new StringBuilder();
        Matcher matcher = ARKTS_IMPORT.matcher(String.valueOf(parameters.getString("test_class_context")));
        while (matcher.find()) {
            if (!"@ohos/hypium".equals(matcher.group(1))) {
                imports.append(matcher.group()).append('\n');
            }
        }
        return imports.toString();
    }

    /**
     * The JUnit test of a Java task: the class built with its first constructor (zero values of its parameter types),
     * the method called with zero values of its parameter definitions, its result (the return type read from the
     * method's code) checked to be the same on a second call. The package and imports are left to the plug-in.
     */
    private static String java(JSONObject parameters, int number, String branch) {
        String method = String.valueOf(parameters.getString("source_method_name"));
        String cls = String.valueOf(parameters.getString("cls"));
        String object = Character.toLowerCase(cls.charAt(0)) + cls.substring(1);
        StringBuilder body = new StringBuilder(branch == null ? "" : "        // branch: "
            + branch.replaceAll("\\s+", " ") + "\n");
        String receiver = cls;
        if (!parameters.getBooleanValue("is_static_method")) {
            JSONArray constructors = parameters.getJSONArray("source_class_constructors");
            Matcher constructor = SIGNATURE.matcher(constructors == null || constructors.isEmpty() ? ""
                : constructors.getString(0));
            body.append("        ").append(cls).append(' ').append(object).append(" = new ").append(cls).append('(')
                .append(constructor.find() ? javaZeros(List.of(constructor.group(2).split(","))) : "").append(");\n");
            receiver = object;
        }
        JSONArray definitions = parameters.getJSONArray("parameters_definitions");
        String call = receiver + "." + method + "(" + javaZeros(definitions == null ? List.of()
            : definitions.toJavaList(String.class)) + ")";
        String code = String.valueOf(parameters.getString("code"));
        String type = code.substring(0, Math.max(0, code.indexOf(method + "("))).strip().replaceFirst(
            "^((public|protected|private|static|final|synchronized|native|abstract)\\s+|@\\w+\\s+|<[^>]*>\\s+)*", "");
        if (type.isEmpty() || "void".equals(type)) {
            body.append("        assertDoesNotThrow(() -> ").append(call).append(");\n");
        } else {
            body.append("        ").append(type).append(" result = ").append(call).append(";\n")
                .append("        assertEquals(result, ").append(call).append(");\n");
        }
        boolean junit4 = "JUnit4".equalsIgnoreCase(parameters.getString("test_framework"));
        return "```java\nclass " + cls + "Test {\n    @Test\n    " + (junit4 ? "public " : "") + "void test"
            + capitalize(method) + (number > 1 ? String.valueOf(number) : "") + "() {\n" + body + "    }\n}\n```";
    }

    /** Zero values of Java parameter declarations ("int a", "String name", ...), comma-separated. */
    private static String javaZeros(List<String> declarations) {
        List<String> zeros = new ArrayList<>();
        for (String declaration : declarations) {
            String type = declaration.strip().replaceFirst("\\s*\\w+$", "");
            if (type.isEmpty()) {
                continue;
            }
            zeros.add(type.matches("int|long|short|byte") ? "0" : type.matches("double|float") ? "0.0"
                : "boolean".equals(type) ? "false" : "char".equals(type) ? "'a'" : "String".equals(type) ? "\"\""
                : "null");
        }
        return String.join(", ", zeros);
    }

    /** A zero value of the parameter's type ("int value" in C/C++, "value: number" in ArkTS). */
    private static String zero(String parameter, boolean arkTs) {
        String type = arkTs ? parameter.replaceFirst("^[^:]*:?", "").strip() : parameter.replaceFirst("\\w+$", "");
        if (type.matches(".*\\b(int|long|short|double|float|size_t|uint\\w*|int\\w*|number)\\b.*")) {
            return type.contains("*") ? "nullptr" : "0";
        }
        if (type.matches(".*\\b(bool|boolean)\\b.*")) {
            return "false";
        }
        if (type.matches(".*\\b(string|std::string)\\b.*")) {
            return arkTs ? "''" : "\"\"";
        }
        return arkTs ? "undefined" : type.contains("*") ? "nullptr" : "{}";
    }

    /** The Go test of the function whose text is given: a call of it on zero values, what it returns logged. */
    private static String goTest(String function) {
        Matcher matcher = GO_FUNCTION.matcher(String.valueOf(function));
        if (!matcher.find()) {
            return "```go\n// no Go function in the request\n```";
        }
        List<String> arguments = new ArrayList<>();
        int untyped = 0;
        for (String parameter : matcher.group(4).split(",")) {
            String[] words = parameter.strip().split("\\s+", 2);
            if (words.length == 1) { // a name whose type follows the next one's ("a, b int")
                untyped += words[0].isEmpty() ? 0 : 1;
            } else if (!words[1].startsWith("...")) {
                arguments.addAll(java.util.Collections.nCopies(untyped + 1, goZero(words[1])));
                untyped = 0;
            }
        }
        List<String> got = new ArrayList<>();
        for (String result : matcher.group(5).strip().replaceAll("^\\(|\\)$", "").split(",")) {
            String type = result.strip().replaceFirst("^\\w+\\s+(?=\\S)", "");
            if (!type.isEmpty()) {
                got.add("error".equals(type) ? "err" : got.isEmpty() ? "got" : "got" + got.size());
            }
        }
        String call = matcher.group(3) + "(" + String.join(", ", arguments) + ")";
        StringBuilder test = new StringBuilder("```go\nimport \"testing\"\n\nfunc Test");
        String[] receiver = matcher.group(2) == null ? new String[0] : matcher.group(2).strip().split("\\s+");
        String object = receiver.length > 1 ? receiver[0] : "object";
        if (receiver.length > 0) {
            String type = receiver[receiver.length - 1];
            test.append(type.replace("*", "")).append('_').append(matcher.group(3)).append("(t *testing.T) {\n\t")
                .append(object).append(" := ").append(type.startsWith("*") ? "&" + type.substring(1) : type)
                .append("{}\n\t");
        } else {
            test.append(capitalize(matcher.group(3))).append("(t *testing.T) {\n\t");
        }
        if (!got.isEmpty()) {
            test.append(String.join(", ", got)).append(" := ");
        }
        test.append(receiver.length > 0 ? object + "." : "").append(call).append('\n');
        if (!got.isEmpty()) {
            test.append("\tt.Logf(\"").append(call).append(" = ")
                .append(String.join(", ", java.util.Collections.nCopies(got.size(), "%v"))).append("\", ")
                .append(String.join(", ", got)).append(")\n");
        }
        return test.append("}\n```").toString();
    }

    /** A zero value of a Go type. */
    private static String goZero(String type) {
        if (type.matches("u?int\\d*|float\\d+|complex\\d+|byte|rune|uintptr")) {
            return "0";
        }
        if ("string".equals(type)) {
            return "\"\"";
        }
        if ("bool".equals(type)) {
            return "false";
        }
        return type.matches("[*\\[].*|map\\[.*|func.*|chan.*|interface.*|error|any") ? "nil" : type + "{}";
    }

    /** The Python unittest case of the task's function: a call of it with zero values. */
    private static String pythonTest(JSONObject parameters) {
        String method = String.valueOf(parameters.getString("source_method_name"));
        String cls = parameters.getString("cls");
        String code = String.valueOf(parameters.getString("code"));
        String file = String.valueOf(parameters.getString("source_method_file_path")).replace('\\', '/');
        String module = file.substring(file.lastIndexOf('/') + 1).replaceFirst("\\.py$", "");
        boolean member = cls != null && !cls.isEmpty();
        boolean onClass = code.contains("@staticmethod") || code.contains("@classmethod");
        String receiver = !member ? "" : onClass ? cls + "." : cls + "(" + pythonArguments(
            String.valueOf(parameters.getString("source_method_class")), "__init__") + ").";
        String bare = method.replaceFirst("^_+", "");
        return "```python\nimport unittest\n\nfrom " + module + " import " + (member ? cls : method)
            + "\n\n\nclass Test" + (member ? cls : "") + capitalize(bare) + "(unittest.TestCase):\n    def test_" + bare
            + "_001(self):\n        " + receiver + method + "(" + pythonArguments(code, method)
            + ")\n\n\nif __name__ == \"__main__\":\n    unittest.main()\n```";
    }

    /** Zero values of the parameters of the function of that name in the text that have no default. */
    private static String pythonArguments(String text, String function) {
        Matcher matcher = Pattern.compile("def\\s+" + Pattern.quote(function) + "\\s*\\(([^)]*)\\)").matcher(text);
        List<String> arguments = new ArrayList<>();
        boolean keywords = false;
        for (String parameter : matcher.find() ? matcher.group(1).split(",") : new String[0]) {
            String[] parts = parameter.strip().split("\\s*:\\s*", 2);
            String name = parts[0];
            keywords |= name.startsWith("*");
            if (name.isEmpty() || name.startsWith("*") || "self".equals(name) || "cls".equals(name)
                || parameter.contains("=")) {
                continue;
            }
            String type = parts.length > 1 ? parts[1].strip() : "";
            String zero = type.matches("str\\b.*") ? "\"\"" : type.matches("float\\b.*") ? "0.0"
                : type.matches("bool\\b.*") ? "False" : type.matches("(list|List)\\b.*") ? "[]"
                : type.matches("(dict|Dict)\\b.*") ? "{}" : "0";
            arguments.add(keywords ? name + "=" + zero : zero);
        }
        return String.join(", ", arguments);
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}

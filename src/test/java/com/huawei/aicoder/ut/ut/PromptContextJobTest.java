/*
 * Writes Order and OrderService into a temporary source tree and parses OrderService with
 * JavaClassParser. For each public method and constructor, the test sets the class's reference
 * classes and then builds that member's prompt request, keyed by name. It then checks the request
 * for check and the constructor's method placeholder.
 */
package com.huawei.aicoder.ut.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.aicoder.ut.ut.ast.ClassElement;
import com.huawei.aicoder.ut.ut.ast.MethodElement;
import com.huawei.aicoder.ut.ut.dto.UTPromptRequest;
import com.huawei.aicoder.ut.ut.parser.JavaClassParser;
import com.huawei.aicoder.ut.ut.parser.JavaReferenceClassFactory;
import com.huawei.aicoder.ut.ut.prompt.PromptConfig;
import com.huawei.aicoder.ut.ut.prompt.PromptContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Prompt context from Java source without the IDE: a class is parsed, the classes each of its public methods and
 * constructors uses are found under the same source root, and the prompt request carries the method, its numbered
 * branches and the used class's constructor.
 */
class PromptContextJobTest {
    @Test
    void promptRequestFromParsedSource(@TempDir Path folder) throws Exception {
        Path pkg = Files.createDirectories(folder.resolve("src/main/java/com/huawei/demo"));
        Files.writeString(pkg.resolve("Order.java"), "package com.huawei.demo;\n\npublic class Order {\n"
            + "    private String id;\n\n    public Order(String id) {\n        this.id = id;\n    }\n}\n");
        // OrderService has a constructor taking Order, a check method with an if and a try/catch,
        // and a private idle method; only the requests for check and the constructor are read.
        Path service = Files.writeString(pkg.resolve("OrderService.java"), "package com.huawei.demo;\n\n"
            + "import com.huawei.demo.Order;\n\npublic class OrderService {\n    public OrderService(Order first) {\n    }\n\n"
            + "    public int check(Order order, int n) {\n        if (n > 0) {\n            return 1;\n        }\n"
            + "        try {\n            return Integer.parseInt(\"2\");\n        } catch (NumberFormatException e) {\n"
            + "            return 0;\n        }\n    }\n\n    private void idle() {\n        if (true) {\n        }\n    }\n}\n");
        JavaClassParser parser = new JavaClassParser(service.toString());
        parser.parse();
        ClassElement clazz = parser.constructClassElement();
        Map<String, UTPromptRequest> requests = new HashMap<>();
        // The reference classes are set on the shared clazz before each PromptContext is built, so
        // each request sees the classes its own method uses.
        for (MethodElement method : clazz.getPublicMethods()) {
            clazz.setReferenceClasses(JavaReferenceClassFactory.createReferenceClasses(service.toString(), clazz, method));
            // Requests are keyed by simple name, so the constructor sits under "OrderService" and
            // overloads would replace one another.
            requests.put(method.getName(), new PromptContext(new PromptConfig("junit5", "mockito"), clazz, method)
                .getPromptRequest());
        }
        UTPromptRequest request = requests.get("check");
        assertEquals("OrderService", request.getClassPlaceholder());
        // Branches are numbered from 1 in source order, one per line with a trailing newline. The
        // if condition and the catch clause are listed; the try itself is not.
        assertEquals("1. if (n > 0)\n2. catch (NumberFormatException e)\n", request.getBranchContext());
        assertTrue(request.getMethodContext().contains("Integer.parseInt(\"2\")"), request.getMethodContext());
        // The constructor text comes from Order, the class of check's parameter, found in the same
        // source root.
        assertTrue(request.getConstructor().contains("public Order(String id)"), request.getConstructor());
        // a constructor has no return type
        assertEquals("public OrderService(Order first)", requests.get("OrderService").getMethodPlaceholder());
    }
}

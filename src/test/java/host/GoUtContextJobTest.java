package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.go.agent.service.GoAstParseService;
import com.huawei.utcore.go.agent.service.GoContextService;
import com.huawei.utcore.go.agent.service.GoUtPromptParamService;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.PicoContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The Go test-generation context job: for a method picked in the chat, GoContextService collects the file's imports,
 * the method's source, the constants and structs it uses and the functions it calls (the prompt's dependency).
 */
class GoUtContextJobTest {
    private final Disposable root = Disposer.newDisposable("go-ut");

    @AfterEach
    void dispose() {
        Disposer.dispose(root);
    }

    @Test
    void methodContextHoldsUsedConstantsStructsAndCallees(@TempDir Path folder) throws Exception {
        Path dir = Files.createDirectories(folder.resolve("calc"));
        Files.writeString(dir.resolve("calc.go"), String.join("\n",
            "package calc", "", "import (", "\t\"errors\"", "\t\"fmt\"", ")", "",
            "const (", "\tMaxItems = 10", "\tCurrency = \"EUR\"", ")", "",
            "type Item struct {", "\tName  string", "\tPrice int", "}", "",
            "type Cart struct {", "\titems []Item", "}", "",
            "func (c *Cart) Add(item *Item) error {", "\tif len(c.items) >= MaxItems {",
            "\t\treturn errors.New(\"cart full\")", "\t}", "\tc.items = append(c.items, *item)",
            "\treturn check(item.Price)", "}", "",
            "func check(v int) error {", "\treturn fmt.Errorf(\"%d %s\", v, Currency)", "}", ""));
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createDirectories(folder.resolve("idea-home")).toString());
        }
        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(root);
        HostPsi.registerApplication(appEnv);
        String basePath = folder.toRealPath().toString();
        JavaCoreProjectEnvironment projectEnv = new JavaCoreProjectEnvironment(root, appEnv) {
            @Override
            protected MockProject createProject(PicoContainer parent, Disposable parentDisposable) {
                return new MockProject(parent, parentDisposable) {
                    @Override
                    public String getBasePath() {
                        return basePath;
                    }
                };
            }
        };
        HostPsi.registerProject(projectEnv.getProject());
        appEnv.getApplication().registerService(GoAstParseService.class, GoAstParseService.class);
        appEnv.getApplication().registerService(GoContextService.class, GoContextService.class);
        appEnv.getApplication().registerService(GoUtPromptParamService.class, GoUtPromptParamService.class);

        Map<String, Object> context = GoContextService.getInstance()
            .getGoContextToMap(projectEnv.getProject(), basePath + "/calc/calc.go", "Add");

        assertNotNull(context);
        assertEquals("Add", context.get("funcName"));
        assertEquals("calc", context.get("packagePath"));
        assertEquals("\"errors\"\n\"fmt\"", context.get("imports"));
        String dependency = (String) context.get("dependency");
        assertTrue(dependency.contains("const (\n\tMaxItems = 10\n)"), dependency);
        assertTrue(dependency.contains("type Cart struct"), dependency);
        assertTrue(dependency.contains("type Item struct"), dependency);
        assertTrue(dependency.contains("func check(v int) error"), dependency);
    }
}

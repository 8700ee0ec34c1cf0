package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.utcore.arkts.utils.ArkTsPreProcessUtil;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.PicoContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The ArkTS branch test-generation job's start: the method's context plus one task per branch path, each with the
 * condition the test has to make true.
 */
class ArkTsUtBranchJobTest {
    private final Disposable root = Disposer.newDisposable("arkts-ut");

    @AfterEach
    void dispose() {
        Disposer.dispose(root);
    }

    @Test
    void oneTaskPerBranchPathAfterTheBaseTask(@TempDir Path folder) throws Exception {
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createDirectories(folder.resolve("idea-home")).toString());
        }
        Path source = Files.writeString(folder.resolve("Calc.ets"), String.join("\n",
            "export class Calc {", "  divide(a: number, b: number): number {", "    if (b === 0) {",
            "      return 0;", "    } else if (a < 0) {", "      return -1;", "    }", "    return a / b;", "  }", "}",
            ""));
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
        PsiFile file = PsiManager.getInstance(projectEnv.getProject())
            .findFile(appEnv.getLocalFileSystem().findFileByPath(source.toString()));
        JavaScriptFunction divide = PsiTreeUtil.findChildOfType(file, JavaScriptFunction.class);

        List<Map<String, Object>> tasks = ArkTsPreProcessUtil.parseBatchTaskParameters(divide);

        assertEquals(3, tasks.size(), tasks.toString());
        assertEquals("divide", tasks.get(0).get("source_method_name"));
        assertEquals(List.of("b === 0", "a < 0"),
            tasks.stream().skip(1).map(task -> task.get("source_method_branch_instruct")).sorted((x, y) ->
                String.valueOf(y).compareTo(String.valueOf(x))).toList());
        assertTrue(String.valueOf(tasks.get(0).get("test_FilePath")).endsWith("Calc_divide.test.ets"));
    }
}

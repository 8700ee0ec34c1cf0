/*
 * Builds a lightweight IntelliJ core environment per test instead of a full host run, parses an
 * ArkTS file through it and calls the ArkTS pre- and post-processing utilities directly. project()
 * creates the application and project environments under one disposable, registers them with
 * HostPsi and returns a project whose base path is the temp folder. The merge tests also put that
 * project into Host's static project field by reflection and clear it afterwards. suite() supplies
 * small hypium test files that stand as the model's batch outputs.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.code.hos.util.ArktsBatchUtPostProcessUtil;
import com.huawei.utcore.arkts.utils.ArkTsPreProcessUtil;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.PicoContainer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The ArkTS branch test-generation job's start: the method's context plus one task per branch path, each with the
 * condition the test has to make true; and its end: a batch's merge reads its own text from the temporary file.
 */
class ArkTsUtBranchJobTest {
    /**
     * Parent of both environments; disposing it after each test releases everything project()
     * registered.
     */
    private final Disposable root = Disposer.newDisposable("arkts-ut");

    @AfterEach
    void dispose() {
        Disposer.dispose(root);
    }

    /** The host's application with its local file system and a project on the folder. */
    private MockProject project(Path folder) throws Exception {
        // An IDE home path is set only when none is set already, so an existing setting is kept.
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createDirectories(folder.resolve("idea-home")).toString());
        }
        // The application gets HostLocalFileSystem in place of the default core file system, so
        // the LocalFileSystem lookups below go through the host's implementation.
        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(root) {
            @Override
            protected CoreLocalFileSystem createLocalFileSystem() {
                return new HostLocalFileSystem();
            }
        };
        HostPsi.registerApplication(appEnv);
        // The real path has links resolved, so paths built from the base path match the ones the
        // file system reports.
        String basePath = folder.toRealPath().toString();
        JavaCoreProjectEnvironment projectEnv = new JavaCoreProjectEnvironment(root, appEnv) {
            @Override
            protected MockProject createProject(PicoContainer parent, Disposable parentDisposable) {
                // MockProject is subclassed only so that it reports the folder as its base path;
                // the merge test writes its temporary file under it.
                return new MockProject(parent, parentDisposable) {
                    @Override
                    public String getBasePath() {
                        return basePath;
                    }
                };
            }
        };
        HostPsi.registerProject(projectEnv.getProject());
        return projectEnv.getProject();
    }

    @Test
    void oneTaskPerBranchPathAfterTheBaseTask(@TempDir Path folder) throws Exception {
        // divide has two explicit branches, b === 0 and the else-if a < 0, and otherwise falls
        // through to a / b.
        Path source = Files.writeString(folder.resolve("Calc.ets"), String.join("\n",
            "export class Calc {", "  divide(a: number, b: number): number {", "    if (b === 0) {",
            "      return 0;", "    } else if (a < 0) {", "      return -1;", "    }", "    return a / b;", "  }", "}",
            ""));
        PsiFile file = PsiManager.getInstance(project(folder)).findFile(LocalFileSystem.getInstance()
            .findFileByPath(source.toString()));
        JavaScriptFunction divide = PsiTreeUtil.findChildOfType(file, JavaScriptFunction.class);

        // The base task comes first, then one task per branch path.
        List<Map<String, Object>> tasks = ArkTsPreProcessUtil.parseBatchTaskParameters(divide);

        // The base task plus two branch tasks, one for each condition.
        assertEquals(3, tasks.size(), tasks.toString());
        assertEquals("divide", tasks.get(0).get("source_method_name"));
        // The branch instructions are compared after sorting in reverse string order, so the order
        // they are produced in does not matter. "not (b === 0) ..." sorts first because n comes
        // after b. The second path must negate the first condition and then add its own, one
        // condition per line.
        assertEquals(List.of("not (b === 0) &&\na < 0 &&\n", "b === 0"),
            tasks.stream().skip(1).map(task -> task.get("source_method_branch_instruct")).sorted((x, y) ->
                String.valueOf(y).compareTo(String.valueOf(x))).toList());
        // The test file name joins class and method: Calc and divide give Calc_divide.test.ets.
        assertTrue(String.valueOf(tasks.get(0).get("test_FilePath")).endsWith("Calc_divide.test.ets"));
    }

    /** A batch merge parses its own text from the temporary file, not a former batch's PSI of that file. */
    @Test
    void theBatchMergeParsesItsOwnText(@TempDir Path folder) throws Exception {
        MockProject project = project(folder);
        // Host's project field is static, so it is set with a null target. The finally block
        // clears it so no later test sees this project.
        Field open = Host.class.getDeclaredField("project"); // the host's open project, as in a session
        open.setAccessible(true);
        open.set(null, project);
        try {
            // a former batch's parse of the temporary file, its tree read and still reachable; the file deleted
            Path temp = Files.writeString(Path.of(project.getBasePath(), "temp_est.ets"), suite("Thermostat", "mode"));
            PsiFile former = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance()
                .findFileByPath(temp.toString()));
            // Reading the node's text forces the parse, so a stale tree exists for the merge to
            // find.
            assertTrue(former.getNode().getText().contains("ThermostatTest"));
            Files.delete(temp);

            // The all and branch outputs are the same Counter suite, so the merged suite holds
            // bump_001 twice and the repeat is numbered bump_001_1.
            String merged = ArktsBatchUtPostProcessUtil.mergeTestContentWithPostProcess(Map.of("all",
                suite("Counter", "bump_001"), "branch", suite("Counter", "bump_001")), project).orElseThrow();

            // former is used in the message, which keeps its tree reachable until after the merge.
            // Thermostat text in the result would mean that old tree was reused.
            assertTrue(merged.contains("function CounterTest()") && merged.contains("it('bump_001_1'")
                && !merged.contains("Thermostat"), merged + former.getName());
        } finally {
            open.set(null, null);
        }
    }

    /** A repeated case title is numbered in the title only; the case's code keeps the names it uses. */
    @Test
    void aRepeatedTitleIsNumberedInTheTitleOnly(@TempDir Path folder) throws Exception {
        MockProject project = project(folder);
        Field open = Host.class.getDeclaredField("project");
        open.setAccessible(true);
        open.set(null, project);
        try {
            String merged = ArktsBatchUtPostProcessUtil.mergeTestContentWithPostProcess(Map.of("all",
                suite("Counter", "Counter"), "branch", suite("Counter", "Counter")), project).orElseThrow();

            // The repeated title becomes Counter_1, while new Counter() in the case body must not
            // become Counter_1().
            assertTrue(merged.contains("it('Counter_1'") && !merged.contains("Counter_1()"), merged);
        } finally {
            open.set(null, null);
        }
    }

    /**
     * A hypium test file: an exported function named after the class plus Test, holding one
     * describe with one it whose body checks for an instance of the class.
     */
    private static String suite(String name, String it) {
        return String.join("\n", "import { describe, it, expect } from '@ohos/hypium';",
            "export default function " + name + "Test() {", "  describe('" + name + "Test', () => {",
            "    it('" + it + "', 0, () => {", "      expect(new " + name + "()).assertInstanceOf('" + name + "');",
            "    });", "  });", "}", "");
    }
}

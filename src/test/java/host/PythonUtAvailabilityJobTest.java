/*
 * Before each test, sets up a PSI environment over a fresh temporary folder, and after each test
 * disposes it. Python sources are written into the folder and read back as PSI files. The test
 * checks which functions of a file are offered for test generation, that a file with only a
 * constant and a dunder function offers none, and the task parameters built from one method.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utbot.intellij.python.utils.PythonUtils;
import com.huawei.utcore.python.utils.PythonPreProcessUtil;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFunction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.PicoContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The Python test-generation job's start: the functions of the selected file that tests can be generated for (what the
 * availability check counts) and the picked method's task parameters.
 */
class PythonUtAvailabilityJobTest {
    /**
     * Parent of both environments, disposed after each test so the next one starts anew.
     */
    private final Disposable root = Disposer.newDisposable("python-ut");

    private JavaCoreApplicationEnvironment appEnv;

    private MockProject project;

    /**
     * JUnit gives each test its own folder, so files written by one test are not seen by another.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void startProject() throws Exception {
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createDirectories(folder.resolve("idea-home")).toString());
        }
        appEnv = new JavaCoreApplicationEnvironment(root);
        HostPsi.registerApplication(appEnv);
        // toRealPath resolves symbolic links, so the base path has the same form as the paths of
        // the files looked up later.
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
        project = projectEnv.getProject();
    }

    @AfterEach
    void dispose() {
        Disposer.dispose(root);
    }

    /**
     * The file is written first, so the lookup in the local file system finds it; the name's
     * extension sets the file type the PSI manager parses.
     */
    private PsiFile file(String name, String text) throws Exception {
        Path path = Files.writeString(folder.resolve(name), text);
        VirtualFile virtualFile = appEnv.getLocalFileSystem().findFileByPath(path.toString());
        return PsiManager.getInstance(project).findFile(virtualFile);
    }

    @Test
    void testableFunctionsOfASourceFileAndTheMethodContext() throws Exception {
        PsiFile source = file("shop.py", String.join("\n", "import math", "from decimal import Decimal", "",
            "class Cart:", "    TAX = 0.2", "", "    def __init__(self):", "        self.items = []", "",
            "    @property", "    def size(self):", "        return len(self.items)", "",
            "    def total(self, discount=0):", "        gross = sum(self.items) * (1 + self.TAX)",
            "        return math.floor(gross - discount)", "", "", "def _helper():", "    pass", ""));
        // dunder methods and properties are not offered; top-level functions are
        assertEquals(java.util.List.of("total", "_helper"),
            PythonUtils.getAllFunctions((PyFile) source).stream().map(PyFunction::getName).toList());
        // consts.py has a top-level constant and only the dunder function __x, so the empty result
        // shows that dunder names are left out at the top level too.
        assertTrue(PythonUtils.getAllFunctions((PyFile) file("consts.py", "RATE = 3\n\ndef __x():\n    pass\n")).isEmpty());

        // Index 2 picks total, because the class's methods in source order are __init__, size and
        // total.
        PyFunction total = ((PyFile) source).getTopLevelClasses().get(0).getMethods()[2];
        Map<String, Object> parameters = PythonPreProcessUtil.parseTaskParameters(total);
        assertEquals("total", parameters.get("source_method_name"));
        assertEquals("Cart", parameters.get("cls"));
        // Only the two import lines are kept, in file order.
        assertEquals(java.util.List.of("import math", "from decimal import Decimal"),
            parameters.get("source_file_import_info"));
        String outline = (String) parameters.get("source_method_class");
        // The property size appears in the outline with its body replaced by an ellipsis, so its
        // return line is absent.
        assertTrue(outline.contains("def size(self): ...") && !outline.contains("len(self.items)"), outline);
    }
}

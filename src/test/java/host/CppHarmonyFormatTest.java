/*
 * Builds a headless PSI environment over a temporary folder that holds a small header and its
 * source, finds the one function definition there, and parses a model-written test into a C++ PSI
 * file. The seven processors each get that function and the same test file and edit it in place,
 * so each one sees what the ones before it left. The test then reads the final text once and
 * checks the order of key lines, what must be gone, and the indentation.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.cxx.postprocess.CommentProcessor;
import com.huawei.utcore.cxx.postprocess.DeduplicateTestMethodProcessor;
import com.huawei.utcore.cxx.postprocess.DefinePrivateProcessor;
import com.huawei.utcore.cxx.postprocess.ExpectProcessor;
import com.huawei.utcore.cxx.postprocess.FormatProcessor;
import com.huawei.utcore.cxx.postprocess.IncludeProcessor;
import com.huawei.utcore.cxx.postprocess.UsingNamespaceProcessor;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.PicoContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The C/C++ post-processing steps of a Harmony test, in the order CppPostProcessUtil runs them on the model's test:
 * TEST into HWTEST_F with a level, ASSERT into EXPECT, the missing gtest include first, "using namespace testing" after
 * the includes, the model's trailing comment dropped, the source header included with private made public since
 * the test reads a private member, a second case of the same name dropped, and the case's body indented.
 */
class CppHarmonyFormatTest {
    /**
     * Parent of the application and project environments made in the test, so one dispose releases
     * both.
     */
    private final Disposable root = Disposer.newDisposable("cpp-format");

    @AfterEach
    void dispose() {
        // Runs after each test, even a failing one, so no environment outlives its test.
        Disposer.dispose(root);
    }

    @Test
    void harmonyStepsTurnTheModelTestIntoTheHarmonyForm(@TempDir Path folder) throws Exception {
        // Set only when absent, so a value from the build or an earlier test in the same JVM is
        // kept.
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createDirectories(folder.resolve("idea-home")).toString());
        }
        // The header declares Half as public and count_ as private, so the test's read of
        // calc.count_ is what calls for the private-to-public define.
        Files.writeString(folder.resolve("calc.h"), String.join("\n", "namespace demo {", "class Calc {", "public:",
            "    double Half(double v);", "private:", "    int count_;", "};", "}", ""));
        // Half increments count_, so after one call to calc.Half(3.0) the model's check of count_
        // against 1 holds.
        Path source = Files.writeString(folder.resolve("calc.cpp"), String.join("\n", "#include \"calc.h\"",
            "namespace demo {", "double Calc::Half(double v)", "{", "    count_++;", "    return v / 2;", "}", "}", ""));
        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(root);
        HostPsi.registerApplication(appEnv);
        // toRealPath resolves symbolic links, so the base path has the same form as the paths of
        // the files found below it.
        String basePath = folder.toRealPath().toString();
        // The anonymous subclasses only make the project report the folder as its base path.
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
        OCFunctionDefinition half = PsiTreeUtil.findChildOfType(file, OCFunctionDefinition.class);
        // The model text has two cases named Half_001, a trailing comment, an ASSERT, no gtest
        // include and unindented bodies, so each processor has something to change.
        String model = String.join("\n", "#include \"calc.h\"", "", "TEST(CalcTest, Half_001)", "{",
            "Calc calc;", "EXPECT_EQ(1.5, calc.Half(3.0)); // half of three", "ASSERT_EQ(calc.count_, 1);", "}", "",
            "TEST(CalcTest, Half_001)", "{", "}", "// two tests", "");
        // The text goes through modifyFormat before it is parsed, so the processors work on its
        // result rather than on the raw model text.
        OCPsiFile test = (OCPsiFile) CppFileUtil.createPsiCppFile(projectEnv.getProject(), "HalfTest.cpp",
            CppPostProcessUtil.modifyFormat(model));

        // Each processor edits the test file as left by the ones before it, so this order matters.
        new ExpectProcessor(half, test).postProcessInWriteAction();
        new IncludeProcessor(half, test).postProcessInWriteAction();
        new UsingNamespaceProcessor(half, test).postProcessInWriteAction();
        new FormatProcessor(half, test).postProcessInWriteAction();
        new CommentProcessor(half, test).postProcessInWriteAction();
        new DefinePrivateProcessor(half, test).postProcessInWriteAction();
        new DeduplicateTestMethodProcessor(half, test).postProcessInWriteAction();

        String text = test.getText();
        List<String> order = List.of("#include <gtest/gtest.h>", "#define private public", "#include \"calc.h\"",
            "#undef private", "using namespace testing;", "HWTEST_F(CalcTest, Half_001, TestSize.Level0)",
            "EXPECT_EQ(calc.count_, 1);");
        // Starting at 1 compares each string with the one before it, so seven strings give six
        // checks; if the later string is missing, its index is -1 and the less-than check fails.
        for (int i = 1; i < order.size(); i++) {
            assertTrue(text.indexOf(order.get(i - 1)) >= 0 && text.indexOf(order.get(i - 1)) < text.indexOf(
                order.get(i)), order.get(i - 1) + " before " + order.get(i) + " in\n" + text);
        }
        // "TEST(" must be absent, yet "HWTEST_F(" does not contain it, so the check catches only a
        // plain TEST macro that was not converted.
        assertTrue(!text.contains("ASSERT_") && !text.contains("// two tests") && !text.contains("TEST("), text);
        // The first and last index are equal only when Half_001 occurs once, so the second case of
        // that name was removed.
        assertEquals(text.indexOf("Half_001"), text.lastIndexOf("Half_001"), text);
        // The body lines must now start with four spaces.
        assertTrue(text.contains("{\n    Calc calc;\n") && text.contains("\n    EXPECT_EQ(calc.count_, 1);\n}"), text);
    }
}

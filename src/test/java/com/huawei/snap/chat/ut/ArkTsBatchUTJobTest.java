package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.utcore.arkts.utils.ArkTsPreProcessUtil;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as DevEco Studio, signed in: ArkTS branch generation of a method (as the ArkTS UT action starts
 * it) asks the model for the base suite and one test per branch path through the batch UT manager, and the ArkTS batch
 * post-processing merges the branch tests into the base suite.
 */
public class ArkTsBatchUTJobTest {
    /**
     * The job's start as the ArkTS UT action calls it, on the first function of the open file.
     *
     * @param project the host's project
     */
    public static void batchGenerate(Project project) {
        JavaScriptFunction function = PsiTreeUtil.findChildOfType(PsiManager.getInstance(project)
            .findFile(FileEditorManager.getInstance(project).getSelectedFiles()[0]), JavaScriptFunction.class);
        ArkTSUtGenerate.batchGenerate(project, function, "arkts", ArkTsPreProcessUtil.parseBatchTaskParameters(function));
    }

    @Test
    void branchTestsAreMergedIntoTheBaseSuite(@TempDir Path folder) throws Exception {
        Path project = Files.createDirectories(folder.resolve("project"));
        Files.writeString(project.resolve("Calc.ets"), String.join("\n", "export class Calc {",
            "  divide(a: number, b: number): number {", "    if (b === 0) {", "      return 0;", "    }",
            "    return a / b;", "  }", "}", ""));
        String output = UtHostRun.run(folder, "DS-251.23774", "open Calc.ets",
            "call " + ArkTsBatchUTJobTest.class.getName() + " batchGenerate", "wait 4000");
        Path test = project.resolve("Calc_divide.test.ets");
        assertTrue(Files.exists(test), output);
        String merged = Files.readString(test);
        // the branch's test follows the base suite's last test, under the branch's description
        assertTrue(merged.contains("assertTrue();\n    });\n\n    //待测试分支： 进入b === 0\n    it('divide_002', 0, () => {")
            && merged.indexOf("describe(") == merged.lastIndexOf("describe("), merged);
    }
}

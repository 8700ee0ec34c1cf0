package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * From the host start as DevEco Studio with the DevEco edition of the plug-in, signed in, chat page loaded: the
 * generate-UT action on a selected ArkTS method asks the model for a hypium suite and shows it after the ArkTS
 * post-processing; with branch coverage turned on in the chat settings, the action on another method asks for the base
 * suite and one test per branch path, and the batch post-processing merges them into the module's ohosTest test file,
 * which imports the class;
 * a selection that holds no whole method is refused; a default-exported class is imported by its default binding.
 */
class ArkTsUTJobTest {
    @Test
    void singleAndBranchTestsFromTheAction(@TempDir Path folder) throws Exception {
        // The entry/src/main/ets layout decides the import path. From entry/src/ohosTest/ets/test,
        // going up three levels reaches entry/src, which gives '../../../main/ets/Calc'.
        Path ets = Files.createDirectories(folder.resolve("project/entry/src/main/ets"));
        String source = String.join("\n", "export class Calc {", "  divide(a: number, b: number): number {",
            "    if (b === 0) {", "      return 0;", "    }", "    return a / b;", "  }", "",
            "  clamp(value: number, low: number, high: number): number {", "    if (value < low) {",
            "      return low;", "    }", "    return value > high ? high : value;", "  }", "}", "");
        Files.writeString(ets.resolve("Calc.ets"), source);
        // Selections are character offsets into source. divide..clamp covers the whole divide
        // method. clamp..end covers the whole clamp method, because end is the class's closing
        // brace.
        int divide = source.indexOf("  divide");
        int clamp = source.indexOf("  clamp");
        int end = source.lastIndexOf("}");
        // Branch coverage is turned on only after the first action, so divide gets a single test
        // and clamp gets the branch tests. The waits let each answer arrive before the next step.
        String output = UtHostRun.runDevEco(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open entry/src/main/ets/Calc.ets",
            "select " + divide + " " + clamp, "action code.chat.generateut", "wait 3000",
            "post SnapChat {\"type\":\"updatePluginConfigValue\",\"value\":\"[{\\\"id\\\":"
                + "\\\"unitTest.enableBranchCoverage\\\",\\\"value\\\":true}]\"}", "wait 1000",
            "select " + clamp + " " + end, "action code.chat.generateut", "wait 4000",
            // half a method
            "select " + source.indexOf("if (b === 0)") + " " + source.indexOf("return 0;"),
            "action code.chat.generateut", "wait 500");
        // the single test, shown in the chat after the post-processing, importing the class from its relative path
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ")
            && line.contains("\"optType\":\"isNormal\"")
            && line.contains("import { Calc } from '../../../main/ets/Calc';\\nexport default function CalcTest() {"
            + "\\n\\tdescribe('divide_testSuite', () => {\\n    it('divide_001', 0, () => {\\n      expect(new Calc()"
            + ".divide(0, 0)")), output);
        // the branch tests, merged into the base suite, which imports the class from its relative path
        Path test = folder.resolve("project/entry/src/ohosTest/ets/test/Calc_clamp.test.ets");
        assertTrue(Files.exists(test), output);
        String merged = Files.readString(test);
        assertTrue(merged.contains("\nimport { Calc } from '../../../main/ets/Calc';\n"), merged);
        // A single describe( shows that the branch cases were merged into the base suite rather
        // than added as new suites.
        assertTrue(merged.contains("assertTrue();\n    });\n\n    //待测试分支： 进入value < low\n"
            + "    it('clamp_002', 0, () => {")
            && merged.indexOf("describe(") == merged.lastIndexOf("describe("), merged);
        // This tip comes from the half-method selection, which starts at the if and stops before
        // its return.
        assertTrue(output.contains("[notification] INFORMATION CodeArts Snap: Deveco arkts select valid method tip"),
            output);
    }

    @Test
    void defaultExportedClassIsImportedByItsDefaultBinding(@TempDir Path folder) throws Exception {
        Path ets = Files.createDirectories(folder.resolve("project/entry/src/main/ets"));
        // With export default, the import in the test uses the bare binding and no braces.
        String source = String.join("\n", "export default class Counter {", "  bump(step: number): number {",
            "    return step + 1;", "  }", "}", "");
        Files.writeString(ets.resolve("Counter.ets"), source);
        String output = UtHostRun.runDevEco(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            UtHostRun.PAGE_LOADED, UtHostRun.AGENT_CHOSEN, "open entry/src/main/ets/Counter.ets",
            "select " + source.indexOf("  bump") + " " + source.lastIndexOf("}"), "action code.chat.generateut",
            "wait 3000");
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ")
            && line.contains("\"optType\":\"isNormal\"")
            && line.contains("\\nimport Counter from '../../../main/ets/Counter';\\n")), output);
    }
}

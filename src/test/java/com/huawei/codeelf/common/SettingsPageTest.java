/*
 * Drives one host run through the plug-in's settings pages and checks the printed trail. The run
 * opens the configurable, clicks three link labels and then one label that links nowhere, and
 * reads the persistent state. It then ticks the GPU switch box on the plug-in setting page, reads
 * the state again and fires the status-bar action. The settings lines must come in exactly the
 * expected order, and the stored switch must go from false to true.
 */
package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: the plug-in's settings page opens unchanged, its links open the pages they name (a label that is no link opens
 * nothing), a box ticked on the plug-in setting page is stored when applied, and its status-bar action opens the
 * Settings dialog at it.
 */
class SettingsPageTest {
    @Test
    void settingsPageLinksOpenThePagesATickedBoxIsStoredAndTheStatusBarActionShowsIt(@TempDir Path folder)
        throws Exception {
        // Sent twice, before and after the tick, so the two stored values can be compared.
        String state = "call com.huawei.codeelf.common.settings.CodeElfPersistentState getInstance";
        List<String> lines = HostRun.run(folder,
            "settings com.huawei.codeelf.common.settings.configurable.CodeElfConfigurable",
            "settings CodeElf Plugin setting display name, Code generation configurable display name, "
                + "Utbot configurable display name",
            "settings CodeElf No such link", state, "settings CodeElf.Plugin ide.browser.jcef.gpu.disable", state,
            "action com.huawei.codeelf.common.statusbar.actions.ShowSettingAction");
        String output = String.join("\n", lines);
        // Only lines starting with [settings] are compared, in order; the label that is no link
        // adds no clicked or opened line, and the tick shows as modified: true before the apply.
        assertEquals(List.of("[settings] CodeArts Snap opened, modified: false",
            "[settings] clicked Plugin setting display name",
            "[settings] clicked Code generation configurable display name",
            "[settings] clicked Utbot configurable display name", "[settings] CodeArts Snap opened, modified: false",
            "[settings] Plugin setting display name opened, modified: false",
            "[settings] Code generation configurable display name opened, modified: false",
            "[settings] UTBot opened, modified: false", "[settings] CodeArts Snap opened, modified: false",
            "[settings] clicked ide.browser.jcef.gpu.disable",
            "[settings] Plugin setting display name opened, modified: true",
            "[settings] Plugin setting display name applied", "[settings] Settings dialog opened at CodeArts Snap"),
            lines.stream().filter(line -> line.startsWith("[settings] ")).toList(), output);
        // Each getInstance result is the state as JSON after the prefix; fastjson reads its
        // registryJcefGPUSwitch field as text.
        List<String> stored = lines.stream().filter(line -> line.startsWith("[call] getInstance -> "))
            .map(line -> com.alibaba.fastjson.JSON.parseObject(line.substring("[call] getInstance -> ".length()))
                .getString("registryJcefGPUSwitch")).toList();
        assertEquals(List.of("false", "true"), stored, output);
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[error]")), output);
    }
}

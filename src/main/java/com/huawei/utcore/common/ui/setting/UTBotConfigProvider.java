/*
 * Supplies the settings page by creating a ConfigSetting with a fixed map that says which setting
 * keys are shown. The map is filled once, in a static block, and the same instance is handed to
 * every page that createConfigurable creates.
 */
package com.huawei.utcore.common.ui.setting;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * ConfigurableProvider implement class.
 */
public class UTBotConfigProvider extends ConfigurableProvider {
    /**
     * Maps a key to its shown flag. The map is not copied here, so a change to it would reach
     * every page created afterwards.
     */
    private static final Map<String, Boolean> VISIBLE = new HashMap<>();

    static {
        // Entries set to false, here and for the three keys further down, switch those rows off;
        // ConfigUI treats false, like an absent key, as a hidden row.
        VISIBLE.put("ut.enable.generate", false);
        VISIBLE.put("ut.hint.on.class.name", true);
        VISIBLE.put("ut.hint.on.line.marker", true);
        VISIBLE.put("ut.hint.on.notification", true);
        VISIBLE.put("ut.check.test.framework", true);
        VISIBLE.put("ut.enable.directory.generate", true);
        VISIBLE.put("ut.generate.assert.throw", true);
        VISIBLE.put("ut.generate.verification", true);
        VISIBLE.put("ut.generate.test.case.with.null.test.data", true);
        VISIBLE.put("ut.generate.case.description", true);
        VISIBLE.put("ut.generate.assertion.message", true);
        VISIBLE.put("ut.generate.case.javadoc", true);
        VISIBLE.put("ut.use.h2.database", true);
        VISIBLE.put("ut.generate.method.name.with.llm", true);
        VISIBLE.put("ut.use.llm.enhance", false);
        VISIBLE.put("ut.enable.branch.depth.coverage", false);
        VISIBLE.put("ut.use.rag", false);
        VISIBLE.put("ut.method.name.style", true);
        VISIBLE.put("ut.method.name.suffix", true);
        VISIBLE.put("ut.test.case.evolution", true);
        VISIBLE.put("ut.auto.update.plugin", true);
    }

    @Override
    public Configurable createConfigurable() {
        return new ConfigSetting(VISIBLE);
    }

    @Override
    public boolean canCreateConfigurable() {
        // Defers to ConfigurableProvider's default answer, which this class leaves unchanged.
        return super.canCreateConfigurable();
    }
}

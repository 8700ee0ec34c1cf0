/*
 * Decides which unit-test generation settings are exposed and their defaults. The result depends
 * on whether VersionUtil reports an internal build and on which IDE the PluginInfoUtils checks
 * detect. hasUTConfig counts any internal build as having settings, while an external build has
 * them only when the visibility map is non-empty.
 */
package com.huawei.codeelf.common.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UTConfigUtil {

    public static boolean hasUTConfig(){
        // Short-circuits on internal builds, so the map is built only for external ones. There it
        // is empty unless the IDEA check passes.
        return VersionUtil.isInternal() || !getVisibleConfig().isEmpty();
    }

    @NotNull
    public static Map<String, Boolean> getVisibleConfig() {
        // A new map is built per call; only keys put here appear, and every value is true.
        Map<String, Boolean> VISIBLE = new HashMap<>();
        if (VersionUtil.isInternal()) {
            // Internal builds add the branch depth coverage key for CLion or DevEco. The IDEA
            // branch below does not add it.
            if (PluginInfoUtils.isCLionVersion() || PluginInfoUtils.isDevEcoVersion()) {
                VISIBLE.put("ut.enable.branch.depth.coverage", true);
            }
            // Internal IDEA builds get 13 keys, including naming, javadoc and H2 options that
            // external builds never receive.
            if (PluginInfoUtils.isIDEAVersion()) {
                // UT生成
                VISIBLE.put("ut.check.test.framework", true);
                VISIBLE.put("ut.generate.assert.throw", true);
                VISIBLE.put("ut.generate.verification", true);
                VISIBLE.put("ut.generate.case.description", true);
                VISIBLE.put("ut.generate.assertion.message", true);
                VISIBLE.put("ut.generate.case.javadoc", true);
                VISIBLE.put("ut.use.h2.database", true);
                VISIBLE.put("ut.use.llm.enhance", true);
                VISIBLE.put("ut.use.rag", true);
                VISIBLE.put("ut.method.name.style", true);
                VISIBLE.put("ut.method.name.suffix", true);
                VISIBLE.put("ut.method.name.template", true);
                VISIBLE.put("ut.enable.directory.generate", true);
            }
        } else {
            // External IDEA builds get 6 fixed keys, plus branch depth coverage when VersionUtil
            // enables it; any other external IDE gets an empty map.
            if (PluginInfoUtils.isIDEAVersion()) {
                // UT生成
                VISIBLE.put("ut.generate.assert.throw", true);
                VISIBLE.put("ut.generate.verification", true);
                VISIBLE.put("ut.use.llm.enhance", true);
                VISIBLE.put("ut.use.rag", true);
                if(VersionUtil.enableUTBranchDepthCoverage()){
                    VISIBLE.put("ut.enable.branch.depth.coverage", true);
                }
                VISIBLE.put("ut.check.test.framework", true);
                VISIBLE.put("ut.enable.directory.generate", true);
            }
        }
        return VISIBLE;
    }

    public static HashMap<String, String> getDefaultSettingValue(){
        HashMap<String, String> defaultValues = new HashMap<>();
        // Holds at most one entry, with the text "enabled"; otherwise the map is empty.
        if(VersionUtil.isEnableDirectoryUTGenerate()){
            defaultValues.put("ut.enable.directory.generate", "enabled");
        }
        return defaultValues;
    }

}

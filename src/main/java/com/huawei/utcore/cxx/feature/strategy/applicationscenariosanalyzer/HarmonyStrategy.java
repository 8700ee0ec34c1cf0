/*
 * Decides whether a parsed C++ function belongs to the Harmony application scenario, and reports
 * that decision under the IS_HARMONY_SCENARIO label at the application-scenario priority.
 */
package com.huawei.utcore.cxx.feature.strategy.applicationscenariosanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

public class HarmonyStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        String sourceMethodFilePath = parsedCxxInfo.getSourceMethodFilePath();
        // A missing file path returns true before the class text is read, so the later path checks
        // never see null.
        if (sourceMethodFilePath == null) {
            return true;
        }
        String sourceMethodClass = parsedCxxInfo.getSourceMethodClass();
        if (sourceMethodClass != null && sourceMethodClass.contains("namespace OHOS")) {
            return true;
        }
        // The test is case-sensitive and tries only these two spellings of the word.
        if (sourceMethodFilePath.contains("harmony") || sourceMethodFilePath.contains("Harmony")) {
            return true;
        }
        return true;
    }

    @Override
    public String getType() {
        return FeatureLabel.IS_HARMONY_SCENARIO.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.APPLICATION_SCENARIO.getPriority();
    }
}

/*
 * Flags a function whose parameter definitions include a pure virtual declaration, detected by
 * text.
 */
package com.huawei.utcore.cxx.feature.strategy.parameterfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import java.util.List;

public class PureVirtualClassParameterStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        List<String> parametersDefinitions = parsedCxxInfo.getParametersDefinitions();
        // Both substrings must appear in one definition: "virtual void Run() = 0" matches, while
        // "virtual void Run()=0" does not because the space is required.
        return parametersDefinitions.stream().anyMatch(paramDef -> paramDef.contains("virtual") && paramDef.contains("= 0"));
    }

    @Override
    public String getType() {
        return FeatureLabel.HAS_PURE_VIRTUAL_PARAM.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.PARAMETER_FEATURES_PURE_VIRTUAL_CLASS.getPriority();
    }
}

/*
 * Flags a function when any of its parameter definitions contains the text "private".
 */
package com.huawei.utcore.cxx.feature.strategy.parameterfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

public class PrivateConstructorParameterStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        // The list must be non-null. StructParameterStrategy checks for null and empty before
        // calling this, and an empty list gives false.
        return parsedCxxInfo.getParametersDefinitions().stream().anyMatch(paramDef -> paramDef.contains("private"));
    }

    @Override
    public String getType() {
        return FeatureLabel.HAS_PRIVATE_CONSTRUCTOR_PARAM.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.PARAMETER_FEATURES_PRIVATE_CONSTRUCTOR.getPriority();
    }
}

/*
 * Labels a function as taking a complex parameter when it has parameters and none of them is
 * caught by the private-constructor or pure-virtual parameter checks.
 */
package com.huawei.utcore.cxx.feature.strategy.parameterfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

public class StructParameterStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        // Null or empty definitions return false here, which also keeps the two delegated checks
        // from reading a null list.
        if (parsedCxxInfo.getParametersDefinitions() != null && !parsedCxxInfo.getParametersDefinitions().isEmpty()) {
            boolean isPrivateClassParam = new PrivateConstructorParameterStrategy().matches(parsedCxxInfo);
            boolean isVirtualClassParam = new PureVirtualClassParameterStrategy().matches(parsedCxxInfo);
            // For ["struct Config cfg"] both checks fail, so the result is true.
            return !isPrivateClassParam && !isVirtualClassParam;
        }
        return false;
    }

    @Override
    public String getType() {
        return FeatureLabel.HAS_COMPLEX_PARAM.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.PARAMETER_FEATURES_STRUCT_PARAMETER.getPriority();
    }
}

package com.huawei.utcore.cxx.feature.strategy.returnfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

/**
 * A function counts as returning void if "void " appears anywhere in its code, including in
 * parameters or in the body.
 */
public class VoidReturnTypeStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        return parsedCxxInfo.getCode().contains("void ");
    }

    @Override
    public String getType() {
        return FeatureLabel.RETURNS_VOID.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.RETURN_TYPE_FEATURES_VOID_RETURN.getPriority();
    }
}

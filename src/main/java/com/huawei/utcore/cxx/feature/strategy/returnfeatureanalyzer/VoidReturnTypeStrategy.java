package com.huawei.utcore.cxx.feature.strategy.returnfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

/**
 * A function counts as returning void if "void " appears in its code before the parameter list,
 * that is in its return type.
 */
public class VoidReturnTypeStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        String code = parsedCxxInfo.getCode();
        return code.substring(0, Math.max(code.indexOf('('), 0)).contains("void ");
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

/*
 * Treats a named class as having a public constructor exactly when it is neither a singleton nor
 * flagged by the private-constructor check.
 */
package com.huawei.utcore.cxx.feature.strategy.classfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

public class PublicConstructorStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        // 判断类是否包含公共构造函数
        if (parsedCxxInfo.getSourceClassName() == null || parsedCxxInfo.getSourceClassName().isEmpty()) {
            return false;
        }
        // An empty constructor map makes both checks return false, so a named class with no listed
        // constructors is reported as public.
        boolean isPrivate = new PrivateConstructorStrategy().matches(parsedCxxInfo);
        boolean isSingleton = new SingletonClassStrategy().matches(parsedCxxInfo);
        return !isSingleton && !isPrivate;
    }

    @Override
    public String getType() {
        return FeatureLabel.HAS_PUBLIC_CONSTRUCTOR.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.CLASS_FEATURES_PUBLIC_CONSTRUCTOR.getPriority();
    }
}

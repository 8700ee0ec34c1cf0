/*
 * Flags a class whose constructors are not freely callable. It matches when the access-keyed
 * constructor map lists any private or protected constructor, or when the class looks like a
 * singleton.
 */
package com.huawei.utcore.cxx.feature.strategy.classfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import java.util.List;
import java.util.Map;

public class PrivateConstructorStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        Map<String, List<String>> constructors = parsedCxxInfo.getSourceClassTypeConstructorsMap();
        // A key must be present and its list must be non-empty: {"private": []} counts as no
        // private constructor, while {"protected": ["Foo()"]} makes the method return true.
        boolean isPrivate = constructors.containsKey("private") && !constructors.get("private").isEmpty();
        boolean isProtected = constructors.containsKey("protected") && !constructors.get("protected").isEmpty();
        boolean isSingleton = new SingletonClassStrategy().matches(parsedCxxInfo);
        return isSingleton || isPrivate || isProtected;
    }

    @Override
    public String getType() {
        return FeatureLabel.HAS_PRIVATE_CONSTRUCTOR.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.CLASS_FEATURES_PRIVATE_CONSTRUCTOR.getPriority();
    }
}

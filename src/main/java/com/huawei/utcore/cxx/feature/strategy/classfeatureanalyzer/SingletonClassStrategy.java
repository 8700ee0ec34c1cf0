/*
 * Recognizes a singleton class by text: some public constructor-map entry must contain both
 * "static " and "GetInstance()".
 */
package com.huawei.utcore.cxx.feature.strategy.classfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import java.util.List;
import java.util.Map;

public class SingletonClassStrategy implements FunctionTypeStrategy {
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        Map<String, List<String>> constructors = parsedCxxInfo.getSourceClassTypeConstructorsMap();
        // A missing "public" key returns false without reading any list. The literal
        // "GetInstance()" needs empty parentheses, so "static Foo* GetInstance()" matches but
        // "static Foo& GetInstance(int id)" does not.
        return constructors.containsKey("public") && constructors.get("public")
            .stream()
            .anyMatch(method -> method.contains("static ") && method.contains("GetInstance()"));
    }

    @Override
    public String getType() {
        return FeatureLabel.IS_SINGLETON_CLASS.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.CLASS_FEATURES_SINGLETON_CLASS.getPriority();
    }
}

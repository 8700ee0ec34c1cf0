/*
 * Contract for feature detectors: FunctionAnalyzer sorts by getPriority, calls matches, labels by
 * getType.
 */
package com.huawei.utcore.cxx.feature;

import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;

public interface FunctionTypeStrategy {
    boolean matches(HarmonyCppContextInfo harmonyCppContextInfo);

    String getType();

    int getPriority();
}

/*
 * Decides whether a parsed C/C++ function counts as private by looking for the text "private" in
 * its source signature or in its source class text. It reports the IS_PRIVATE label at the
 * priority that ContextPriorityEnum assigns to private-function syntax features.
 */
package com.huawei.utcore.cxx.feature.strategy.syntaxfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 解析函数是否为私有函数
 */
public class PrivateFunctionStrategy implements FunctionTypeStrategy {
    /**
     * @param parsedCxxInfo 解析信息
     * @return 判断code是private
     */
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        // Because && binds tighter than ||, this is (signature non-null and containing "private")
        // or (class text non-empty and containing "private"). It is a plain substring test, so
        // "private" anywhere in either text matches. A null class text fails the
        // StringUtils.isNotEmpty check and counts as no match.
        return parsedCxxInfo.getSourceMethodSignature() != null && parsedCxxInfo.getSourceMethodSignature()
                .contains("private") || StringUtils.isNotEmpty(parsedCxxInfo.getSourceMethodClass()) && parsedCxxInfo.getSourceMethodClass().contains("private");
    }

    /**
     * @return IS_PRIVATE
     */
    @Override
    public String getType() {
        // The label is the enum constant's name, so renaming FeatureLabel.IS_PRIVATE changes this
        // string.
        return FeatureLabel.IS_PRIVATE.name();
    }

    /**
     * @return 优先级
     */
    @Override
    public int getPriority() {
        return ContextPriorityEnum.SYNTAX_FEATURES_PRIVATE_FUNCTION.getPriority();
    }
}

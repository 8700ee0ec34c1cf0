/*
 * Marks a parsed function as a template when its code text contains a template header. It reports
 * the IS_TEMPLATE label at the template-function priority from ContextPriorityEnum.
 */
package com.huawei.utcore.cxx.feature.strategy.syntaxfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

/**
 * 解析函数是否为模板函数或类
 */
public class TemplateFunctionStrategy implements FunctionTypeStrategy {
    /**
     * @param parsedCxxInfo 解析信息
     * @return 判断code包含模板
     */
    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        // Only the two spellings "template<" and "template <" are recognised. "template  <" with
        // two spaces, or a line break before '<', does not match. The text may appear anywhere in
        // the code, not only at its start.
        return parsedCxxInfo.getCode().contains("template<") || parsedCxxInfo.getCode().contains("template <");
    }

    /**
     * @return IS_TEMPLATE
     */
    @Override
    public String getType() {
        // The label is the enum constant's name, so it follows any rename of
        // FeatureLabel.IS_TEMPLATE.
        return FeatureLabel.IS_TEMPLATE.name();
    }

    /**
     * @return 优先级
     */
    @Override
    public int getPriority() {
        return ContextPriorityEnum.SYNTAX_FEATURES_TEMPLATE_FUNCTION.getPriority();
    }
}

/*
 * Decides whether a function's return type is complex. It filters out void and basic types first,
 * then matches the whole signature against a regular expression.
 */
package com.huawei.utcore.cxx.feature.strategy.returnfeatureanalyzer;

import com.huawei.utcore.cxx.bean.FeatureLabel;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.feature.FunctionTypeStrategy;
import com.huawei.utcore.cxx.feature.strategy.ContextPriorityEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Return types are classified by text: any signature containing "void " before its parameter list,
 * starting with a basic type name, or failing the pattern is not complex.
 */
public class ComplexReturnTypeStrategy implements FunctionTypeStrategy {
    /**
     * Accepts a type made of word characters and colons, then whitespace, optional '*' then '&',
     * up to two "X::" qualifiers, a name, and a parenthesized tail that ends the string.
     * "std::string Foo::GetName()" matches, but "const std::string& Foo::GetName() const" does
     * not.
     */
    private static String complexTypePattern = "^[\\w:]+\\s+\\**\\&*\\s*(\\w+::)?(\\w+::)?\\w+\\s*\\(.*\\)$";

    @Override
    public boolean matches(HarmonyCppContextInfo parsedCxxInfo) {
        String functionSignature = parsedCxxInfo.getSourceMethodSignature();
        if ("".equals(functionSignature)
                || functionSignature.substring(0, Math.max(functionSignature.indexOf('('), 0)).contains("void ")) {
            return false;
        }

        // 基本类型列表，你可以根据需要扩展这个列表
        String[] basicTypes = {"int", "float", "double", "char", "bool", "short", "long", "unsigned", "signed"};
        for (String basicType : basicTypes) {
            // This is a prefix test, so "int32_t Foo()" or "longName Foo()" also stops here.
            if (functionSignature.startsWith(basicType)) {
                return false;
            }
        }
        Pattern pattern = Pattern.compile(complexTypePattern);
        Matcher matcher = pattern.matcher(functionSignature);
        return matcher.matches();
    }

    @Override
    public String getType() {
        return FeatureLabel.RETURNS_COMPLEX_TYPE.name();
    }

    @Override
    public int getPriority() {
        return ContextPriorityEnum.RETURN_TYPE_FEATURES_COMPLEX_RETURN.getPriority();
    }
}

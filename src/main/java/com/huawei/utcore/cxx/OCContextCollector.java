package com.huawei.utcore.cxx;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.datacollect.ClassInfoRetriever;
import com.huawei.utcore.cxx.datacollect.FileInfoRetriever;
import com.huawei.utcore.cxx.datacollect.FunctionInfoRetriever;
import com.huawei.utcore.cxx.feature.FunctionAnalyzer;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Obtain code context information.
 */
public class OCContextCollector {
    private static final FunctionAnalyzer ANALYZER = FunctionAnalyzer.getInstance();

    /**
     * Get code context information.
     *
     * @param method OCFunctionDefinition type
     * @return Code context object
     */
    public static HarmonyCppContextInfo analyzeMethod(OCFunctionDefinition method) {
        // A new object is returned even when a step throws, so callers always get a non-null
        // result that may be only partly filled.
        HarmonyCppContextInfo contextInfo = new HarmonyCppContextInfo();
        try {
            // Extract file information.
            FileInfoRetriever.retrieveFileInfo(method.getContainingFile(), contextInfo);

            // Obtain test file information corresponding to the source method.
            FileInfoRetriever.retrieveClassTest(method, contextInfo);

            // Extract class information
            ClassInfoRetriever.retrieveClassInfo(method, contextInfo, true);

            // Method information is extracted.
            FunctionInfoRetriever.retrieveFunctionInfo(method, contextInfo, true);

            // According to the data information obtained from the preceding steps, analyze the function features.
            contextInfo = ANALYZER.analyzeFunctionFeatures(contextInfo);
        } catch (Exception e) {
            // Any failure is logged and swallowed; the steps that ran before it keep their data in
            // the returned object.
            LogUtil.error("analyzeMethod: retrieve error: " + method.getName(), e);
        }
        return contextInfo;
    }

    /**
     * Get code context information.
     *
     * @param method OCFunctionDefinition type
     * @param isHarmony Whether the project is harmony
     * @return Code context object
     */
    public static HarmonyCppContextInfo analyzeMethod(OCFunctionDefinition method, boolean isHarmony) {
        // Harmony projects take the full path, including the test-file lookup; the other path
        // skips it and passes false to the class and function retrievers.
        if (isHarmony) {
            return analyzeMethod(method);
        }
        HarmonyCppContextInfo contextInfo = new HarmonyCppContextInfo();
        try {
            // Extract file information.
            FileInfoRetriever.retrieveFileInfo(method.getContainingFile(), contextInfo);

            // Extract class information
            ClassInfoRetriever.retrieveClassInfo(method, contextInfo, false);

            // Method information is extracted.
            FunctionInfoRetriever.retrieveFunctionInfo(method, contextInfo, false);

            // According to the data information obtained from the preceding steps, analyze the function features.
            contextInfo = ANALYZER.analyzeFunctionFeatures(contextInfo);
        } catch (Exception e) {
            LogUtil.error("analyzeMethod: retrieve error: " + method.getName(), e);
        }
        return contextInfo;
    }

    /**
     * Get code context information.
     *
     * @param method OCFunctionDefinition type
     * @return Code context object
     */
    public static HarmonyCppContextInfo analyzeMethodWithoutTest(OCFunctionDefinition method) {
        // Same as the one-argument analyzeMethod but without the test-file lookup, while still
        // passing true to the class and function retrievers.
        HarmonyCppContextInfo contextInfo = new HarmonyCppContextInfo();
        try {
            // Extract file information.
            FileInfoRetriever.retrieveFileInfo(method.getContainingFile(), contextInfo);

            // Extract class information
            ClassInfoRetriever.retrieveClassInfo(method, contextInfo, true);

            // Method information is extracted.
            FunctionInfoRetriever.retrieveFunctionInfo(method, contextInfo, true);

            // According to the data information obtained from the preceding steps, analyze the function features.
            contextInfo = ANALYZER.analyzeFunctionFeatures(contextInfo);
        } catch (Exception e) {
            LogUtil.error("analyzeMethodWithoutTest: retrieve error: " + method.getName(), e);
        }
        return contextInfo;
    }

    /**
     * Falls back to the method name in camel case when the class name is empty or null.
     */
    private static String getClassName(HarmonyCppContextInfo contextInfo) {
        return StringUtils.isEmpty(contextInfo.getSourceClassName()) ? underscoreToCamel(
            contextInfo.getSourceMethodName()) : contextInfo.getSourceClassName();
    }

    /**
     * Splits on underscores, drops empty pieces and upper-cases the first letter of each piece
     * without changing the rest, e.g. "get_user_id" becomes "GetUserId" and "__a_b" becomes "AB";
     * null or empty input gives "".
     */
    private static String underscoreToCamel(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        return Arrays.stream(str.split("_"))
            .filter(StringUtils::isNotEmpty)
            .map(string -> {
                if (string.length() > 1) {
                    return string.substring(0, 1).toUpperCase(Locale.ROOT) + string.substring(1);
                } else {
                    return string.toUpperCase(Locale.ROOT);
                }
            }).collect(Collectors.joining(""));
    }

    /**
     * Get code context information.
     *
     * @param element PsiElement type
     * @return Code context object
     */
    public static HarmonyCppContextInfo analyzeMethod(PsiElement element) {
        HarmonyCppContextInfo contextInfo = new HarmonyCppContextInfo();
        // Anything other than a function definition, null included, yields an empty context object
        // instead of an exception.
        if (!(element instanceof OCFunctionDefinition)) {
            LogUtil.info("analyzeMethod: Current PsiElement is not OCFunctionDefinition type. Please check again!");
            return contextInfo;
        }
        OCFunctionDefinition method = (OCFunctionDefinition)element;
        return analyzeMethod(method);
    }

    /**
     * Get code context information and Return HarmonyCppContextInfo.
     *
     * @param element PsiElement type
     * @param isHarmony Whether the project is harmony
     * @return Code context object
     */
    public static HarmonyCppContextInfo analyzeMethod(PsiElement element, boolean isHarmony) {
        HarmonyCppContextInfo contextInfo = new HarmonyCppContextInfo();
        if (!(element instanceof OCFunctionDefinition)) {
            LogUtil.info("analyzeMethod: Current PsiElement is not OCFunctionDefinition type. Please check again!");
            return contextInfo;
        }
        OCFunctionDefinition method = (OCFunctionDefinition)element;
        return analyzeMethod(method, isHarmony);
    }
}

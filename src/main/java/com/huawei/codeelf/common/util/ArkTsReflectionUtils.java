package com.huawei.codeelf.common.util;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls into the ArkTS unit-test support, which is loaded only where the ArkTS language plug-in is: it is looked up
 * by name, so this class also loads where it is missing.
 */
public final class ArkTsReflectionUtils {
    private static final Logger log = LoggerFactory.getLogger(ArkTsReflectionUtils.class);

    private static final String ANALYZE_UTIL = "com.huawei.utcore.arkts.utils.ArkTsAnalyzeUtil";

    private ArkTsReflectionUtils() {
    }

    /**
     * The number of test cases in the ArkTS test code; 0 where the ArkTS support is missing or fails.
     */
    public static long convertAndCountTestCases(String testCaseString, String language) {
        try {
            // Looked up on every call with this class's loader. Passing true runs the class's
            // static initialisation.
            Method method = Class.forName(ANALYZE_UTIL, true, ArkTsReflectionUtils.class.getClassLoader())
                .getMethod("convertAndCountTestCases", String.class, String.class);
            // The method is static, so there is no receiver. Any Number result is converted to a
            // long.
            return ((Number) method.invoke(null, testCaseString, language)).longValue();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            log.warn("count ArkTS test cases failed: {}", e.toString());
            return 0L;
        }
    }
}

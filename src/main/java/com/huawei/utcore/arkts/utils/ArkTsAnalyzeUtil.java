/*
 * Counts the test cases in a piece of test source. convertAndCountTestCases only logs a language
 * outside ArkTS, JavaScript and TypeScript; it still counts the text the same way for any
 * language.
 */
package com.huawei.utcore.arkts.utils;

import com.google.common.collect.Lists;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.util.text.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * ArkTsAnalyzeUtil <br/>
 * tool class
 *
 */
public class ArkTsAnalyzeUtil {
    private static final String FUNCTION_IT = " it(";

    /**
     * convert And Count TestCases.
     *
     * @param testCaseString string
     * @param language       language
     * @return count of test cases
     */
    public static long convertAndCountTestCases(String testCaseString, String language) {
        List<String> processRange = Lists.newArrayList(Language.ARKTS.getValue(),
                Language.JAVASCRIPT.getValue(),
                Language.TYPESCRIPT.getValue());
        if(!processRange.contains(language)){
            LogUtil.info("convertAndCountTestCases: Language {} is not support.", language);
        }
        return countByRegex(testCaseString);
    }

    private static long countByRegex(String text) {
        // Null or empty text yields 0.
        if (Strings.isEmpty(text)) {
            return 0;
        }
        // Counts lines, not calls: each line containing " it(" adds one. For example, "  it('a',
        // () => {" counts, while a line beginning with "it(" and no leading space does not.
        return Arrays.stream(text.split("\n"))
                .filter(snippet -> snippet.contains(FUNCTION_IT))
                .count();
    }
}

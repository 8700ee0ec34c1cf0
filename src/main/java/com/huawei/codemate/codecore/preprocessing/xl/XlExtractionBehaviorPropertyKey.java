/*
 * Holds a property key string for the extraction behaviour switches.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

/**
 * 跨文件提取行为开关属性key
 *
 */
public class XlExtractionBehaviorPropertyKey {
    public static final String ENABLE_UNUSED_IMPORT = "xl.contextextraction.enableunused";
}

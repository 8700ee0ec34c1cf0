/*
 * Lazily builds one shared table mapping language to scenario to extractor, and hands out
 * extractors from it. Java gets three scenario entries, while the default language has only
 * general_gen. When supported, the table is also passed to ReflectService.addArkTSXlExtractor.
 * Lookups that find nothing return a new NullXlExtractor rather than null.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.huawei.codemate.codecore.service.ReflectService;
import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.huawei.localcore.common.xl.XlExtractor;

import java.util.HashMap;
import java.util.Map;

/**
 * xl提取器工厂
 *
 */
public class XlExtractorFactory {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built factory to
     * other threads.
     */
    private static volatile XlExtractorFactory factory;

    private Map<String, Map<String, XlExtractor>> extractors = new HashMap<>();

    private XlExtractorFactory() {
        Map<String, XlExtractor> javaExtractorMapping = new HashMap<>();
        javaExtractorMapping.put("general_gen", new JavaXlExtractor());
        javaExtractorMapping.put("entire_line_completion", new JavaEntireLineXlExtractor());
        javaExtractorMapping.put("half_line_completion", new JavaHalfLineXlExtractor());
        extractors.put("java", javaExtractorMapping);

        Map<String, XlExtractor> defaultExtractorMapping = new HashMap<>();
        defaultExtractorMapping.put("general_gen", new NullXlExtractor());
        extractors.put("default", defaultExtractorMapping);

        if (PluginInfoUtils.supportArkTs()) {
            ReflectService.getInstance().addArkTSXlExtractor(extractors);
        }
    }

    /**
     * 获取单例对象
     * 
     * @return 单例对象
     */
    public static XlExtractorFactory getInstance() {
        if (factory == null) {
            synchronized (XlExtractorFactory.class) {
                if (factory == null) {
                    factory = new XlExtractorFactory();
                }
            }
        }
        return factory;
    }

    /**
     * Only Java with the Java plugin enabled gets a real extractor, the general_gen one; every
     * other language gets a NullXlExtractor here, whatever the table holds.
     */
    public XlExtractor getExtractor(String langIdentifier) {
        if ("java".equals(langIdentifier) && CommonUtil.hasEnableJavaPlugin()) {
            Map<String, XlExtractor> mapping = extractors.getOrDefault(langIdentifier, extractors.get("default"));
            return mapping.getOrDefault("general_gen", new NullXlExtractor());
        }
        return new NullXlExtractor();
    }

    /**
     * Unknown languages fall back to the default map, whose only entry is itself a
     * NullXlExtractor, so they always get one; a known language with an unlisted scenario does
     * too.
     */
    public XlExtractor getExtractorByLangAndScenario(String langIdentifier, String scenario) {
        Map<String, XlExtractor> mapping = extractors.getOrDefault(langIdentifier, extractors.get("default"));
        return mapping.getOrDefault(scenario, new NullXlExtractor());
    }
}

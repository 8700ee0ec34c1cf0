/*
 * Maps scenario identifiers to shared extractor instances and hands one out per request, falling
 * back to the general extractor for unknown keys. The single factory is created lazily on the
 * first getInstance call. Its map is filled once in the private constructor and is only read after
 * that.
 */
package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

import java.util.HashMap;
import java.util.Map;

/**
 * TaskSpecificXlFactory 任务特征提取工厂
 */
public class TaskSpecificXlFactory {
    /**
     * volatile ensures that threads reading this field outside the lock see a fully constructed
     * instance.
     */
    private static volatile TaskSpecificXlFactory factory;

    private Map<String, TaskSpecificXlExtractor> taskSpecificXlExtractorMap;

    private TaskSpecificXlFactory() {
        taskSpecificXlExtractorMap = new HashMap<>();
        taskSpecificXlExtractorMap.put(ScenarioIdentifiers.JAVA_DOC_COMMENT_GENERATION, new JavaDocGenXlExtractor());
        // The inner-comment and end-of-line-inner scenarios use the same extractor class, with one
        // instance each.
        taskSpecificXlExtractorMap.put(ScenarioIdentifiers.JAVA_CS_INNER_GENERATION, new JavaCSEOLInnerGenXlExtractor());
        taskSpecificXlExtractorMap.put(ScenarioIdentifiers.JAVA_EOL_INNER_GENERATION, new JavaCSEOLInnerGenXlExtractor());
        taskSpecificXlExtractorMap.put(ScenarioIdentifiers.JAVA_EOL_END_GENERATION, new JavaEOLComGenXlExtractor());
        taskSpecificXlExtractorMap.put(ScenarioIdentifiers.GENERAL_GENERATION, new NoneExtractor());
    }

    /**
     * getInstance 获取单例模式的 xl 任务特征提取工厂
     *
     * @return TaskSpecificXlFactory 的实例
     */
    public static TaskSpecificXlFactory getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating a factory.
        if (factory == null) {
            synchronized (TaskSpecificXlFactory.class) {
                if (factory == null) {
                    factory = new TaskSpecificXlFactory();
                }
            }
        }
        return factory;
    }

    /**
     * getExtractor 获取 TaskSpecificXlExtractor 对象
     *
     * @param scenarioIdentifier 场景标识符
     * @return 对应的 TaskSpecificXlExtractor 实例
     */
    public TaskSpecificXlExtractor getExtractor(String scenarioIdentifier) {
        // Unknown or null identifiers fall back to the NoneExtractor stored under "general_gen";
        // e.g. "entire_line_completion" has no entry, so it yields an empty map.
        return taskSpecificXlExtractorMap.getOrDefault(scenarioIdentifier, taskSpecificXlExtractorMap.get(ScenarioIdentifiers.GENERAL_GENERATION));
    }
}

/*
 * Holds task parameters for one project ID at a time in a single shared instance. getInstance
 * creates that instance on first use, addCache replaces whatever was stored, and getParameter
 * reads it back.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务参数缓存类
 */
public class TaskParameterCache {
    private static final Logger log = LoggerFactory.getLogger(TaskParameterCache.class);

    private static TaskParameterCache taskParameterCache;

    private final Map<String, Map<String, Object>> cacheMap = new ConcurrentHashMap<>();

    private static final Object mutex = new Object();

    // 不能在外部被实例化
    private TaskParameterCache() {

    }

    public static TaskParameterCache getInstance() {
        // The null check and the creation both run inside the lock, so concurrent first calls end
        // up sharing one instance.
        synchronized (mutex) {
            if (taskParameterCache == null) {
                taskParameterCache = new TaskParameterCache();
            }
        }
        return taskParameterCache;
    }

    public void addCache(String projectId, Map<String, Object> taskParameter) {
        log.debug("add cache, projectId: {}, cacheMap: {}", projectId, taskParameter);
        // Clearing before the put keeps only the latest projectId, so a lookup for any earlier ID
        // returns null.
        cacheMap.clear();
        cacheMap.put(projectId, taskParameter);
    }

    public Map<String, Object> getParameter(String projectId) {
        log.debug("get cache, projectId: {}", projectId);
        return cacheMap.get(projectId);
    }
}

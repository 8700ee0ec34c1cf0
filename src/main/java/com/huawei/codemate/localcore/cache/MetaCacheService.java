package com.huawei.codemate.localcore.cache;

/**
 * Cache Meta Service Interface
 */

public interface MetaCacheService {
    /**
     * Check the scenario and trigger mode
     *
     * @param triggerType trigger type
     * @return check result.true legal, false illegal
     */
    boolean checkTriggerType(String triggerType);

    /**
     * Add a local cache. Use pair mode
     *
     * @param key key
     * @param content context information
     * @param triggerType trigger type
     */
    void insertCache(String key, CacheItem content, String triggerType);

    /**
     * Delete a cached item
     *
     * @param key key
     * @param triggerType trigger type
     */
    void deleteKey(String key, String triggerType);
}

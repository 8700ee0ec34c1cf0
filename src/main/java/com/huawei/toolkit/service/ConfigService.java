/*
 * Reads config/config.json from the classpath once, when the eager singleton is built, into a
 * string map. getConfigValue serves that map and returns "" for unknown keys.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置服务类，可通过该类获取config.json文件中定义的配置值
 * <p>
 * 创建实例时自动读取配置文件
 *
 */
public class ConfigService {
    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);
    // 单例
    private static final ConfigService INSTANCE = new ConfigService();
    private HashMap<String, String> configMap;

    private ConfigService() {
        // The empty map is created before init, so if reading fails it stays in place. Lookups
        // then return "" instead of failing on a null map.
        configMap = new HashMap<>();
        init();
    }

    public static ConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * 根据配置项key获取value，如果key不存在返回空字符串
     *
     * @param key 配置项key
     * @return value
     */
    public String getConfigValue(String key) {
        return configMap.getOrDefault(key, "");
    }

    /**
     * 从配置文件读取所有配置
     */
    private void init() {
        try (InputStream fileInputSteam = ConfigService.class.getClassLoader().getResourceAsStream("config/config.json")) {
            configMap = CommonUtil.OBJECT_MAPPER.readValue(fileInputSteam, HashMap.class);
        } catch (IOException exception) {
            // The exception is only logged, so the service starts with no settings loaded.
            log.error("[EXCEPTION] Init config got IOException!");
        }
    }
}

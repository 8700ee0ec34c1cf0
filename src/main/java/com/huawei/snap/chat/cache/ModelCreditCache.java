/*
 * Holds a process-wide singleton map from a model id to its list of credit rules. Writes ignore
 * blank ids and null lists. Reads return an empty list rather than null. matchCreditInterval scans
 * one model's rules in list order and returns the first rule whose input and output token ranges
 * both contain the given counts.
 */
package com.huawei.snap.chat.cache;

import com.huawei.snap.chat.agent.codeagent.vo.ModelCreditVO;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 模型积分缓存类，用于存储模型与积分规则的映射关系
 *
 */
public class ModelCreditCache {
    /**
     * 单例模式实例
     */
    private static final ModelCreditCache INSTANCE = new ModelCreditCache();

    /**
     * 缓存容器，key为modelId
     */
    private final ConcurrentHashMap<String, List<ModelCreditVO>> cache = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，防止外部实例化
     */
    private ModelCreditCache() {
        // 私有构造函数
    }

    /**
     * 获取单例实例
     *
     * @return ModelCreditCache实例
     */
    public static ModelCreditCache getInstance() {
        return INSTANCE;
    }

    /**
     * 添加或更新缓存
     *
     * @param modelId      模型ID（key）
     * @param creditCharge 积分规则列表（value）
     */
    public void put(String modelId, List<ModelCreditVO> creditCharge) {
        // Blank ids and null lists are dropped silently, so the map never holds a null value and
        // get can rely on that.
        if (StringUtils.isBlank(modelId) || creditCharge == null) {
            return;
        }
        // The list reference itself is stored, so later changes the caller makes to it show up in
        // get results.
        cache.put(modelId, creditCharge);
    }

    /**
     * 移除缓存
     *
     * @param modelId 模型ID（key）
     */
    public void remove(String modelId) {
        if (StringUtils.isBlank(modelId)) {
            return;
        }
        cache.remove(modelId);
    }

    /**
     * 检查缓存是否包含指定key
     *
     * @param modelId 模型ID（key）
     * @return 如果缓存中存在指定key，返回true；否则返回false
     */
    public boolean contains(String modelId) {
        if (StringUtils.isBlank(modelId)) {
            return false;
        }
        return cache.containsKey(modelId);
    }

    /**
     * 根据key获取积分规则列表
     *
     * @param modelId 模型ID（key）
     * @return 积分规则列表，如果key不存在则返回空列表
     */
    public List<ModelCreditVO> get(String modelId) {
        if (StringUtils.isBlank(modelId)) {
            return Collections.emptyList();
        }
        List<ModelCreditVO> result = cache.get(modelId);
        // Returns an empty immutable list on a miss, so callers and matchCreditInterval can
        // iterate without a null check.
        return result != null ? result : Collections.emptyList();
    }

    /**
     * 根据输入和输出token数量匹配积分区间
     *
     * @param modelId 模型ID（key）
     * @param inputTokens 输入token数量
     * @param outputTokens 输出token数量
     * @return 匹配的积分规则，如果没有匹配的规则则返回null
     */
    public ModelCreditVO matchCreditInterval(String modelId, int inputTokens, int outputTokens) {
        // Bounds are inclusive, and an upper bound of -1 means no limit; the first match in list
        // order wins. Example with rules [input 0..1000, output 0..-1] and [input 1001..-1, output
        // 0..-1]: for input 1500 and output 200, the first rule fails because 1500 > 1000, and the
        // second matches.
        List<ModelCreditVO> creditList = get(modelId);
        for (ModelCreditVO credit : creditList) {
            // 检查输入token是否在区间内
            boolean inputMatch = inputTokens >= credit.getInputFrom() && 
                    (credit.getInputTo() == -1 || inputTokens <= credit.getInputTo());
            
            // 检查输出token是否在区间内
            boolean outputMatch = outputTokens >= credit.getOutputFrom() && 
                    (credit.getOutputTo() == -1 || outputTokens <= credit.getOutputTo());
            
            // 只有输入和输出都匹配才返回该积分规则
            if (inputMatch && outputMatch) {
                return credit;
            }
        }
        // Null when the id is blank or unknown, or when no rule covers both counts.
        return null;
    }

    /**
     * 清空所有缓存
     */
    public void clear() {
        // Drops every model's rules at once; get then returns empty lists until put is called
        // again.
        cache.clear();
    }
}

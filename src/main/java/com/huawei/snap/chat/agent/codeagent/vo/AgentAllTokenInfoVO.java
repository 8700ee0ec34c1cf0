package com.huawei.snap.chat.agent.codeagent.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Agent 模型响应体中的所有的Token相关的详细信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentAllTokenInfoVO extends AgentMessagePayload {

    /**
     * Agent输出的每一轮对应的Token消耗
     */
    private TokenDetail tokenDetail;

    /**
     * Agent输出的每一轮的耗时
     */
    private TimeUsage timeUsage;

    /**
     * 累计的消息ID集合
     */
    private Set<String> accumulatedMessageIds = ConcurrentHashMap.newKeySet();

    /**
     * 累计的会话ID集合
     */
    private Set<String> accumulatedSessionIds = ConcurrentHashMap.newKeySet();

    /**
     * Agent 多轮输出的每一轮的上下文大小详情
     */
    private TokenContext tokenContext;

    /**
     * Agent 多轮输出缓存命中情况
     */
    private int cacheHitRatio;

    /**
     * Agent 多轮输出根据轮次累加的每一轮的Token消耗
     */
    private TokenDetail sessionTokenDetail;

    /**
     * Agent 多轮输出根据轮次累加的最后一次输出的消息ID
     */
    private String lastAssistantMessageId;

    /**
     * Agent 多轮输出的每一轮耗时
     */
    private JSONObject tokenUsageTimeRounds;

    /**
     * Agent 多轮输出的每一轮的Token详情
     */
    private JSONObject tokenUsageDetailRounds;

    /**
     * Agent 多轮输出的每一轮的Token消耗所对应的CREDITS
     */
    private JSONObject tokenUsageCreditsRounds;

    /**
     * Agent 累计Token消耗CREDITS
     */
    private CreditsVO credits;

    /**
     * Agent 会话所用模型ID
     */
    private String modelID;
}

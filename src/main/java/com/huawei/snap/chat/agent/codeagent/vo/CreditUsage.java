/*
 * Lombok-generated data holder for one credit usage record: its credit cost, per-kind token counts
 * and cache hit ratio.
 */
package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * CreditUsage VO
 */
@Data
public class CreditUsage {

    private String id;
    private String type;
    private double creditCost;
    private long promptTokenUsed;
    private long completionTokenUsed;
    private long cachedTokenUsed;
    private long totalTokenUsed;
    private double cacheHitRatio;
}

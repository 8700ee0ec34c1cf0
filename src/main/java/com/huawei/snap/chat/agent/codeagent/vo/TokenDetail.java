package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * token 明细
 */
@Data
public class TokenDetail {
    /**
     * 总数
     */
    private int total;

    /**
     * 输入
     */
    private int input;

    /**
     * 输出
     */
    private int output;

    /**
     * 缓存命中
     */
    private int cacheRead;
}

package com.huawei.snap.chat.agent.codeagent.vo;

import lombok.Data;

/**
 * 时间
 */
@Data
public class TimeUsage {
    /**
     * 开始时间
     */
    private Long created;

    /**
     * 结束时间
     */
    private Long completed;
}

package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * prompt 调试记录，写入 debugPrompt.xlsx 的一行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PromptDebugEntry {
    /**
     * 开始时间
     */
    private String startTime;

    /**
     * 结束时间
     */
    private String endTime;

    /**
     * 耗时（秒）
     */
    private long costTime;

    /**
     * prompt
     */
    private String prompt;

    /**
     * 回答
     */
    private String answer;
}

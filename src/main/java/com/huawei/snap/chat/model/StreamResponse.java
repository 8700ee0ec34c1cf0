package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 流式应答的一行
 */
@Data
public class StreamResponse extends CommonStreamResponse {
    /**
     * 应答id
     */
    private String id;

    /**
     * 类型
     */
    private String type;

    /**
     * 文本
     */
    private String text;

    /**
     * 序号
     */
    private int index;

    /**
     * 提示
     */
    private String prompt;

    /**
     * 错误码
     */
    private String errorCode;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 生成 token 数
     */
    private int completionTokens;
}

package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 提示词
 */
@Data
public class ChatPrompt {
    /**
     * 标题
     */
    private String title;
}

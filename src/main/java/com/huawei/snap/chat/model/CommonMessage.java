package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 通用消息
 */
@Data
public class CommonMessage {
    /**
     * 消息类型
     */
    private String type;

    /**
     * 消息内容
     */
    private String value;
}

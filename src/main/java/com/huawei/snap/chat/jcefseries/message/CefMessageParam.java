package com.huawei.snap.chat.jcefseries.message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 与浏览器页面交互的消息参数：请求 id、消息类型与负载
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CefMessageParam {
    /**
     * 请求 id，无则为空串
     */
    private String id;

    /**
     * 消息类型
     */
    private String type;

    /**
     * 负载
     */
    private Object payload;
}

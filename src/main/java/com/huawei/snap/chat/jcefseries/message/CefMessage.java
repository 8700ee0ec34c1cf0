package com.huawei.snap.chat.jcefseries.message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 浏览器页面发给 Java 的命令消息：命令名与参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CefMessage {
    /**
     * 命令名
     */
    private String command;

    /**
     * 命令参数
     */
    private CefMessageParam params;
}

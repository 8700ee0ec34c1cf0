package com.huawei.snap.chat.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑器选中文本消息，发送给 webview
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SelectedTextMessage extends CommonMessage {
    /**
     * 文件名
     */
    private String fileName;

    /**
     * 相对项目的文件路径
     */
    private String filePath;

    /**
     * 文件绝对路径
     */
    private String absolutePath;

    /**
     * 起始行（从 1 开始）
     */
    private int startLine;

    /**
     * 结束行（从 1 开始）
     */
    private int endLine;

    /**
     * 语言
     */
    private String language;

    /**
     * 选中起始偏移
     */
    private int startCharacter;

    /**
     * 选中结束偏移
     */
    private int endCharacter;
}

package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 上下文文件
 */
@Data
public class ContextFile {
    /**
     * 路径
     */
    private String packagePath;

    /**
     * 类名
     */
    private String className;

    /**
     * 内容
     */
    private String content;
}

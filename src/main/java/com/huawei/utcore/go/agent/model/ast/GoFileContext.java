package com.huawei.utcore.go.agent.model.ast;

import lombok.Data;

/**
 * 目标方法所在Go文件的上下文
 */
@Data
public class GoFileContext {
    /**
     * Plain holder: Lombok generates getters, setters, equals and toString.
     */
    private String filePath; // 文件路径
    private String fileName; // 文件名
    private String packageName; // 包名
    private String imports; // import 信息
}

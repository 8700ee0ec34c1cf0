/*
 * Holds one struct declaration the target method uses, with its package and file.
 */
package com.huawei.utcore.go.agent.model.ast;

import lombok.Data;

/**
 * 目标方法涉及的结构体定义
 */
@Data
public class GoStruct {
    private String packageName; // 结构体所在包名
    private String filePath; // 结构体所在文件路径
    private String text; // 结构体类型声明内容
}

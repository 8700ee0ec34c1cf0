/*
 * Carries one const block the target method uses, together with the package and file it came from.
 */
package com.huawei.utcore.go.agent.model.ast;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 目标方法所用的常量定义
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GoConst {
    private String packageName; // 常量所在包名
    private String filePath; // 常量所在文件路径
    private String text; // 常量定义内容（const 块）
}

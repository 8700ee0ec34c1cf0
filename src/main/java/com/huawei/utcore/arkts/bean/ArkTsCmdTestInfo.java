package com.huawei.utcore.arkts.bean;

import com.intellij.psi.PsiFile;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * cmd test 需要的信息
 */
@Data
@AllArgsConstructor
@Builder
public class ArkTsCmdTestInfo {

    /**
     * 模块名称
     */
    private String moduleName;

    /**
     * 测试类名
     */
    private String suiteName;

    /**
     * 测试方法
     */
    private String methodName;

    /**
     * 项目根目录
     */
    private String projectPath;

    /**
     * 测试文件
     */
    private PsiFile testFile;
}

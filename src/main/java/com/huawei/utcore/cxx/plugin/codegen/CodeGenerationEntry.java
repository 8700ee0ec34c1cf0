package com.huawei.utcore.cxx.plugin.codegen;

import com.huawei.utcore.common.log.UserActionType;
import com.intellij.psi.PsiFile;

/**
 * 类描述信息：代码生成入口
 */
public class CodeGenerationEntry {
    /**
     * generate
     *
     * @param file       要生成UT的文件
     * @param actionType 生成类型
     */
    public static void generateAndOpen(PsiFile file, UserActionType actionType) {

    }
}

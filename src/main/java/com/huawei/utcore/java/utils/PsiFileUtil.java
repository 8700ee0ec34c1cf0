package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.FileUtils;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/**
 * PsiFile 方面的工具类
 *
 */
public class PsiFileUtil {
    /**
     * 创建PsiJavaFile 并返回
     *
     * @param project  项目
     * @param fileName 文件名
     * @param text     代码内容
     * @return PsiJavaFile 对象
     */
    public static PsiFile createPsiJavaFile(Project project, String fileName, String text) {
        // The file is created with the Java language regardless of the extension in fileName.
        return FileUtils.createPsiFile(project, fileName, JavaLanguage.INSTANCE, text);
    }
}

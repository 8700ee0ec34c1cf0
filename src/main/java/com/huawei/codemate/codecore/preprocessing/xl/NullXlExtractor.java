package com.huawei.codemate.codecore.preprocessing.xl;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Does-nothing extractor: every method returns an empty or null result without touching its
 * arguments.
 */
public class NullXlExtractor implements XlExtractor {

    /**
     * 空实现：不从项目中抽取上下文，始终返回空列表
     */
    @Override
    public List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile currentFile, int
            offset, TaskCharacteristics characteristics,
                                                                 List<String> contextTypeList,
                                                                 XlContextFileCache cache) {
        return new ArrayList<>();
    }

    /**
     * 空实现：不获取定义语句的上下文，始终返回空字符串
     *
     * @param project 当前工程
     * @param currentFile  当前文件
     * @param startLine 起始行
     * @param endLine 结束行
     * @param includeComment 是否包含注释
     * @param includeBody 是否包含定义体
     * @param includeOtherFiles 是否包含其他文件
     * @param includeLibrary 是否包含库
     * @return 空字符串
     */
    public String getDefinitionContext(Project project, @NotNull PsiFile currentFile, int
            startLine, int endLine, boolean includeComment,
                                       boolean includeBody,
                                       boolean includeOtherFiles,
                                       boolean includeLibrary) {
        return "";
    }

    /**
     * 空实现：不提供函数补全所需的后文信息
     * @param psiFile 代码文件片段
     * @param caretOffset  光标位置
     * @return 始终返回null
     */
    @Override
    public Pair<String, String> getBelowTextForFunctionCompletion(@NotNull PsiFile psiFile, int caretOffset) {
        // Callers must handle null here; this is not an empty pair.
        return null;
    }
}

/*
 * Acts as the fallback extractor: for any input it returns a new, empty, mutable HashMap, so no
 * task-specific fields are added.
 */
package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用文本生成npu格式任务特征提取
 */
public class NoneExtractor implements TaskSpecificXlExtractor {
    @Override
    public Map<String, String> extract(Project project, PsiFile psiFile, int offSet, TaskCharacteristics characteristics) {
        return new HashMap<>();
    }
}

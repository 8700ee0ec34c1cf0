package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Map;

/**
 * TaskSpecificXlExtractor 任务特征提取接口
 */
public interface TaskSpecificXlExtractor {
    /**
     * extract，输入项目、文件、字符位置、以及任务特征，输出该文件内指定位置附近的程序Map
     *
     * @param project  一个项目中所有的环境和上下文信息
     * @param psiFile  一个被打开的文件（项目或文件描述符节点）
     * @param offSet   文件中的一个位置
     * @param characteristics 当前字符周围任务特征
     * @return 返回该文件内指定位置附近的程序Map
     */
    Map<String, String> extract(Project project, PsiFile psiFile, int offSet, TaskCharacteristics characteristics);
}

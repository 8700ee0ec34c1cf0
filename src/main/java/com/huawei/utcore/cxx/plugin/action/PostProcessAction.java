/*
 * IDE action that turns model-generated test code into a test file. It reads that code from a
 * response file and finds the named source function among the definitions in the selected PSI
 * file. On the UI thread it post-processes the code with CppPostProcessUtil for UT generation,
 * writes the result next to the source file, refreshes it and opens it. Begin and end
 * notifications report the elapsed time.
 */
package com.huawei.utcore.cxx.plugin.action;

import com.huawei.utcore.common.bean.TaskTypeEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;

import java.io.File;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * ut插入的后置工作
 */
public class PostProcessAction extends AnAction {

    /**
     * 构造方法
     */
    public PostProcessAction() {
        I18nBundle.message("ut.post.process");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent actionEvent) {
        Project project = actionEvent.getProject();
        if (project == null) {
            return;
        }
        VirtualFile virtualFile = actionEvent.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            return;
        }
        // The PSI file may be null even when a VirtualFile exists; postProcess returns early in
        // that case.
        PsiFile testFile = actionEvent.getData(CommonDataKeys.PSI_FILE);
        postProcess(testFile);
    }

    private void postProcess(PsiFile baseFile) {
        // 后置处理
        if (baseFile == null) {
            return;
        }

        final Project project = baseFile.getProject();
        // The start time is taken before invokeLater, so the reported duration includes the time
        // the task waits in the UI queue.
        long start = System.currentTimeMillis();
        CommonUtil.notificationInfo("post process begin: " + baseFile.getName(), project);

        // 获取大模型生成的测试代码, 路径需要开发者自行补充
        String testCodeFilePath = "".replace("\\", "/");
        File responseFile = new File(testCodeFilePath);
        String code = FileUtils.getFileContent(responseFile);
        // 源函数名, 需要开发者自行补充
        String srcName = "";
        // 在当前文件中查找源函数定义
        Optional<OCFunctionDefinition> functionDefinition = PsiTreeUtil.findChildrenOfType(baseFile, OCFunctionDefinition.class)
                .stream().filter(ocFunctionDefinition -> srcName.equals(ocFunctionDefinition.getSymbolName()))
                .findFirst();
        // A missing function only raises a notification; execution continues, but nothing is
        // written because the insert step below needs a match.
        if (functionDefinition.isEmpty()) {
            CommonUtil.notificationInfo(String.format("%s no method found", baseFile.getName()), project);
        }
        // The path is read here, outside the later lambda, which captures it as a final local.
        String srcFilePath = baseFile.getVirtualFile().getPath();
        // 插入代码到测试文件中
        if (functionDefinition.isPresent()) {
            PsiElement method = functionDefinition.get();
            // Post-processing, the file write and opening the editor are deferred to the UI thread
            // via invokeLater.
            ApplicationManager.getApplication().invokeLater(() -> {
                String postProcessedText = CppPostProcessUtil.postProcess(code, method, TaskTypeEnum.UT_GENERATE);

                // The test file goes into the source file's directory, e.g. "/proj/src/calc.cpp"
                // with source name Add gives "/proj/src/Add_test.cpp". VirtualFile paths use '/',
                // so lastIndexOf("/") finds the directory.
                String dealWithPostProcessedText = srcFilePath.substring(0, srcFilePath.lastIndexOf("/")) + "/" + srcName + "_test.cpp";
                File file = new File(dealWithPostProcessedText);
                FileUtils.writeFile(file, postProcessedText);
                VirtualFile virtualFile = FileUtils.getVirtualFile(file, true);
                // The freshly written file is refreshed before opening so the editor shows its new
                // content.
                FileUtils.forceSyncRefresh(virtualFile);
                FileUtils.openFile(virtualFile, project);

                long end = System.currentTimeMillis();
                CommonUtil.notificationInfo(String.format("post process end: %s, %sms", baseFile.getName(), end - start), project);
            });
        }
    }
}

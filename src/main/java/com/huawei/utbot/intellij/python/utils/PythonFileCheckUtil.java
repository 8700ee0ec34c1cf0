/*
 * Decides which availability outcome applies to the file selected in an IDE action event, running
 * checks in a fixed order and returning the first that matches. The order runs from presence of a
 * file, directory, Python file, and project source outside libraries, to test file, then whether
 * any functions are found. Only the test-file outcome also disables the event's presentation.
 */
package com.huawei.utbot.intellij.python.utils;

import com.huawei.utbot.intellij.python.entity.PyAvailabilityEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.testIntegration.TestFinderHelper;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFunction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PythonFileCheckUtil {

    public static PyAvailabilityEnum checkAvailability(@NotNull AnActionEvent event){
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        //文件不存在
        if (virtualFile == null) {
            return PyAvailabilityEnum.NOT_A_FILE;
        }

        //选到了文件夹
        if(virtualFile.isDirectory()){
            return PyAvailabilityEnum.NOT_SUPPORTED_DIRECTORY;
        }

        // A null PSI file fails the instanceof test below and yields NOT_A_PYTHON.
        PsiFile psiFile = event.getData(CommonDataKeys.PSI_FILE);

        //不是python文件
        if (!(psiFile instanceof PyFile)) {
            return PyAvailabilityEnum.NOT_A_PYTHON;
        }

        //file is not in the modules source path
        if(!PythonUtils.isProjectFileExcludeLib(psiFile)){
            return PyAvailabilityEnum.NOT_SOURCE_FILE;
        }

        //选中文件为测试文件时，此交互将会被禁用
        boolean testFile = TestFinderHelper.isTest(psiFile);
        // This is the only branch that changes the presentation.
        if(testFile){
            event.getPresentation().setEnabled(false);
            return PyAvailabilityEnum.TEST_FILE;
        }

        // The cast relies on the earlier instanceof check, which returns for anything that is not
        // a PyFile, null included.
        List<PyFunction> allFunctions = PythonUtils.getAllFunctions((PyFile) psiFile);

        if (allFunctions.isEmpty()) {
            return PyAvailabilityEnum.NOT_SOURCE_FUNCTION;
        }

        return PyAvailabilityEnum.SUPPORTED;
    }
}

/*
 * Builds the expected path of the pitest HTML report for the file that contains a given method.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.io.File;

/**
 * MutationUtil
 *
 */
public class MutationUtil {
    /**
     * getPiTestReportFile
     *
     * @param sourceMethod Method to be analyzed
     * @return : File
     */
    public static File getPiTestReportFile(PsiMethod sourceMethod) {
        // A null method, or one with no module, gives null. A method that is not in a Java file
        // gives an empty File.
        if (sourceMethod == null) {
            LogUtil.info("MutationUtil_getPiTestReportFile: null sourceMethod");
            return null;
        }
        Module module = ProjectUtil.getModule(sourceMethod);
        if (module == null) {
            LogUtil.info("MutationUtil_getPiTestReportFile: null module");
            return null;
        }
        ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
        VirtualFile[] contentRoots = rootManager.getContentRoots();
        // The module's first content root is the base. A module with no content roots throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        String root = contentRoots[0].getPath();
        StringBuilder reportFilePath = new StringBuilder(root + "/target/pit-reports/");
        PsiFile containingFile = sourceMethod.getContainingFile();
        if (!(containingFile instanceof PsiJavaFile)) {
            return new File("");
        }
        PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
        reportFilePath
                .append(ReadAction.compute(psiJavaFile::getPackageName))
                .append(File.separator)
                .append(psiJavaFile.getName())
                .append(".html");
        return new File(reportFilePath.toString());
    }
}

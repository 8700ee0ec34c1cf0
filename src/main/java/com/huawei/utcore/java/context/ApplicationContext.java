/*
 * Holds two process-wide static sets, of PSI files and of projects; the getters return the live
 * sets, not copies, so any caller can change them.
 */
package com.huawei.utcore.java.context;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.HashSet;
import java.util.Set;

public class ApplicationContext {
    public static Set<PsiFile> getRunFiles() {
        return runFiles;
    }

    private static Set<PsiFile> runFiles = new HashSet<>();

    public static Set<Project> getRunProjects() {
        return runProjects;
    }

    private static Set<Project> runProjects = new HashSet<>();
}

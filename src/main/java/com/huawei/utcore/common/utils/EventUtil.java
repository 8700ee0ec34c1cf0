/*
 * Pulls context out of an IntelliJ action event, wrapping each lookup in an Optional so absent
 * data yields empty instead of null. Most methods read a single data key from the event;
 * parsePsiDirectory combines the selected virtual file with the project's PsiManager, and
 * parsePsiMethod and parsePsiClass go through the event's editor and delegate to EditorUtil, so
 * they resolve from the caret position rather than from the selected element.
 */
package com.huawei.utcore.common.utils;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.util.Optional;

public class EventUtil {
    public static Optional<Project> parseProject(AnActionEvent event) {
        return Optional.ofNullable(event.getProject());
    }

    public static Optional<Module> parseModule(AnActionEvent event) {
        return Optional.ofNullable(event.getData(PlatformDataKeys.MODULE));
    }

    public static Optional<PsiElement> parsePsiElement(AnActionEvent event) {
        // PSI_ELEMENT is the element the event carries, which can differ from the caret-based
        // results of parsePsiMethod and parsePsiClass.
        PsiElement psiElement = event.getData(CommonDataKeys.PSI_ELEMENT);
        return Optional.ofNullable(psiElement);
    }

    public static Optional<VirtualFile> parseVirtualFile(AnActionEvent event) {
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        return Optional.ofNullable(virtualFile);
    }

    public static Optional<PsiDirectory> parsePsiDirectory(AnActionEvent event) {
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        // Both a file and a project are needed; findDirectory gives null when no directory matches
        // the file, which becomes an empty Optional.
        if (virtualFile == null) {
            return Optional.empty();
        }
        Project project = event.getProject();
        if (project == null) {
            return Optional.empty();
        }
        PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(virtualFile);
        return Optional.ofNullable(psiDirectory);
    }

    public static Optional<PsiFile> parsePsiFile(AnActionEvent event) {
        PsiFile psiFile = event.getData(CommonDataKeys.PSI_FILE);
        return Optional.ofNullable(psiFile);
    }

    public static Optional<Editor> parseEditor(AnActionEvent event) {
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        return Optional.ofNullable(editor);
    }

    public static Optional<PsiMethod> parsePsiMethod(AnActionEvent event) {
        // flatMap is needed because EditorUtil already returns an Optional, so an event without an
        // editor and a caret outside any method both end as empty.
        return parseEditor(event).flatMap(EditorUtil::parsePsiMethod);
    }

    public static Optional<PsiClass> parsePsiClass(AnActionEvent event) {
        return parseEditor(event).flatMap(EditorUtil::parsePsiClass);
    }
}

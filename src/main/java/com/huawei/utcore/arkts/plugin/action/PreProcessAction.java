/*
 * Adds an IDE action that, inside DevEco only, collects ArkTS, TypeScript and JavaScript
 * functions, turns each into an ArkTsContextInfo and appends it as one JSON line to
 * functionField.jsonl under the project base path. actionPerformed picks one of three scopes in a
 * fixed order: a selected directory, then a selected file with no editor open, then the function
 * at the editor caret. Every scope ends in dealWithJavaScriptFunction, which builds the function
 * text and context info and passes them to a callback that calls writeField2File. Each file is
 * opened through FileUtils before its functions are read and closed afterwards.
 */
package com.huawei.utcore.arkts.plugin.action;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.utcore.arkts.bean.ArkTsContextInfo;
import com.huawei.utcore.arkts.bean.ChatActionAvailableEnum;
import com.huawei.utcore.arkts.utils.ArkTsContextUtil;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.EditorUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LanguageUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiBinaryFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Action to generate set function field type info into file
 */
public class PreProcessAction extends AnAction {
    /**
     * Language names accepted by isValidFile, compared against what LanguageUtil returns for a
     * file extension.
     */
    private static final Set<String> LANGUAGES = new HashSet<String>() {
        {
            add("arkts");
            add("typescript");
            add("javascript");
        }
    };

    /**
     * PreProcessAction
     */
    public PreProcessAction() {
        // The action's menu text comes from the i18n bundle key, not from a literal.
        super(I18nBundle.message("ut.pre.process"));
    }

    /**
     * Outside DevEco the action is hidden entirely; inside DevEco it stays visible but is enabled
     * only when the event carries a project.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        if (!PluginInfoUtils.isInDeveco()) {
            e.getPresentation().setVisible(false);
            return;
        } else {
            e.getPresentation().setEnabled(e.getProject() != null);
        }
    }

    @Override
    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        super.beforeActionPerformedUpdate(e);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // With no project nothing runs, so every branch below can rely on a non-null project.
        Project project = e.getProject();
        if (project != null) {
            // for directory
            DataContext dataContext = e.getDataContext();
            final VirtualFile vf = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
            // The directory check comes first so a folder picked in the project view is processed
            // recursively and never falls through to the file or caret branches.
            if (vf != null && vf.isDirectory()) {
                PsiElement psiElement = (PsiElement) CommonDataKeys.PSI_ELEMENT.getData(dataContext);
                if (psiElement instanceof PsiDirectory) {
                    processForDir((PsiDirectory) psiElement);
                    return;
                }
            }
            // for selected file
            Editor editor = (Editor) e.getData(CommonDataKeys.EDITOR);
            PsiFile psiFile = (PsiFile) e.getData(CommonDataKeys.PSI_FILE);
            // A null editor separates a file chosen in the project view from an open editor; the
            // file is re-resolved from its VirtualFile, opened for the read and then closed again.
            if (vf != null && psiFile != null && editor == null) {
                PsiManager psiManager = PsiManager.getInstance(project);
                PsiFile file = psiManager.findFile(vf);
                FileUtils.openFile(vf, project);
                processForFile(file);
                FileUtils.closeFile(vf, project);
                return;
            }
            // cursor in file
            processForClick(editor);
        }
    }

    /**
     * Null and binary files are rejected before the extension is read; otherwise the extension is
     * mapped to a language name, and only names in LANGUAGES pass.
     */
    private Boolean isValidFile(PsiFile file) {
        if (file == null) {
            return false;
        }
        if (file instanceof PsiBinaryFile) {
            return false;
        }
        VirtualFile virtualFile = file.getVirtualFile();
        String extension = virtualFile.getExtension();
        String language = LanguageUtil.getLanguageFromExt(extension);
        return LANGUAGES.contains(language);
    }

    /**
     * Depth-first walk that adds the valid files of each directory before recursing into its
     * subdirectories, so results arrive in that order in the caller's shared list.
     */
    private void getAllPsiFiles(PsiDirectory psiDirectory, List<PsiFile> psiFiles) {
        {
            for (PsiFile file : psiDirectory.getFiles()) {
                if (isValidFile(file)) {
                    psiFiles.add(file);
                }
            }
            for (PsiDirectory dir : psiDirectory.getSubdirectories()) {
                getAllPsiFiles(dir, psiFiles);
            }
        }
    }

    /**
     * Elements that are not JavaScriptFunction are skipped silently; Optional.of always holds a
     * value here, so the not-supported notification is never shown on this path.
     */
    private void checkArkTSFunctionByFile(PsiElement method, BiConsumer<String, ArkTsContextInfo> callFun) {
        if (!(method instanceof JavaScriptFunction)) {
            return;
        }
        Optional<JavaScriptFunction> javaScriptFunction = Optional.of((JavaScriptFunction) method);
        dealWithJavaScriptFunction(callFun, javaScriptFunction,
            () -> CommonUtil.notificationInfo(I18nBundle.message("deveco.arkts.not.support.tip"), method.getProject()));
    }

    /**
     * Shared by the file and caret paths: when a function is present, its text and parsed context
     * info both go to callFun; when it is absent, failAction runs instead.
     */
    private void dealWithJavaScriptFunction(BiConsumer<String, ArkTsContextInfo> callFun,
                                            Optional<JavaScriptFunction> javaScriptFunction, Runnable failAction) {
        javaScriptFunction.ifPresentOrElse(function -> {
            String functionText = ArkTsContextUtil.getFunctionText(function);
            ArkTsContextInfo arkTsContextInfo = ArkTsContextUtil.parseContextInfo(function);
            callFun.accept(functionText, arkTsContextInfo);
        }, failAction);
    }

    /**
     * Append mode means repeated runs add to the same file instead of replacing it, one JSON
     * object per line; an IOException is logged and not rethrown, and the finally block closes the
     * writer whenever it was created.
     */
    private void writeField2File(ArkTsContextInfo arkTsContextInfo, String filePath) {
        PrintWriter out = null;
        try {
            String jsonString = Constant.GSON.toJson(arkTsContextInfo);
            out = new PrintWriter(new FileWriter(filePath, true));
            out.write(jsonString + "\n");
            LogUtil.info("FieldDraw writeField arkTsContextInfo: {}", jsonString);
        } catch (IOException e) {
            LogUtil.error("writeField2File error", e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private void processForFile(PsiFile file) {
        if (file == null) {
            return;
        }
        // The output path is computed once per file and shared by every function callback for that
        // file.
        String filePath = getFilePath(file.getProject());
        ArkTsContextUtil.getAllMethodsByFile(file)
            .forEach(method -> checkArkTSFunctionByFile(method,
                (funcTxt, functionFieldModel) -> writeField2File(functionFieldModel, filePath)));
    }

    /**
     * Collects every valid file first and only then processes them one by one, opening and closing
     * each; one notification is shown after the whole tree is done.
     */
    private void processForDir(PsiDirectory psiDirectory) {
        if (psiDirectory == null) {
            return;
        }
        List<PsiFile> psiFiles = new ArrayList<>();
        // get all files under the psiDirectory
        getAllPsiFiles(psiDirectory, psiFiles);
        // process every file
        for (PsiFile file : psiFiles) {
            FileUtils.openFile(file.getVirtualFile(), psiDirectory.getProject());
            processForFile(file);
            FileUtils.closeFile(file.getVirtualFile(), psiDirectory.getProject());
        }
        // Shown once after all files, even when no functions were found.
        CommonUtil.notificationWarning("所选文件字段提取完成", psiDirectory.getProject());
    }

    /**
     * Uses EditorUtil to find the JavaScriptFunction at the caret; when none is found nothing
     * happens, and when the editor's file is not valid an info notification is shown instead.
     */
    private void processForClick(Editor editor) {
        if (editor == null) {
            return;
        }
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        EditorUtil.parsePsiElement(editor, JavaScriptFunction.class)
            .ifPresent(javaScriptFunction -> {
                PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
                if (isValidFile(psiFile)) {
                    FileUtils.openFile(psiFile.getVirtualFile(), project);
                    String filePath = getFilePath(project);
                    checkClickArkTSFunction(javaScriptFunction,
                        (functionText, functionFieldModel) -> writeField2File(functionFieldModel, filePath));
                    FileUtils.closeFile(psiFile.getVirtualFile(), project);
                } else {
                    CommonUtil.notificationInfo(ChatActionAvailableEnum.NOT_EMPTY_TEXT.getDescription(), project);
                }
            });
    }

    private void checkClickArkTSFunction(JavaScriptFunction javaScriptFunction,
                                         BiConsumer<String, ArkTsContextInfo> callFun) {
        // ofNullable lets a null function route to the not-supported notification instead of the
        // parser.
        Optional<JavaScriptFunction> javaScriptFunctionOpt = Optional.ofNullable(javaScriptFunction);
        dealWithJavaScriptFunction(callFun, javaScriptFunctionOpt,
            () -> CommonUtil.notificationInfo(I18nBundle.message("deveco.arkts.not.support.tip"),
                javaScriptFunction.getProject()));
    }

    /**
     * Builds the output path from the project base path, for example base "/work/app" gives
     * "/work/app/functionField.jsonl".
     */
    private String getFilePath(Project project) {
        return project.getBasePath() + "/functionField.jsonl";
    }
}

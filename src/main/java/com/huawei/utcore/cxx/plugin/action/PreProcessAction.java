/*
 * IDE action that collects code context for C/C++ functions and stores it as JSON lines. What was
 * clicked picks the scope: a directory, a single file, or the function resolved from the editor.
 * Directory and file scopes append one JSON line per non-test function to
 * "<name>_all_code_context.jsonl". Function scope overwrites "<base>_codecontext.jsonl" with a
 * single line. Analysis runs in background tasks, and every PSI access there is wrapped in a read
 * action.
 */
package com.huawei.utcore.cxx.plugin.action;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.OCContextCollector;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.utils.CppCommonUtil;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.impl.OCFileImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * get code context action in right clicking menu
 */
public class PreProcessAction extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            LogUtil.info("actionPerformed: Project is null.");
            return;
        }
        VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            LogUtil.info("actionPerformed: VirtualFile is null.");
            return;
        }
        // Event data is read here; the analysis and file writing run as background tasks.
        processContent(virtualFile, e);
    }

    /**
     * Wraps the work in a cancellable Task.Backgroundable titled by the "ut.pre.process" message.
     * The progress indicator is never passed to the work.
     */
    private static void runInBackground(Project project, Runnable work) {
        ProgressManager.getInstance().run(new Task.Backgroundable(project, I18nBundle.message("ut.pre.process"), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                work.run();
            }
        });
    }

    private void processContent(VirtualFile virtualFile, @NotNull AnActionEvent e) {
        Project project = e.getProject();
        String path = virtualFile.getPath();
        // 以文件夹为维度全部预处理
        if (virtualFile.isDirectory() && e.getData(CommonDataKeys.PSI_ELEMENT) instanceof PsiDirectory) {
            String filePath = path + File.separator + virtualFile.getName() + "_" + "all_code_context.jsonl";
            // The output is created or emptied once, before any file is processed, because each
            // preProcess call below only appends.
            createFile(filePath);
            PsiDirectory directory = (PsiDirectory) e.getData(CommonDataKeys.PSI_ELEMENT);
            // The PSI file list is gathered inside one read action, keeping only project-source
            // files that are not C/C++ test files. Each file is then processed outside that
            // action, and preProcess takes its own read action.
            runInBackground(project, () -> ReadAction.compute(() -> CppFileUtil.getAllPsiFiles(directory).stream()
                    .filter(psiFile -> psiFile.isInProjectSources() && !CppFileUtil.isTestCppFile(psiFile.getVirtualFile()))
                    .collect(Collectors.toList()))
                    .forEach(v -> preProcess(v, filePath)));
            return;
        }
        // 以单个文件为维度全部预处理
        if (e.getData(CommonDataKeys.PSI_ELEMENT) instanceof PsiFile) {
            PsiFile testFile = e.getData(CommonDataKeys.PSI_FILE);
            // Files that are not OC files are ignored silently.
            if (!(testFile instanceof OCFileImpl)) {
                return;
            }
            // replace removes every occurrence of the file name from the path, e.g.
            // "/p/src/calc.cpp" with main class Calc gives "/p/src/Calc_all_code_context.jsonl".
            // This scope does not clear the file first, so repeated runs keep appending lines.
            String filePath = path.replace(testFile.getName(), "") + ((OCFileImpl) testFile).getMainClassName() + "_" + "all_code_context.jsonl";
            runInBackground(project, () -> preProcess(testFile, filePath));
            return;
        }
        // 以单个函数为维度全部预处理
        Optional<OCFunctionDefinition> function = CppCommonUtil.getFunctionFromEditor(virtualFile, e);
        if (function.isPresent()) {
            OCFunctionDefinition functionDefinition = function.get();
            runInBackground(project, () -> {
                // Analysis reads PSI, so it runs inside a read action on the background thread.
                HarmonyCppContextInfo contextInfo = ReadAction.compute(() -> OCContextCollector.analyzeMethodWithoutTest(functionDefinition));
                // This string is used only for the log line; writeJsonLine serializes the object
                // again.
                String jsonStr = Constant.GSON.toJson(contextInfo);
                // The last '.' in the whole path is cut, e.g. "/p/src/calc.cpp" gives
                // "/p/src/calc_codecontext.jsonl". A path with no dot makes lastIndexOf return -1,
                // and substring throws.
                String filePath = path.substring(0, path.lastIndexOf(".")) + "_" + "codecontext.jsonl";
                writeJsonLine(contextInfo, filePath);
                String name = ReadAction.compute(() -> functionDefinition.getName());
                LogUtil.info("The context of function: " + name + " is :\n" + jsonStr);
            });
        }
    }

    /**
     * Leaves an empty file at filePath: it creates a missing file, or truncates an existing one by
     * writing "" through a non-append writer. IO errors are only logged.
     */
    private void createFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtil.error("create file error " + filePath, e);
            }
        } else {
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                writer.write("");
            } catch (IOException e) {
                LogUtil.error("clear file error " + filePath, e);
            }
        }
    }

    /**
     * Appends one JSON line for each function definition in psiFile, skipping test functions.
     * Every function is analyzed and serialized inside one read action, and the disk writes happen
     * after that action ends.
     */
    private void preProcess(PsiFile psiFile, String filePath) {
        LogUtil.info("The context of file is: {}", psiFile.getVirtualFile().getPath());
        // The writer opens in append mode so several files can share one output; errors are logged
        // and processing goes on.
        try (FileWriter fileWriter = new FileWriter(filePath, StandardCharsets.UTF_8, true);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            // function definition
            List<Pair<String, OCFunctionDefinition>> contexts = new ArrayList<>();
            ReadAction.run(() -> {
                List<OCFunctionDefinition> functions = new ArrayList<>(PsiTreeUtil.findChildrenOfType(psiFile, OCFunctionDefinition.class));
                for (OCFunctionDefinition functionDefinition : functions) {
                    if (CppFileUtil.isTestFun(functionDefinition)) {
                        continue;
                    }
                    HarmonyCppContextInfo contextInfo = OCContextCollector.analyzeMethodWithoutTest(functionDefinition);
                    contexts.add(Pair.of(Constant.GSON.toJson(contextInfo), functionDefinition));
                }
            });
            writeContext(writer, contexts);
        } catch (Exception e) {
            LogUtil.error("parseFile: try with resource error: " + filePath, e);
        }
        // The refresh runs even when writing failed, so the IDE sees whatever reached the disk.
        VirtualFile virtualFile = FileUtils.getVirtualFile(new File(filePath), true);
        FileUtils.forceSyncRefresh(virtualFile);
    }

    /**
     * The non-append writer replaces any earlier content, so the file ends up holding exactly one
     * line.
     */
    private static void writeJsonLine(HarmonyCppContextInfo contextInfo, String filepath) {
        try (FileWriter fileWriter = new FileWriter(filepath, StandardCharsets.UTF_8, false);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            writer.write(Constant.GSON.toJson(contextInfo));
            writer.newLine();
        } catch (IOException e) {
            LogUtil.error("Write json lines error", e);
        }
    }

    /**
     * A failed write is logged, and that entry is skipped while later entries are still written. A
     * warning notification is shown only when the function still has a parent to supply a project.
     * The name and parent are read in fresh read actions because this runs outside one.
     */
    private static void writeContext(BufferedWriter writer, List<Pair<String, OCFunctionDefinition>> contexts) {
        contexts.forEach(context -> {
            try {
                writer.write(context.getKey());
                writer.newLine();
            } catch (IOException e) {
                LogUtil.error("Write json lines error", e);
                OCFunctionDefinition functionDefinition = context.getValue();
                PsiElement parent = ReadAction.compute(() -> functionDefinition.getParent());
                if (parent == null) {
                    return;
                }
                String msg = String.format("Write json lines error: %s", ReadAction.compute(() -> functionDefinition.getName()));
                CommonUtil.notificationWarning(msg, parent.getProject());
            }
        });
    }

    @Override
    public boolean isDumbAware() {
        // Defers to AnAction's own answer about running while indexing.
        return super.isDumbAware();
    }
}

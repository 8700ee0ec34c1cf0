/*
 * Compiles Java sources and collects their errors inside the IDE through several routes.
 * createClassPath gathers every module's compiler output directory plus the named module's binary
 * library roots, and that list can feed compileWithJavac, which runs an external javac through an
 * argument file. getProblems reads error-severity highlights from the daemon analyzer, while
 * getErrors and getUTFixErrors run the code smell detector and keep only errors whose line falls
 * inside the file. The remaining methods turn these results into message beans or
 * "line//code//description" strings, pick a thread for the analysis, or start a module build whose
 * outcome reaches a callback.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.java.agent.bean.CompileError;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.CreateClasspathResult;
import com.huawei.utcore.java.utils.BuildUtil;
import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.CodeSmellDetector;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Processors;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompileUtil {
    /**
     * 使用javac命令来编译出java字节码。
     *
     * @param javaFileAbsPath java文件绝对路径
     * @param classpath       classpath
     * @return 编译结果
     */
    public static CompileResult compileWithJavac(String javaFileAbsPath, List<String> classpath) {
        LogUtil.info("Enter CompileUtResult");
        StringBuilder processStr = new StringBuilder();
        CompileResult compileUtResult = new CompileResult();
        try {
            // The classpath goes into a temporary file because javac expands an argument starting
            // with "@" into that file's contents, which keeps a long classpath off the process
            // command line.
            final Path tempFile = Files.createTempFile("classpath", ".txt");
            Files.write(tempFile, buildClasspathString(classpath).getBytes());
            // 构建javac命令
            Process process = new ProcessBuilder(
                    "javac",
                    "-J-Duser.language=en",
                    "-J-Duser.country=US",
                    "-encoding", "UTF-8",
                    "-cp", "@" + tempFile.toAbsolutePath(), // 使用@参数语法
                    javaFileAbsPath)
                    .redirectErrorStream(true)
                    .start();
            // 捕获编译输出
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // With stderr merged into stdout, one reader sees all diagnostics; draining it to
                // end of stream before waitFor stops javac from blocking on a full output pipe.
                String line;
                while ((line = reader.readLine()) != null) {
                    processStr.append(line);
                }
                // The exit code is javac's own status, zero when compilation succeeded; the
                // captured text is kept alongside it either way.
                int exitCode = process.waitFor();
                Files.deleteIfExists(tempFile);
                compileUtResult.setExitCode(exitCode);
                compileUtResult.setCompileMessage(processStr.toString());
                return compileUtResult;
            }
        } catch (IOException | InterruptedException e) {
            // On an I/O failure or interruption only the compile code is set to 1 and the message
            // stays empty.
            LogUtil.error("compileWithJavac fail", e.getMessage());
            compileUtResult.setCompileCode(1);
            return compileUtResult;
        }
    }

    /**
     * 获取classpath
     *
     * @param moduleName 模块名
     * @return classpath结果
     */
    public static CreateClasspathResult createClassPath(Project project, String moduleName) {
        LogUtil.info("Enter CreateClasspathResult");
        // 1. 获取编译输出路径
        List<String> classpathEntries = new ArrayList<>();
        CreateClasspathResult result = new CreateClasspathResult();
        try {
            LogUtil.info("get modules");
            // Code 2 marks both early exits: no modules at all, or no module with a compiler
            // output directory.
            Module[] modules = ModuleManager.getInstance(project).getModules();
            if (modules.length == 0 || modules[0] == null) {
                LogUtil.error("No modules.");
                result.setMessage("No modules.");
                result.setCode(2);
                return result;
            }
            LogUtil.info("get compileOutputPath");
            // Output directories of every module in the project are added, not just the requested
            // one, so classes from sibling modules resolve.
            for (Module module : modules) {
                LogUtil.info("module " + module.getName());
                ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
                VirtualFile outputPath = rootManager.getModuleExtension(CompilerModuleExtension.class).getCompilerOutputPath();
                LogUtil.info("rootManager");
                if (outputPath != null) {
                    LogUtil.info("outputPath " + outputPath.getPath());
                    // 添加绝对路径到类路径
                    classpathEntries.add(outputPath.getPath());
                }
            }
            LogUtil.info("check classpathEntries");
            if (CollectionUtils.isEmpty(classpathEntries)) {
                LogUtil.error("No compile output directory has been obtained.");
                result.setMessage("No compile output directory has been obtained.");
                result.setCode(2);
                return result;
            }
            // 2. 获取所有外部库依赖
            LogUtil.info("get external libraries");
            // 遍历模块的依赖项
            Module module = ModuleManager.getInstance(project).findModuleByName(moduleName);
            for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
                if (entry instanceof LibraryOrderEntry) {
                    handleLibraryEntry((LibraryOrderEntry) entry, classpathEntries);
                }
            }
            // 3. 去重处理
            final Set<String> set = new LinkedHashSet<>(classpathEntries);
            List<String> classpath = new ArrayList<>(set);
            result.setClasspath(classpath);
        } catch (Exception e) {
            LogUtil.error("get classpath failed", e);
        }
        return result;
    }

    // 处理库依赖
    private static void handleLibraryEntry(LibraryOrderEntry libEntry, List<String> paths) {
        try {
            Library library = libEntry.getLibrary();
            if (library != null) {
                VirtualFile[] files = library.getFiles(OrderRootType.CLASSES);
                for (VirtualFile file : files) {
                    // Only roots whose file type is binary are kept; VfsUtil.getLocalFile maps a
                    // jar root inside the virtual file system to the jar file on disk.
                    if (file.getFileType().isBinary()) {
                        VirtualFile localFile = VfsUtil.getLocalFile(file);
                        // 添加绝对路径到类路径
                        paths.add(localFile.getPath());
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining roots of this library only; createClassPath goes on
            // with the next order entry.
            LogUtil.error("get jar path failed", e);
        }
    }

    // 构建跨平台类路径字符串
    private static String buildClasspathString(List<String> paths) {
        StringBuilder builder = new StringBuilder();
        try {
            for (int i = 0; i < paths.size(); i++) {
                if (i > 0) builder.append(File.pathSeparator);
                builder.append(paths.get(i));
            }
        } catch (Exception e) {
            LogUtil.error("buildClasspathString fail" + e.getMessage());
        }
        return builder.toString();
    }

    /**
     * Resolves the PSI file under a read action and delegates error collection to
     * BuildUtil.getErrors; any exception is logged and an empty list is returned.
     */
    public static List<UTErrorMsg> getErrorMsg(final VirtualFile virtualFile, final Project project) {
        List<UTErrorMsg> errorMsgs = new ArrayList<>();
        try {
            // 获取代码中的报错信息获取报错信息
            final PsiManager psiManager = PsiManager.getInstance(project);
            PsiFile psiFile = ReadAction.compute(() -> psiManager.findFile(virtualFile));
            errorMsgs = BuildUtil.getErrors(psiFile);
            LogUtil.info("errorMsgs{}", errorMsgs);
        } catch (Exception e) {
            LogUtil.info("getErrorMsg{}", e.getMessage());
        }
        return errorMsgs;
    }

    /**
     * Joins each message's toString output directly, with no separator between entries; null or
     * empty input yields "".
     */
    public static String buildErrorMsg(List<UTErrorMsg> errorMsg) {
        StringBuilder msg = new StringBuilder();
        if (errorMsg == null || errorMsg.size() == 0) {
            return "";
        }
        for (UTErrorMsg utErrorMsg : errorMsg) {
            // 报错代码
            msg.append(utErrorMsg.toString());
        }
        return msg.toString();
    }

    /**
     * 把CompileProblems对象转变为UTErrorMsg对象，保持对象使用的一致性。
     *
     * @param compileProblems 编译问题列表
     * @return 错误信息列表
     */
    public static List<UTErrorMsg> CompileProblems2UTErrorMsg(List<CompileProblems> compileProblems) {
        List<UTErrorMsg> errorList = new ArrayList<>();
        for (CompileProblems problems : compileProblems) {
            UTErrorMsg utErrorMsg = new UTErrorMsg();
            utErrorMsg.setLineNum(problems.getStartLine());
            utErrorMsg.setErrorInfo(problems.getDescription());
            utErrorMsg.setErrorLine(problems.getCodeLine().trim());
            // 行号//代码//描述
            String errorMsg = problems.getStartLine() + "//" + problems.getCodeLine().trim() + " // " +
                problems.getDescription();
            utErrorMsg.setErrorMsg(errorMsg);
            errorList.add(utErrorMsg);
        }
        return errorList;
    }

    /**
     * Convenience overload taking the virtual file and project from the PSI file.
     */
    public static List<CompileProblems> getProblems(final PsiFile psiFile) {
        return getProblems(psiFile.getVirtualFile(), psiFile.getProject());
    }

    public static List<CompileProblems> getProblems(final VirtualFile virtualFile, final Project project) {
        LogUtil.info("getProblems start");
        if (virtualFile == null) {
            LogUtil.info("getProblems null virtualFile");
            return new ArrayList<>();
        }
        try {
            // 报错消息和报错行
            PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
            if (psiFile == null) {
                // 通过dispatchThread路径会出现该问题，直接忽略
                return new ArrayList<>();
            }
            final DaemonCodeAnalyzer daemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(project);
            ReadAction.run(() -> {
                try {
                    // The daemon restart is looked up and invoked by reflection; if the method is
                    // missing or fails, only a log line is written and the stored highlights are
                    // read anyway.
                    DaemonCodeAnalyzer.class.getMethod("restart", PsiFile.class).invoke(daemonCodeAnalyzer, psiFile);
                } catch (ReflectiveOperationException reflectiveException) {
                    LogUtil.error("restart daemonCodeAnalyzer failed.");
                }
            });
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            // Highlights are fetched from weak-warning severity upward, and only ERROR severity is
            // kept below.
            List<HighlightInfo> problems = getProblems(project, document);
            List<CompileProblems> problemsList = new ArrayList<>();
            for (HighlightInfo highlightInfo : problems) {
                if (highlightInfo.getSeverity().equals(HighlightSeverity.ERROR)) {
                    CompileProblems problem = new CompileProblems();
                    int startOffset = highlightInfo.getStartOffset();
                    int endOffset = highlightInfo.getEndOffset();
                    int startLine = document.getLineNumber(startOffset);
                    int endLine = document.getLineNumber(endOffset);
                    problem.setDescription(highlightInfo.getDescription());
                    problem.setStartLine(startLine + 1);
                    problem.setEndLine(endLine + 1);
                    // 获取报错消息的行号的数据
                    int lineStartOffset = document.getLineStartOffset(startLine);
                    int lineEndOffset = document.getLineEndOffset(startLine);
                    String codeLine = document.getCharsSequence().subSequence(lineStartOffset, lineEndOffset).toString();
                    problem.setCodeLine(codeLine);
                    problemsList.add(problem);
                }
            }
            LogUtil.info("problemsList{}", problemsList);
            return problemsList;
        } catch (Exception e) {
            // Any exception, including one from a null document, is logged and an empty list is
            // returned.
            LogUtil.error("getProblems fail.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Produces one "line//code//description" entry per problem, each followed by the platform line
     * separator; the code line is not trimmed here.
     */
    public static String buildProblems(List<CompileProblems> problemsList) {
        StringBuilder msg = new StringBuilder();
        if (problemsList == null || problemsList.size() == 0) {
            return "";
        }
        for (CompileProblems problems : problemsList) {
            String problem = problems.getStartLine() + "//" + problems.getCodeLine() + "//" + problems.getDescription();
            msg.append(problem);
            msg.append(System.lineSeparator());
        }
        LogUtil.info("problems msg {}", problemsList);
        return msg.toString();
    }

    /**
     * Uses weak warning as the lowest severity, so plain informational highlights are left out.
     */
    public static List<HighlightInfo> getProblems(Project project, Document document) {
        return getProblems(project, document, HighlightSeverity.WEAK_WARNING);
    }

    public static List<HighlightInfo> getProblems(Project project, Document document,
                                                  HighlightSeverity minSeverity) {
        // The document is read inside a read action; a non-writable document yields an empty list
        // without querying highlights.
        return ReadAction.compute(() -> {
            if (!document.isWritable()) {
                return Collections.emptyList();
            }
            return getHighlights(document, minSeverity, project);
        });
    }

    /**
     * Collects every highlight at or above minSeverity across the whole document, from offset 0 to
     * its text length, into a fresh list.
     */
    private static List<HighlightInfo> getHighlights(@NotNull Document document,
                                                     @Nullable HighlightSeverity minSeverity,
                                                     @NotNull Project project) {
        List<HighlightInfo> infos = new ArrayList<>();
        DaemonCodeAnalyzerEx.processHighlights(document, project, minSeverity, 0, document.getTextLength(),
            Processors.cancelableCollectProcessor(infos));
        return infos;
    }

    /**
     * Runs the code smell detector on one file and turns its ERROR entries into fix beans that
     * carry a javac-style message from generateFullErrorMsg.
     */
    public static List<UTFixErrorsMsg> getUTFixErrors(PsiFile psiFile) {
        String psiFilePath = psiFile.getContainingFile().getVirtualFile().getPath();
        List<CodeSmellInfo> codeSmells = getCodeSmellInfos(psiFile);
        List<UTFixErrorsMsg> errorList = new ArrayList<>();

        // 获取文件总行数
        int totalLines = psiFile.getText().split("\n").length;

        codeSmells.stream()
                .filter(codeSmellInfo -> codeSmellInfo.getSeverity().equals(HighlightSeverity.ERROR))
                .forEach(codeSmellInfo -> {
                    // 统一使用processedErrorMsg
                    String errorMsg = generateFullErrorMsg(psiFilePath, codeSmellInfo);
                    String errorInfo = codeSmellInfo.getDescription();
                    // Smell lines are zero-based; the one-based value is what gets stored and
                    // range checked.
                    int startLineNum = codeSmellInfo.getStartLine() + 1;

                    // 行号有效性验证
                    if (startLineNum > 0 && startLineNum <= totalLines) {
                        UTFixErrorsMsg utErrorMsg = new UTFixErrorsMsg();
                        utErrorMsg.setStartErrorLineNum(startLineNum);
                        utErrorMsg.setStartErrorColNum(codeSmellInfo.getStartColumn());
                        utErrorMsg.setErrorInfo(errorInfo);
                        utErrorMsg.setProcessedErrorMsg(errorMsg);
                        errorList.add(utErrorMsg);
                    } else {
                        LogUtil.error(String.format(
                                Locale.ROOT,
                                "Invalid line number %d detected for error '%s' in file %s. File has only %d lines.",
                                startLineNum,
                                errorInfo,
                                psiFile.getName(),
                                totalLines
                        ));
                    }
                });

        return errorList;
    }

    /**
     * Runs the detector on a list holding only this file's virtual file and logs how long it took
     * and how many results came back.
     */
    public static List<CodeSmellInfo> getCodeSmellInfos(PsiFile psiFile) {
        Project project = psiFile.getProject();
        CodeSmellDetector codeSmellDetector = CodeSmellDetector.getInstance(project);

        List<VirtualFile> list = new ArrayList<>();
        list.add(psiFile.getVirtualFile());

        LogUtil.info("in_findCodeSmells");
        long start = System.currentTimeMillis();
        List<CodeSmellInfo> codeSmells = codeSmellDetector.findCodeSmells(list);
        long end = System.currentTimeMillis();
        LogUtil.info("out_findCodeSmells: {}, {}", end - start, codeSmells.size());
        return codeSmells;
    }

    @NotNull
    public static String generateFullErrorMsg(@NotNull String filePath, @NotNull CodeSmellInfo codeSmellInfo) {
        // 示例: /path/to/YourFile.java:25: error: cannot find symbol
        // symbol:   method theMethod()
        // location: class AnotherExample
        //        theMethod()
        //        ^
        int lineNumber = codeSmellInfo.getStartLine() + 1;
        int columnNumber = codeSmellInfo.getStartColumn();
        String description = codeSmellInfo.getDescription();

        String lineContent = getLineContent(codeSmellInfo);

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(filePath).append(":").append(lineNumber).append(": error: ").append(description).append("\n");

        // When the line text can't be read, the message keeps only the header line, with no
        // snippet or caret.
        if (!lineContent.isEmpty()) {
            errorMsg.append("\t\t").append(lineContent).append("\n");
            errorMsg.append("\t\t");
            // One space per column places the caret. Example: column 4 gives four spaces after the
            // two tabs, then "^".
            for (int i = 0; i < columnNumber; i++) {
                errorMsg.append(" ");
            }
            errorMsg.append("^\n");
        }
        return errorMsg.toString();
    }

    /**
     * Reads the trimmed text of the smell's start line from its document; any failure, such as a
     * line out of range, returns "".
     */
    private static String getLineContent(@NotNull CodeSmellInfo codeSmellInfo) {
        try {
            int lineNumber = codeSmellInfo.getStartLine();
            Document document = codeSmellInfo.getDocument();
            int lineStartOffset = document.getLineStartOffset(lineNumber);
            int lineEndOffset = document.getLineEndOffset(lineNumber);
            CharSequence text = document.getImmutableCharSequence();
            return text.subSequence(lineStartOffset, lineEndOffset).toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取语法错误。
     *
     * @param psiFile 文件
     * @return 错误信息列表
     */
    public static List<UTErrorMsg> getErrors(PsiFile psiFile) {
        // Same detection and line filtering as getUTFixErrors, but each kept error becomes a bean
        // with a line//code // description message.
        List<CodeSmellInfo> codeSmells = getCodeSmellInfos(psiFile);
        List<UTErrorMsg> errorList = new ArrayList<>();

        // 获取文件总行数
        int totalLines = psiFile.getText().split("\n").length;

        codeSmells.stream()
                .filter(codeSmellInfo -> codeSmellInfo.getSeverity().equals(HighlightSeverity.ERROR))
                .forEach(codeSmellInfo -> {
                    String errorInfo = codeSmellInfo.getDescription();
                    int startLineNum = codeSmellInfo.getStartLine() + 1;

                    // 行号有效性验证
                    if (startLineNum > 0 && startLineNum <= totalLines) {
                        UTErrorMsg utErrorMsg = new UTErrorMsg();
                        utErrorMsg.setLineNum(startLineNum);
                        // The code line is cut from the PSI text split on "\n"; the range check
                        // above keeps startLineNum - 1 inside that array.
                        String lineCode = psiFile.getText().split("\n")[startLineNum - 1].trim();
                        utErrorMsg.setErrorLine(lineCode);
                        utErrorMsg.setErrorInfo(errorInfo);
                        // 行号//代码//描述
                        String errorMsg = startLineNum + "//" + lineCode + " // " + errorInfo;
                        utErrorMsg.setErrorMsg(errorMsg);
                        errorList.add(utErrorMsg);
                    } else {
                        LogUtil.error(String.format(
                                Locale.ROOT,
                                "Invalid line number %d detected for error '%s' in file %s. File has only %d lines.",
                                startLineNum,
                                errorInfo,
                                psiFile.getName(),
                                totalLines
                        ));
                    }
                });
        LogUtil.info("return_errorList: {}", errorList.size());
        return errorList;
    }

    /**
     * 获取语法错误。
     *
     * @param psiFile 文件
     * @return 错误信息列表
     */
    public static List<UTErrorMsg> getErrorsInProcess(PsiFile psiFile) {
        List<UTErrorMsg> errorList = new ArrayList<>();
        LogUtil.info("getErrorsInProcess_isDispatchThread: {}", ApplicationUtil.isDispatchThread());
        if (ApplicationUtil.isDispatchThread()) {
            errorList.addAll(getErrors(psiFile));
        } else {
            // The list is final and filled from inside the lambda, which is why results are added
            // to it rather than assigned.
            ProcessUtil.runProcessWithProgressSynchronously(psiFile.getProject(), () -> {
                errorList.addAll(getErrors(psiFile));
                LogUtil.info("errorList_size_1: {}", errorList.size());
            });
        }
        LogUtil.info("errorList_size_2: {}", errorList.size());
        return errorList;
    }

    public static void checkErrors(PsiFile psiFile, List<UTErrorMsg> errorList) {
        Set<Integer> lineNums = errorList.stream().map(UTErrorMsg::getLineNum).collect(Collectors.toSet());
        BuildUtil.getErrors(psiFile).stream()
                .filter(utErrorMsg -> !lineNums.contains(utErrorMsg.getLineNum()))
                .forEach(errorList::add);
    }

    public static List<CompileError> getCompileErrors(PsiFile psiFile) {
        List<CompileError> compileErrors = new ArrayList<>();
        // When highlight-based problems exist the method returns at once, without running the code
        // smell pass.
        List<CompileProblems> problems = getProblems(psiFile);
        if (!problems.isEmpty()) {
            return compileErrors;
        }
        if (ApplicationUtil.isDispatchThread()) {
            getErrors(psiFile);
        } else {
            getErrorsInProcess(psiFile);
        }
        return compileErrors;
    }

    /**
     * Checks daemon highlights first and runs the slower code smell pass only when none are found;
     * the thread decides whether getErrors runs directly or through a progress task.
     */
    public static boolean hasCompileErrors(PsiFile psiFile) {
        List<CompileProblems> problems = getProblems(psiFile);
        if (!problems.isEmpty()) {
            return true;
        }
        List<UTErrorMsg> errors;
        if (ApplicationUtil.isDispatchThread()) {
            errors = getErrors(psiFile);
        } else {
            errors = getErrorsInProcess(psiFile);
        }
        return !errors.isEmpty();
    }

    public static void compileModule(Module module, Consumer<Integer> consumer) {
        if (module == null) {
            return;
        }
        // 创建编译状态通知器
        CompileStatusNotification callback = (isAborted, errors, warnings, compileContext) -> {
            int result;
            if (isAborted) {
                result = 0;
            } else if (errors == 0) {
                result = 1;
            } else {
                result = -1;
            }
            consumer.accept(result);
        };

        Project project = module.getProject();
        // The compile is started on the dispatch thread, either directly or by queuing it with
        // invokeLater; the callback fires later, after this method has returned.
        if (ApplicationUtil.isDispatchThread()) {
            // 对单个模块编译
            CompilerManager.getInstance(project).compile(module, callback);
        } else {
            ApplicationUtil.invokeLater(() -> {
                // 对单个模块编译
                CompilerManager.getInstance(project).compile(module, callback);
            });
        }
    }
}

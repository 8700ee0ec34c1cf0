/*
 * Runs JUnit test methods after the project compiles, then reads each run's TeamCity-format output
 * to decide how a failure should be handled. executeTests takes the method at the editor caret, or
 * every test method of the file, and compiles the module of the first method's file. A background
 * task then runs each method in turn with one JavaUnitTestExecutor. When the output names a failed
 * assertion value, an expected exception or a missing throw, the method gets ReplaceInfo edits;
 * otherwise its stack trace becomes UTErrorMsg lines that quote the failing source and test lines.
 * The map of edits and the message list go to CommonUtil.execute with both consumers, and PSI
 * reads happen inside ReadAction.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.ReplaceInfo;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.EditorUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.plugin.runner.JavaUnitTestExecutor;
import com.intellij.execution.CantRunException;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 执行文件工具类
 *
 */
public class ExecuteUtil {

    /**
     * Matches a trace in which fail is called from assertTrue and then from two assertNotNull
     * frames. Frames are joined by the TeamCity escape |r|n plus a tab, and parseFromException
     * turns a match into expected "null".
     */
    private static final Pattern ASSERT_NULL_PATTERN = Pattern.compile(
            "at org.junit.Assert.fail\\(Assert.java:\\d+\\)" + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertTrue\\(Assert.java:\\d+\\)"
                    + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertNotNull\\(Assert.java:\\d+\\)"
                    + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertNotNull\\(Assert.java:\\d+\\)");

    /**
     * Trace of fail, then assertTrue, then two assertFalse frames; a match sets expected "true" in
     * parseFromException.
     */
    private static final Pattern ASSERT_TRUE_PATTERN = Pattern.compile(
            "at org.junit.Assert.fail\\(Assert.java:\\d+\\)" + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertTrue\\(Assert.java:\\d+\\)"
                    + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertFalse\\(Assert.java:\\d+\\)"
                    + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertFalse\\(Assert.java:\\d+\\)");

    /**
     * Trace of fail, then two assertTrue frames; it is tried after the other two patterns and sets
     * expected "false".
     */
    private static final Pattern ASSERT_FALSE_PATTERN = Pattern.compile(
            "at org.junit.Assert.fail\\(Assert.java:\\d+\\)" + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertTrue\\(Assert.java:\\d+\\)"
                    + "\\|r\\|n"
                    + "\tat org.junit.Assert.assertTrue\\(Assert.java:\\d+\\)");

    /**
     * Group 2 holds the line number of a frame location, for example "(FooTest.java:42)" gives
     * "42". Group 1 is greedy, so the digits after the last colon are taken.
     */
    private static final Pattern LINE_NUM_PATTERN = Pattern.compile("\\((.*)" + ":(\\d+)\\)");

    /**
     * 运行测试并自动修正断言（主动测试入口）
     *
     * @param testFile      测试文件
     * @param event         Action事件
     * @param runtimeConsumer 运行时异常消费
     */
    public static void executeTests(PsiFile testFile, AnActionEvent event,
            Consumer<List<UTErrorMsg>> runtimeConsumer) {
        // The default assertion consumer applies the replacement map to this same test file
        // through PostProcessUtil.fixAssertion.
        executeTests(testFile, event, result -> PostProcessUtil.fixAssertion(result, testFile), runtimeConsumer);
    }

    /**
     * 运行测试
     *
     * @param testFile        测试文件
     * @param event           Action事件
     * @param assertConsumer  断言消费
     * @param runtimeConsumer 运行时异常消费
     */
    public static void executeTests(PsiFile testFile, AnActionEvent event,
            Consumer<Map<PsiMethod, List<ReplaceInfo>>> assertConsumer, Consumer<List<UTErrorMsg>> runtimeConsumer) {
        // 获取测试方法
        List<PsiMethod> testMethods = extractTestMethods(testFile, event);

        // 执行测试方法
        executeTests(testMethods, assertConsumer, runtimeConsumer);
    }

    /**
     * 提取要执行的单测方法
     *
     * @param testFile 测试文件
     * @param event    Action事件对象
     * @return 提取的测试方法
     */
    public static List<PsiMethod> extractTestMethods(PsiFile testFile, AnActionEvent event) {
        // The list holds either the one method that EditorUtil resolves from the editor or all
        // test methods that PsiUtil finds in the file's virtual file, never both.
        List<PsiMethod> testMethods = new ArrayList<>();

        // 获取Editor元素，如果获取的Element是空，说明无选中的方法，这时取文件的所有单测方法
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        Project project = testFile.getProject();
        EditorUtil.parsePsiMethod(editor)
                .ifPresentOrElse(testMethods::add,
                        () -> testMethods.addAll(PsiUtil.getAllTestMethod(testFile.getVirtualFile(), project)));
        return testMethods;
    }

    /**
     * 运行测试
     *
     * @param testMethods     测试方法
     * @param runtimeConsumer 运行时异常消费
     */
    public static void executeTests(List<PsiMethod> testMethods,
            Consumer<List<UTErrorMsg>> runtimeConsumer) {
        // The file used to fix assertions is taken from any method that has a containing file. If
        // none has one, no tests run and neither consumer is called.
        testMethods.stream()
                .map(PsiElement::getContainingFile)
                .filter(Objects::nonNull)
                .findAny()
                .ifPresent(testFile -> {
                    Consumer<Map<PsiMethod, List<ReplaceInfo>>> assertConsumer =
                            result -> PostProcessUtil.fixAssertion(result, testFile);
                    executeTests(testMethods, assertConsumer, runtimeConsumer);
                });
    }

    /**
     * 运行测试
     *
     * @param testMethods     运行测试方法
     * @param assertConsumer  断言消费
     * @param runtimeConsumer 运行时异常消费
     */
    public static void executeTests(List<PsiMethod> testMethods,
            Consumer<Map<PsiMethod, List<ReplaceInfo>>> assertConsumer, Consumer<List<UTErrorMsg>> runtimeConsumer) {
        // An empty list returns before compiling, so neither consumer is ever invoked.
        if (testMethods.isEmpty()) {
            return;
        }

        // 编译完成后的回调
        PsiFile testFile = testMethods.get(0).getContainingFile();
        Project project = testFile.getProject();
        // The callback does not read isAborted or the error and warning counts, so the test run
        // starts whenever compilation reports back.
        CompileStatusNotification callback = (isAborted, errors, warnings, compileContext) -> {
            // If PsiClassUtil finds no valid class in the file, the callback ends without running
            // anything.
            PsiClassUtil.getValidClass(testFile).ifPresent(testClass -> {
                String title = I18nBundle.message("ut.execute.unit.test") + ": " + ReadAction.compute(
                        testClass::getQualifiedName);
                // The task is created as cancellable, and its title is the localized label plus
                // the test class's qualified name.
                ProgressManager.getInstance().run(new Task.Backgroundable(project, title, true, null) {
                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        // The supplier below builds the combined result, which CommonUtil.execute
                        // receives together with both consumers.
                        CommonUtil.execute(this::executeTests, assertConsumer, runtimeConsumer);
                    }

                    // Methods run one after another on a single executor whose target method is
                    // switched before each run. Each method lands either in the replacement map or
                    // in the error list, never in both.
                    private Pair<Map<PsiMethod, List<ReplaceInfo>>, List<UTErrorMsg>> executeTests() {
                        final Map<PsiMethod, List<ReplaceInfo>> result = new HashMap<>();
                        final List<UTErrorMsg> errorMsgs = new ArrayList<>();

                        try {
                            // 启动测试
                            final JavaUnitTestExecutor javaProgramExecutor = new JavaUnitTestExecutor(testClass);
                            for (PsiMethod psiMethod : testMethods) {
                                String methodName = ReadAction.compute(psiMethod::getName);
                                javaProgramExecutor.setExecuteMethod(methodName);

                                // 执行单测，并获取结果
                                List<String> output = javaProgramExecutor.executeTest();
                                // extractReplaceInfo needs a read action because it resolves the
                                // test file and PSI positions from the background thread.
                                List<ReplaceInfo> replaceInfos = ReadAction.compute(
                                        () -> extractReplaceInfo(output, psiMethod));
                                if (!replaceInfos.isEmpty()) {
                                    result.put(psiMethod, replaceInfos);
                                } else {
                                    // Runtime errors are parsed only when no assertion edit was
                                    // found; an empty error list means no usable failure line.
                                    ReadAction.run(() -> parseRuntimeException(output, psiMethod, errorMsgs));
                                }
                            }
                        } catch (CantRunException e) {
                            // A CantRunException stops the loop, but the edits and messages
                            // gathered for earlier methods are still returned.
                            LogUtil.error("executeTests error", e);
                        }

                        // Left holds the edits for each method, right holds the runtime error
                        // messages.
                        return Pair.of(result, errorMsgs);
                    }
                });
            });
        };

        // 编译工程代码
        Module module = ProjectUtil.getModule(testFile);
        // Compilation is asynchronous: this method returns at once, and the tests run later in the
        // callback.
        CompilerManager.getInstance(project).compile(module, callback);
    }

    /**
     * 解析运行时异常
     *
     * @param output   输出信息
     * @param psiMethod 函数
     * @param errorMsgs 错误信息
     */
    private static void parseRuntimeException(List<String> output, PsiMethod psiMethod, List<UTErrorMsg> errorMsgs) {
        // The caller runs this under ReadAction.run, so the inner ReadAction calls nest inside
        // that read action. Only TeamCity testFailed lines are examined, and each one can add at
        // most one message.
        for (String content : output) {
            if (!content.startsWith("##teamcity[testFailed")) {
                continue;
            }

            PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
            if (psiClass == null) {
                continue;
            }

            String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
            String className = ReadAction.compute(psiClass::getName);
            if (className == null || qualifiedName == null) {
                continue;
            }
            // The package prefix is the qualified name with the class name removed, for example
            // "com.a.FooTest" becomes "com.a.". In the default package it is empty, so every frame
            // matches it in the source search below.
            String pkgName = qualifiedName.replaceFirst(className, "");

            // 切分出报错和错误堆栈
            Pair<String, String[]> errorMsgAndTracks = splitErrorMsgAndTracks(content);
            // Element 0 of tracks is the text before the first |r|n of the details, which is the
            // exception line and not a frame.
            String errorMsg = errorMsgAndTracks.getLeft();
            String[] tracks = errorMsgAndTracks.getRight();

            // 遍历错误堆栈，提取出用户代码和测试代码的报错信息
            String keyword = ReadAction.compute(
                    () -> qualifiedName + "." + psiMethod.getName() + "(" + className + "."
                            + psiMethod.getLanguage().getID().toLowerCase(Locale.ROOT) + ":");
            // The pattern is the escaped keyword, such as "com.a.FooTest.testBar(FooTest.java:",
            // followed by digits and ")". The keyword is built from the language ID in lower case.
            String expectedPattern = CommonContentUtil.escapeExprSpecialWord(keyword) + "\\d+\\)";

            String testMsg = "";
            String sourceMsg = "";
            // A value of 0 after the loop means no frame mentions the test class, or only the top
            // entry does.
            int testFrameIndex = 0;
            // testFrameIndex holds the index of the first frame inside the test class. If it stays 0, either
            // no such frame exists or it is the top frame, and then no source frame is searched.
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].contains(qualifiedName)) {
                    // extractErrorMsg searches the whole content for the test method's own frame,
                    // not tracks[i]. If the first test-class frame belongs to a helper method,
                    // testMsg can stay empty.
                    testMsg = extractErrorMsg(expectedPattern, content, errorMsg, psiClass);
                    testFrameIndex = i;
                    break;
                }
            }

            // 提取源代码报错信息
            if (testFrameIndex > 0) {
                // The search walks from just above the test frame toward the top of the trace and
                // stops before element 0. The nearest frame from the test's package is taken as
                // the source location.
                for (int i = testFrameIndex - 1; i > 0; i--) {
                    if (tracks[i].contains(pkgName)) {
                        sourceMsg = extractSourceMsg(tracks[i], content, errorMsg, psiClass.getProject());
                        break;
                    }
                }
            }

            // 添加错误信息
            addErrorMsgs(psiMethod, sourceMsg, testMsg, errorMsg, errorMsgs);
        }
    }

    /**
     * Turns a frame such as "at com.a.Svc$Inner.run(Svc.java:12)" into the class "com.a.Svc". It
     * takes the text before the last dot that precedes "(" and cuts it at the first "$". Returns
     * "" when the text has no "(" with a dot before it, or when no project class with a file is
     * found.
     */
    private static String extractSourceMsg(String track, String content, String errorMsg, Project project) {
        String frame = track.trim();
        if (frame.startsWith("at ")) {
            frame = frame.substring(3);
        }
        int paren = frame.indexOf('(');
        int dot = paren > 0 ? frame.lastIndexOf('.', paren) : -1;
        if (dot <= 0) {
            return "";
        }
        String sourceClassName = frame.substring(0, dot);
        int inner = sourceClassName.indexOf('$');
        if (inner > 0) {
            sourceClassName = sourceClassName.substring(0, inner);
        }
        PsiClass sourceClass = JavaPsiFacade.getInstance(project)
                .findClass(sourceClassName, GlobalSearchScope.projectScope(project));
        if (sourceClass == null || sourceClass.getContainingFile() == null) {
            return "";
        }
        // The quoted frame text is used as a literal pattern, so the line number comes from this
        // exact frame and the code line is read from the source class's file.
        return extractErrorMsg(Pattern.quote(frame), content, errorMsg, sourceClass);
    }

    /**
     * 切分出错误信息和报错信息
     *
     * @param content 原始数据
     * @return 切分的报错和错误代码
     */
    private static Pair<String, String[]> splitErrorMsgAndTracks(String content) {
        // The content must contain "' details='"; otherwise the index 1 in the next split throws.
        String error = " error='true' message='";
        String assertErr = " message='org.opentest4j.AssertionFailedError: ";
        String details = "' details='";
        String spilt = "\\|r\\|n";
        String errorMsg;
        // Everything after the first details marker is split at the escaped |r|n breaks, so each
        // element is one trace line.
        String[] tracks = content.split(details)[1].split(spilt);
        // The message comes from the error='true' message attribute first, then from the text
        // after an opentest4j AssertionFailedError prefix, and otherwise from the first trace
        // line.
        if (content.contains(error)) {
            errorMsg = content.split(error)[1]
                    .split(details)[0]
                    .replace("|n", "\\n")
                    .replace("|", "");
        } else {
            if (content.contains(assertErr)) {
                errorMsg = content.split(assertErr)[1]
                    .split(details)[0]
                    .replace("|n", "\\n")
                    .replace("|", "");
            } else {
                // In every branch "|n" becomes a literal backslash-n and the remaining TeamCity
                // escape pipes are dropped, for example "a|nb|'c" becomes "a\nb'c" with a literal
                // backslash.
                errorMsg = tracks[0].replace("|n", "\\n").replace("|", "");
            }
        }
        return Pair.of(errorMsg, tracks);
    }

    /**
     * 提取错误信息
     *
     * @param expectedPattern 预期模式
     * @param content         数据内容
     * @param errorMsg        错误消息
     * @param psiClass        class对象
     * @return 错误信息
     */
    private static String extractErrorMsg(String expectedPattern, String content, String errorMsg, PsiClass psiClass) {
        Pattern regex = Pattern.compile(expectedPattern);
        Matcher matcher = regex.matcher(content);
        // Only the first match in the content counts. The line number is 1-based, so
        // "(FooTest.java:42)" selects element 41 of the file text split on newlines. A number
        // beyond the file's length throws.
        if (matcher.find()) {
            String contentGroup = matcher.group();
            Matcher numMatcher = LINE_NUM_PATTERN.matcher(contentGroup);
            if (numMatcher.find()) {
                String lineNumber = numMatcher.group(2);
                int lineNum = Integer.parseInt(lineNumber);
                String line = psiClass.getContainingFile().getText().split("\n")[lineNum - 1]
                        .trim();
                // The result pairs the trimmed code line, after ContentUtil.removeComment, with
                // the failure text: "code // message".
                String lineCode = ContentUtil.removeComment(line, psiClass.getProject()).trim();
                return lineCode + " // " + errorMsg;
            }
        }
        return "";
    }

    /**
     * 添加错误信息
     *
     * @param psiMethod 函数
     * @param sourceMsg 原始错误信息
     * @param testMsg   单测错误信息
     * @param errorMsg  错误信息
     * @param errorMsgs 错误信息列表
     */
    private static void addErrorMsgs(PsiMethod psiMethod, String sourceMsg, String testMsg, String errorMsg,
            List<UTErrorMsg> errorMsgs) {
        // With both parts present the source line comes first, and the test line follows on an
        // indented line starting with "--". With exactly one present, that one is used alone.
        UTErrorMsg utErrorMsg = new UTErrorMsg();
        utErrorMsg.setErrorMethod(psiMethod);
        if (StringUtils.isNotBlank(sourceMsg) && StringUtils.isNotBlank(testMsg)) {
            utErrorMsg.setErrorMsg(sourceMsg + "\n    --" + testMsg);
            errorMsgs.add(utErrorMsg);
        } else if (StringUtils.isBlank(sourceMsg) && StringUtils.isBlank(testMsg)) {
            // When neither location was found, the raw failure message is kept only if it is not
            // blank, so a failure can produce no entry at all.
            if (StringUtils.isNotBlank(errorMsg)) {
                utErrorMsg.setErrorMsg(errorMsg);
                errorMsgs.add(utErrorMsg);
            }
        } else {
            utErrorMsg.setErrorMsg(sourceMsg + testMsg);
            errorMsgs.add(utErrorMsg);
        }
    }

    /**
     * 执行命令
     *
     * @param command 命令列表
     * @return 命令行输出结果
     */
    public static List<String> executeCommand(List<String> command) {
        // Only the length of each argument is logged, not the command text.
        List<Integer> lengths = command.stream().map(String::length).collect(Collectors.toList());
        LogUtil.info("command length: {}", lengths);
        List<String> lines = new ArrayList<>();
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Merging stderr into stdout leaves a single stream to drain. Reading it to the end
            // before waitFor keeps the child process from blocking on a full pipe.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            try (InputStream inputStream = process.getInputStream();
                    InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }
                // The exit code is not examined; the caller gets only the lines that were read.
                process.waitFor();
            } catch (InterruptedException e) {
                LogUtil.error("executeCommand error", e);
            }
        } catch (IOException e) {
            // If the process cannot start, the method logs the error and returns the lines
            // gathered so far, which may be none.
            LogUtil.error("executeCommand error", e);
        }
        return lines;
    }

    /**
     * 提取替换信息
     *      当断言检查未通过时，将替换结果中错误的断言值，替换为实际执行结果中返回值
     *
     * @param output      命令执行的结果信息
     * @param testMethod  单测函数
     * @return 替换信息
     */
    private static List<ReplaceInfo> extractReplaceInfo(List<String> output, PsiMethod testMethod) {
        // An empty result tells the runner to fall back to runtime-exception parsing for this
        // method.
        Map<String, String> result = parseResult(output, testMethod);

        // 无错误行号，直接返回
        final List<ReplaceInfo> replaceInfos = new ArrayList<>();
        String lineNumStr = result.get("lineNum");
        if (StringUtils.isBlank(lineNumStr)) {
            return replaceInfos;
        }
        // lineNum always comes from a run of digits matched by regex, so parsing fails only if the
        // number is too large for an int.
        int lineNum = Integer.parseInt(lineNumStr);
        String actual = result.get("actual");
        String expected = result.get("expected");
        String exception = result.get("exception");
        String thrown = result.get("thrown");

        // 尝试生成增强后的Replace信息，并添加到修复替换列表当中
        PsiFile testFile = testMethod.getContainingFile();
        // A known expected or actual value leads to an assertion-value edit that uses actual,
        // which may be null. Otherwise an exception class name leads to edits from
        // calcAssertThrow.
        if (StringUtils.isNotEmpty(expected) || StringUtils.isNotEmpty(actual)) {
            Optional<ReplaceInfo> replaceInfo = ContentUtil.calcReplaceAssertValueInfo(testFile, lineNum, actual);
            replaceInfo.ifPresent(replaceInfos::add);
        } else if (StringUtils.isNotEmpty(exception)) {
            List<ReplaceInfo> list = ContentUtil.calcAssertThrow(testFile, lineNum, exception);
            replaceInfos.addAll(list);
        }
        // This check is independent of the branch above: a thrown flag always adds the edits that
        // remove an assert-throw at the same line.
        if (StringUtils.isNotEmpty(thrown)) {
            List<ReplaceInfo> list = ContentUtil.removeAssertThrow(testFile, lineNum);
            replaceInfos.addAll(list);
        }
        return replaceInfos;
    }

    /**
     * 解析执行信息，获取预期值、实际值、异常信息、是否抛出异常和错误行号
     *
     * @param output     命令行输出结果
     * @param testMethod 单测函数
     * @return 执行结果
     */
    public static Map<String, String> parseResult(List<String> output, PsiMethod testMethod) {
        // Possible keys are expected, actual, exception, thrown and lineNum. Every line passes
        // through the three parsers in a fixed order, so a later parser or a later line overwrites
        // earlier values; for example, expected and actual attributes replace an expected set by
        // parseFromException.
        final Map<String, String> result = new HashMap<>();
        output.forEach(line -> {
            // 解析异常
            parseException(line, result);

            // 解析预期值与实际值
            parseExpectedAndActual(line, result);

            // 解析报错行号
            parseErrorLineNum(line, result, testMethod);
        });
        return result;
    }

    /**
     * 从异常中解析预期
     *
     * @param content 内容
     * @param result  解析结果
     */
    private static void parseFromException(String content, Map<String, String> result) {
        // A message saying null was expected but an object appeared maps to "not null". A missing
        // expected exception sets thrown to "false". The trace patterns are tried only if neither
        // message is present.
        if (content.contains("java.lang.AssertionError: expected null, but was:<")) {
            result.put("expected", "not null");
        } else if (content.contains("to be thrown, but nothing was thrown")
                || content.contains("java.lang.AssertionError: Expected exception:")) {
            // 出现Expected exception异常
            result.put("thrown", "false");
        } else {
            // The patterns are checked in order and the first match wins, so at most one expected
            // value is written here.
            if (ASSERT_NULL_PATTERN.matcher(content).find()) {
                result.put("expected", "null");
            } else {
                if (ASSERT_TRUE_PATTERN.matcher(content).find()) {
                    result.put("expected", "true");
                } else if (ASSERT_FALSE_PATTERN.matcher(content).find()) {
                    result.put("expected", "false");
                }
            }
        }
    }

    /**
     * 解析预期值与实际值
     *
     * @param content 内容
     * @param result  解析结果
     */
    private static void parseExpectedAndActual(String content, Map<String, String> result) {
        String expectedPattern = "expected='(.*?)' actual='(.*?)'";
        Pattern regex = Pattern.compile(expectedPattern);
        Matcher matcher = regex.matcher(content);
        if (matcher.find()) {
            // The regex only confirms that the attributes are present. The values are cut out by
            // splitting, so actual ends at "' details='" and that marker must follow it.
            String expected = content.split("' expected='")[1].split("' actual='")[0];
            String actual = content.split("' actual='")[1].split("' details='")[0];

            result.put("expected", expected);
            // The actual key is stored with a null value, which StringUtils.isNotEmpty treats as
            // absent in extractReplaceInfo.
            if (content.contains("but was: <null>")) {
                result.put("actual", null);
            } else {
                // Only actual has the TeamCity |' escape undone; expected is kept as written.
                if (actual.contains("|'")) {
                    actual = actual.replaceAll("\\|'", "'");
                }
                result.put("actual", actual);
            }
        } else if (content.contains("expected: not <null>")) {
            // 避免替换
            result.put("expected", "not null");
            result.put("actual", null);
        } else if (content.contains("expected: not equal but was:")) {
            result.put("expected", "not equal");
            result.put("actual", "equal");
        } else if (content.contains("to be thrown, but nothing was thrown.")) {
            result.put("thrown", "false");
        }
    }

    /**
     * 解析异常
     *
     * @param content 内容
     * @param result  解析结果
     */
    private static void parseException(String content, Map<String, String> result) {
        if (content.startsWith("##teamcity[testFailed")) {
            // 解析原始异常
            String exceptionDetailsPattern = "message='(.*)";
            // The greedy group takes everything after the first "message='" up to the end of the
            // line.
            final Pattern re = Pattern.compile(exceptionDetailsPattern);
            Matcher detailMatch = re.matcher(content);
            if (detailMatch.find()) {
                parseFromException(content, result);

                // The text is cut at the first tab, where the first "at" frame begins, and the
                // markers are removed. For example, "java.lang.IllegalStateException: bad'
                // details='java.lang..." has its colon text stripped below and leaves
                // "java.lang.IllegalStateException".
                String classQualifiedName = detailMatch.group(1)
                        .split("\t")[0]
                        .replace("' details='", "")
                        .replace("|r|n", "")
                        .replace("'", "")
                        .trim();
                // When the message reports an unexpected exception, the class named after that
                // phrase is used and thrown is set to "false".
                if (classQualifiedName.contains("Unexpected exception thrown:")) {
                    classQualifiedName = classQualifiedName.split("Unexpected exception thrown:")[1].trim();
                    result.put("thrown", "false");
                }
                if (classQualifiedName.contains(":")) {
                    classQualifiedName = classQualifiedName.split(":")[0].trim();
                }
                // Only names ending in "exception", in any case, are stored; names such as
                // java.lang.AssertionError are skipped.
                if (classQualifiedName.toLowerCase(Locale.ROOT).endsWith("exception")) {
                    result.put("exception", classQualifiedName);
                }
            }
        }
    }

    /**
     * 解析报错行号
     *
     * @param content    内容
     * @param result     解析结果
     * @param testMethod 测试函数
     */
    private static void parseErrorLineNum(String content, Map<String, String> result, PsiMethod testMethod) {
        // This builds the same method-frame keyword as parseRuntimeException, so both read the
        // line number from the test method's own frame, and only its first match counts.
        if (!content.startsWith("##teamcity[testFailed")) {
            return;
        }

        PsiClass testClass = testMethod.getContainingClass();
        if (testClass == null) {
            return;
        }

        // 提取错误行号
        String qualifiedName = ReadAction.compute(testClass::getQualifiedName);
        String className = ReadAction.compute(testClass::getName);
        String keyword = qualifiedName + "." + testMethod.getName() + "(" + className + "."
                + testMethod.getLanguage().getID().toLowerCase(Locale.ROOT) + ":";
        String expectedPattern = CommonContentUtil.escapeExprSpecialWord(keyword) + "\\d+\\)";
        Pattern regex = Pattern.compile(expectedPattern);
        Matcher matcher = regex.matcher(content);
        if (matcher.find()) {
            String contentGroup = matcher.group();
            Matcher numMatcher = LINE_NUM_PATTERN.matcher(contentGroup);
            if (numMatcher.find()) {
                String lineNumber = numMatcher.group(2);
                result.put("lineNum", lineNumber);
            }
        }

        if (content.contains("java.lang.AssertionError: Expected exception:")) {
            // 未抛出预期异常时，使用测试方法的起始行号
            int startLineNum = CommonPsiUtil.getStartLineNum(testMethod);
            // When an expected exception was never thrown, the start line of the test method
            // replaces the frame line. A start line of 0 is treated as unknown and is ignored.
            if (startLineNum != 0) {
                result.put("lineNum", String.valueOf(startLineNum));
            }
        }
    }
}

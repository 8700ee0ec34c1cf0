/*
 * Post-processes generated C++ unit-test text and merges several generated test sets into one
 * file. postProcess can rewrite TEST/TEST_F macros to HWTEST_F with a size argument. It then
 * writes the text into a temporary PSI file beside the source function, runs a task-specific chain
 * of PostProcessor classes over it, reads the text back and deletes the file.
 * mergeTestContentWithPostProcess parses the base content stored under "all" and appends every
 * other entry's tests after its last test, renaming duplicates and unifying the fixture name. It
 * falls back to regex splicing when PSI merging produces nothing or throws.
 */
package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.bean.TaskTypeEnum;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.postprocess.CommentProcessor;
import com.huawei.utcore.cxx.postprocess.DeduplicateTestMethodProcessor;
import com.huawei.utcore.cxx.postprocess.DefinePrivateProcessor;
import com.huawei.utcore.cxx.postprocess.ExpectProcessor;
import com.huawei.utcore.cxx.postprocess.FormatProcessor;
import com.huawei.utcore.cxx.postprocess.GMockProcessor;
import com.huawei.utcore.cxx.postprocess.IncludePathProcessor;
import com.huawei.utcore.cxx.postprocess.IncludeProcessor;
import com.huawei.utcore.cxx.postprocess.PostProcessor;
import com.huawei.utcore.cxx.postprocess.StubProcessor;
import com.huawei.utcore.cxx.postprocess.UsingNamespaceProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CppPostProcessUtil {

    /**
     * Map key whose value is the base test file content; every other key in the merge maps names a
     * test group whose tests are appended after it.
     */
    public static final String ALL = "all";

    /**
     * Matches from "HWTEST_F(" lazily up to the first newline directly followed by "}", so a test
     * body ends at the first closing brace in column zero; group 1 is everything in between.
     */
    public static final String HWTEST_F_PATTERN_REGEX = "HWTEST_F\\(([\\s\\S]*?)\\n\\}";

    public static final Pattern HWTEST_F_PATTERN = Pattern.compile(HWTEST_F_PATTERN_REGEX);

    /**
     * Shared static list rebuilt by setPostProcessors on every postProcess call; its order is the
     * order in which the processors run.
     */
    private static final List<Class<? extends PostProcessor>> POST_PROCESSORS = new ArrayList<>();

    /**
     * 匹配TEST()中的内容
     */
    private static final String TEST_PATTERN_REGEX = "\\nTEST\\((.*?)\\)([\\s\\D]*?)\\{";

    /**
     * 匹配TEST_F()中的内容
     */
    private static final String TEST_F_PATTERN_REGEX = "\\nTEST_F\\((.*?)\\)([\\s\\D]*?)\\{";

    /**
     * Both macro patterns need a newline before the macro name, so only macros starting a line are
     * matched. The lazy [\s\D]*? part lets any non-digit text sit between ")" and "{".
     */
    private static final Pattern TEST_PATTERN = Pattern.compile(TEST_PATTERN_REGEX);

    private static final Pattern TEST_F_PATTERN = Pattern.compile(TEST_F_PATTERN_REGEX);

    /**
     * HWTEST_F括号内参数的正则字符串
     */
    private static final String PARAMETER_PATTERN_REGEX = "(?<=HWTEST_F\\().*?(?=\\))";

    /**
     * HWTEST_F括号内参数的正则
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile(PARAMETER_PATTERN_REGEX);

    private static final String TEST = "TEST";

    private static final String TEST_F = "TEST_F";

    private static final String HWTEST_F = "HWTEST_F";

    /**
     * Starting occurrence count for a test name; a later duplicate of a counted name gets this
     * count as its suffix.
     */
    private static final int NUMBER_ONE = 1;

    private static final Pattern PARAMETER_SECOND_PARAMTER = Pattern.compile("\\(([^)]+)\\)");

    /**
     * C++用例后处理，按鸿蒙任务类型调用各后处理器
     *
     * @param llmTestcase:后处理源用例
     * @param srcMethod:目标function
     * @return 处理后代码
     */
    public static String postProcess(String llmTestcase, PsiElement srcMethod) {
        // Defaults to the Harmony task type, so the TEST-to-HWTEST_F rewrite and the Harmony
        // processor chain apply.
        return postProcess(llmTestcase, srcMethod, TaskTypeEnum.UT_GENERATE_HARMONY);
    }

    /**
     * C++用例后处理，按任务类型调用各后处理器
     *
     * @param llmTestcase:后处理源用例
     * @param srcMethod:目标function
     * @param taskTypeEnum:任务类型
     * @return 处理后代码
     */
    public static String postProcess(String llmTestcase, PsiElement srcMethod, TaskTypeEnum taskTypeEnum) {
        // Empty text or a source element that is not a C++ function definition is returned
        // unchanged, without creating any file.
        if (StringUtils.isEmpty(llmTestcase) || !(srcMethod instanceof OCFunctionDefinition)) {
            return llmTestcase;
        }
        PsiFile testFile = null;
        String context = llmTestcase;
        try {
            if (TaskTypeEnum.isHarmony(taskTypeEnum)) {
                // 添加参数、将TEST->HWTEST_F、TEST_F->HWTEST_F
                context = modifyFormat(llmTestcase);
            }
            OCFunctionDefinition functionDefinition = (OCFunctionDefinition) srcMethod;
            // The processors receive the source function and this temporary file as constructor
            // arguments, and they edit the file in place.
            testFile = createTempPisFile(context, srcMethod, functionDefinition);
            List<Object> initArgs = List.of(functionDefinition, testFile);
            setPostProcessors(taskTypeEnum);
            // Any class for which CommonUtil.getInstance returns an empty Optional is skipped
            // silently; the others run one after another in list order.
            POST_PROCESSORS.stream()
                    .map(clazz -> CommonUtil.getInstance(clazz,
                            PostProcessor.CONSTRUCTOR_CLASSES, initArgs))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(PostProcessor::postProcessInWriteAction);
            // Read only after every processor has run, because each one edits the same PSI file.
            String fileText = testFile.getText();
            return dealWithRedundantLineBreaks(fileText);
        } catch (Exception e) {
            LogUtil.error(String.format("CPP postProcess error,llmTestcase is %s", llmTestcase), e);
            // On failure the caller gets the pre-processor text, which for Harmony tasks already
            // carries the macro rewrite and added parameter.
            return context;
        } finally {
            // Runs on both success and failure; testFile stays null when the exception came before
            // or during its creation.
            delete(testFile);
        }
    }

    /**
     * Harmony tasks get seven processors, from ExpectProcessor to DeduplicateTestMethodProcessor;
     * all other tasks get the three include-path, GMock and stub processors, in the order added.
     */
    private static void setPostProcessors(TaskTypeEnum taskTypeEnum) {
        POST_PROCESSORS.clear();
        if (TaskTypeEnum.isHarmony(taskTypeEnum)) {
            POST_PROCESSORS.add(ExpectProcessor.class);
            POST_PROCESSORS.add(IncludeProcessor.class);
            POST_PROCESSORS.add(UsingNamespaceProcessor.class);
            POST_PROCESSORS.add(FormatProcessor.class);
            POST_PROCESSORS.add(CommentProcessor.class);
            POST_PROCESSORS.add(DefinePrivateProcessor.class);
            POST_PROCESSORS.add(DeduplicateTestMethodProcessor.class);
        } else {
            POST_PROCESSORS.add(IncludePathProcessor.class);
            POST_PROCESSORS.add(GMockProcessor.class);
            POST_PROCESSORS.add(StubProcessor.class);
        }
    }

    /**
     * Each replace removes one blank line. For example "x\n\n#define private public\n\n#include"
     * becomes "x\n#define private public\n#include", and "#undef private\n\n#include" becomes
     * "#undef private\n#include".
     */
    private static String dealWithRedundantLineBreaks(String fileText) {
        String defineReplaced = fileText.replace("\n\n#define private public\n\n", "\n#define private public\n");
        String undefReplaced = defineReplaced.replace("\n\n#undef private", "\n#undef private");
        return undefReplaced.replace("#undef private\n\n#", "#undef private\n#");
    }

    private static PsiFile createTempPisFile(String llmTestcase, PsiElement srcMethod,
        OCFunctionDefinition functionDefinition) {
        // Holder that carries the added file out of the write-command lambda; it stays null if the
        // directory's add result is not a PsiFile.
        AtomicReference<PsiFile> newFile = new AtomicReference<>();
        // 为每个普通函数创建临时测试文件
        PsiDirectory psiDirectory = functionDefinition.getContainingFile().getContainingDirectory();
        Project project = srcMethod.getProject();
        String tmpTestFileName = CppFileUtil.getTmpTestFileName(functionDefinition);
        PsiFile testFile = CppFileUtil.createPsiCppFile(project, tmpTestFileName, llmTestcase);
        // Adding to a directory changes the project, so it runs inside a write command. The
        // returned element is the file actually placed in the directory, and that one is edited
        // and later deleted.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            PsiElement psiElement = psiDirectory.add(testFile);
            if (psiElement instanceof PsiFile) {
                newFile.set((PsiFile) psiElement);
            }
        });
        return newFile.get();
    }

    private static void delete(PsiFile psiFile) {
        if (psiFile != null) {
            WriteCommandAction.runWriteCommandAction(psiFile.getProject(), psiFile::delete);
        }
    }

    /**
     * Needs a non-empty map, a project and non-empty "all" content; otherwise it returns empty.
     * The result is the PSI merge, or the regex merge when the PSI merge throws or finds no test
     * function in the base content.
     */
    protected static Optional<String> mergeTestContentWithPostProcess(Map<String, String> testContentMap,
            Project project, TaskTypeEnum taskTypeEnum) {
        if (!MapUtils.isEmpty(testContentMap) && project != null && !StringUtils.isEmpty(testContentMap.get(ALL))) {
            if (TaskTypeEnum.isHarmony(taskTypeEnum)) {
                // Rewrites the caller's map in place; null values stay null, so every later step
                // sees HWTEST_F-style text.
                testContentMap.replaceAll((k, v) -> v == null ? null : modifyFormat(v));
            }
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // The base content is parsed into an unsaved PSI file named with a random UUID.
                // The map built next holds each distinct test name found in it with count 1, and
                // distinct() keeps toMap from failing on repeated names.
                PsiFile testFile = createTmpCppFile(testContentMap.get(ALL), project);
                // 字典，key为测试用例名称，value表示用例名称出现次数
                Map<String, Integer> funNameMap = PsiTreeUtil.findChildrenOfType(testFile, OCFunctionDefinition.class)
                        .stream()
                        .filter(CppFileUtil::isTestFun)
                        .map(CppPostProcessUtil::getTestName)
                        .filter(StringUtils::isNotEmpty)
                        .distinct()
                        .collect(Collectors.toMap(Function.identity(), v -> NUMBER_ONE));
                // The first macro argument of the first test function becomes the fixture name
                // that every appended test is renamed to.
                PsiTreeUtil.findChildrenOfType(testFile, OCFunctionDefinition.class)
                        .stream()
                        .filter(CppFileUtil::isTestFun)
                        .map(CppPostProcessUtil::getTestClassName)
                        .findFirst()
                        .ifPresent(className -> {
                            Pair<String, Map<String, Integer>> classNamePair = Pair.of(className, funNameMap);
                            // reduce((a, b) -> b) keeps the last test function, after which all
                            // other tests are inserted.
                            PsiTreeUtil.findChildrenOfType(testFile, OCFunctionDefinition.class)
                                    .stream()
                                    .filter(CppFileUtil::isTestFun)
                                    .reduce((a, b) -> b)
                                    .ifPresent(lastFunc -> {
                                        String testString = mergeTest(testContentMap, lastFunc, classNamePair,
                                                taskTypeEnum);
                                        // Replacing the last test's text with itself plus the
                                        // appended tests keeps any text after that test at the end
                                        // of the merged file.
                                        stringBuilder.append(testFile.getText()
                                                .replace(lastFunc.getText(), testString));
                                    });
                });
            } catch (Exception e) {
                // psi拼接用例失败走正则拼接
                LogUtil.error("psi parse fail content is :", e);
                return mergeTestByPattern(testContentMap, taskTypeEnum);
            }
            // Still empty when the base file has no test function, because then neither ifPresent
            // callback runs.
            if (stringBuilder.length() == 0) {
                return mergeTestByPattern(testContentMap, taskTypeEnum);
            }
            return Optional.of(stringBuilder.toString());
        } else {
            LogUtil.info("mergeTestContentWithPostProcess param is null {}", testContentMap);
            return Optional.empty();
        }
    }

    public static Optional<String> mergeTestContentWithPostProcess(Map<String, String> testContentMap, Project project) {
        return mergeTestContentWithPostProcess(testContentMap, project, TaskTypeEnum.UT_GENERATE_HARMONY);
    }

    /**
     * Regex merge: the base content is split before its trailing text, each other entry is
     * inserted under a "//key" line, and the trailing text is appended last. Harmony entries
     * contribute only their HWTEST_F blocks; other entries are inserted whole.
     */
    private static Optional<String> mergeTestByPattern(Map<String, String> testContentMap, TaskTypeEnum taskTypeEnum) {
        StringBuilder stringBuilder = new StringBuilder();
        Pair<String, String> testString = splitTestContent(testContentMap.get(ALL));
        stringBuilder.append(testString.getLeft());
        testContentMap.entrySet()
                .stream()
                .filter(entry -> !ALL.equals(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue()))
                .forEach(entry -> {
                    stringBuilder.append("\n").append("//").append(entry.getKey()).append("\n");
                    if (TaskTypeEnum.isHarmony(taskTypeEnum)) {
                        stringBuilder.append(getTestStringByPattern(entry.getValue()));
                    } else {
                        stringBuilder.append(entry.getValue());
                    }
                });
        stringBuilder.append(testString.getRight());
        return Optional.of(stringBuilder.toString());
    }

    /**
     * Example: "A HWTEST_F(x){\n}\n tail" splits into ["A ", "\n tail"], so left is "A
     * HWTEST_F(x){\n}" and right is "\n tail". Content without any HWTEST_F block gives (content,
     * "").
     */
    private static Pair<String, String> splitTestContent(String content) {
        String[] parts = content.split(HWTEST_F_PATTERN_REGEX);
        if (parts.length > 1) {
            String end = parts[parts.length - 1];
            int index = content.lastIndexOf(end);
            return Pair.of(content.substring(0, index), end);
        }
        return Pair.of(content, "");
    }

    /**
     * Joins every complete HWTEST_F block, each followed by a newline, and drops the text between
     * blocks. If there is no match the content is returned as is.
     */
    public static String getTestStringByPattern(String content) {
        Matcher matcher = HWTEST_F_PATTERN.matcher(content);
        StringBuilder stringBuilder = new StringBuilder();
        while (matcher.find()) {
            stringBuilder.append(matcher.group(0)).append("\n");
        }
        return stringBuilder.length() > 0 ? stringBuilder.toString() : content;
    }

    /**
     * 修改后处理用例的格式
     *
     * @param llmTestcase:后处理源文本
     * @return 处理后文本
     */
    public static String modifyFormat(String llmTestcase) {
        // TEST is handled before TEST_F, and neither pattern matches an existing HWTEST_F, since
        // the macro name must follow a newline directly. The parameter step then sees only
        // HWTEST_F macros.
        String matchedReplace = matchReplace(llmTestcase, TEST, HWTEST_F);
        matchedReplace = matchReplace(matchedReplace, TEST_F, HWTEST_F);
        matchedReplace = addParameter(matchedReplace);
        return matchedReplace;
    }

    /**
     * 拼接多个测试类，修改编号
     *
     * @param testContentMap:用例内容字典，key:测试类类名，value:测试用例内容
     * @param lastFunc:最后一个测试函数
     * @param classNamePair:测试类名，用例名称出现次数字典
     * @return 已拼接函数的用例内容，包括所有后续的用例
     */
    private static String mergeTest(Map<String, String> testContentMap, OCFunctionDefinition lastFunc,
            Pair<String, Map<String, Integer>> classNamePair, TaskTypeEnum taskTypeEnum) {
        // Starts with the last base test so the result can replace that test's text. Every other
        // non-empty entry is then parsed into its own temporary PSI file and appended.
        StringBuilder sb = new StringBuilder();
        sb.append(lastFunc.getText());
        sb.append("\n");
        testContentMap.entrySet()
                .stream()
                .filter(entry -> !ALL.equals(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue()))
                .forEach(entry -> {
                    PsiFile tmpFile = createTmpCppFile(entry.getValue(), lastFunc.getProject());
                    // 添加注释文本
                    sb.append("\n").append("//").append(entry.getKey()).append("\n");
                    // Mutable flag the lambda can set; it records whether this entry held any test
                    // function PSI could recognise.
                    AtomicReference<Boolean> isFound = new AtomicReference<>(Boolean.FALSE);
                    PsiTreeUtil.findChildrenOfType(tmpFile, OCFunctionDefinition.class)
                            .stream()
                            .filter(CppFileUtil::isTestFun)
                            .forEach(func -> {
                                isFound.set(Boolean.TRUE);
                                mergeTestCase(classNamePair, func, sb);
                            });
                    // If PSI found no test function, the raw text is used instead: only its
                    // HWTEST_F blocks for Harmony, or the whole value otherwise.
                    if (!isFound.get()) {
                        if (TaskTypeEnum.isHarmony(taskTypeEnum)) {
                            sb.append(getTestStringByPattern(entry.getValue()));
                        } else {
                            sb.append(entry.getValue());
                        }
                    }
                });
        return sb.toString();
    }

    /**
     * 合并测试用例
     *
     * @param classNamePair:测试类名，用例名称出现次数字典
     * @param func:被组合的用例
     * @param sb:组合后用例字符串
     */
    private static void mergeTestCase(Pair<String, Map<String, Integer>> classNamePair, OCFunctionDefinition func,
            StringBuilder sb) {
        // funNameMap is shared across all entries and updated here. Example: base has "Foo" (count
        // 1); the first appended "Foo" becomes "Foo_1" and the count goes to 2, and the next
        // becomes "Foo_2". A name absent from the base is kept, stored with count 1, and its next
        // duplicate becomes "_1".
        Map<String, Integer> funNameMap = classNamePair.getRight();
        // 获取TEST_F/TEST/HWTEST_F宏所在的位置
        PsiElementUtil.findUpstreamSiblingNode(func, OCMacroCall.class).ifPresent(ocMacroCall -> {
            String funcName = getTestName(func);
            String textWithMacros = ocMacroCall.getTextWithMacros();
            // 出现一次，则不改
            if (StringUtils.isNotEmpty(funcName) && funNameMap.containsKey(funcName)) {
                // 重复名称后加下划线+次数
                textWithMacros = textWithMacros.replace(funcName, funcName + "_" + funNameMap.get(funcName));
                // Counting goes up only after the suffix is applied, so each duplicate gets a
                // distinct number.
                funNameMap.put(funcName, funNameMap.get(funcName) + 1);
            } else {
                // Also runs for an empty name, which is then stored with count 1 but never
                // matched, since the branch above needs a non-empty name.
                funNameMap.put(funcName, NUMBER_ONE);
            }
            String className = getTestClassName(func);
            if (StringUtils.isNotEmpty(classNamePair.getLeft()) && StringUtils.isNotEmpty(className)) {
                // Swaps the test's own first macro argument for the fixture name taken from the
                // base file, so merged tests share one fixture.
                textWithMacros = textWithMacros.replace(className, classNamePair.getLeft());
            }
            sb.append(textWithMacros);
            // 拼接用例体
            sb.append(func.getTextWithMacros());
            sb.append("\n");
        });
    }

    /**
     * 创建一个临时测试文件
     *
     * @param content:文件内容
     * @param project:项目
     * @return 临时文件
     */
    private static PsiFile createTmpCppFile(String content, Project project) {
        return CppFileUtil.createPsiCppFile(project, getTmpRandomFileName(), content);
    }

    /**
     * 获取TEST_F宏中第二参数text
     *
     * @param ocFunctionDefinition:测试用例
     * @return 第二参数text
     */
    private static String getTestName(OCFunctionDefinition ocFunctionDefinition) {
        // Returns "" when no macro call is found, when it has fewer than two arguments, or when
        // the second argument has no first child.
        return PsiElementUtil.findUpstreamSiblingNode(ocFunctionDefinition, OCMacroCall.class).map(ocMacroCall -> {
            if (CollectionUtils.isNotEmpty(ocMacroCall.getArguments()) && ocMacroCall.getArguments().size() > 1
                    && ocMacroCall.getArguments().get(1).getFirstChild() != null) {
                return ocMacroCall.getArguments().get(1).getFirstChild().getText();
            }
            return "";
        }).orElse("");
    }

    /**
     * 获取TEST_F宏中第一参数text
     *
     * @param ocFunctionDefinition:测试用例
     * @return 第一参数text
     */
    private static String getTestClassName(OCFunctionDefinition ocFunctionDefinition) {
        // Returns "" when no macro call is found or its first argument has no first child.
        return PsiElementUtil.findUpstreamSiblingNode(ocFunctionDefinition, OCMacroCall.class).map(ocMacroCall -> {
            if (CollectionUtils.isNotEmpty(ocMacroCall.getArguments())
                    && ocMacroCall.getArguments().get(0).getFirstChild() != null) {
                return ocMacroCall.getArguments().get(0).getFirstChild().getText();
            }
            return "";
        }).orElse("");
    }

    /**
     * 获取随机文件名称
     *
     * @return 随机cpp文件名称
     */
    private static String getTmpRandomFileName() {
        // A random UUID gives each temporary merge file a distinct name.
        return String.format("%s.cpp", UUID.randomUUID());
    }

    // 将content中的replacedElement（TEST或TEST_F）替换成newElement（HWTEST_F）
    public static String matchReplace(String content, String replacedElement, String newElement) {
        // 把一个字符序列匹配到这个TEST_PATTERN
        Pattern pattern = TEST_PATTERN;
        // Any value other than "TEST_F" uses the TEST pattern.
        if (TEST_F.equals(replacedElement)) {
            pattern = TEST_F_PATTERN;
        }
        Matcher matcher = pattern.matcher(content);
        StringBuilder replacedCode = new StringBuilder();
        while (matcher.find()) {
            String group = matcher.group();
            // Only the matched header text is changed by String.replace. appendReplacement copies
            // the text before the match, and appendTail below adds the rest after the last match.
            matcher.appendReplacement(replacedCode, group.replace(replacedElement, newElement));
        }
        matcher.appendTail(replacedCode);
        return replacedCode.toString();
    }

    // 当HWTEST_F只有两个参数时，追加第三个参数TestSize.Level0
    public static String addParameter(String content) {
        // Each match is the text between "HWTEST_F(" and the next ")". The parentheses are only
        // looked at, not consumed, so a replacement changes the argument text alone.
        Matcher matcher = PARAMETER_PATTERN.matcher(content);
        StringBuilder replacedCode = new StringBuilder();
        while (matcher.find()) {
            String group = matcher.group();
            List<String> parameters = Arrays.asList(group.split(","));
            // Exactly two comma-separated arguments get a third. For example "Foo, Bar" becomes
            // "Foo, Bar, TestSize.Level0". Matches with any other count are not replaced, and
            // appendTail copies them through unchanged.
            if (CollectionUtils.isNotEmpty(parameters) && parameters.size() == 2) {
                StringBuilder parameterCode = new StringBuilder(group);
                // 添加TestSize.Level0动作
                matcher.appendReplacement(replacedCode, parameterCode.append(", TestSize.Level0").toString());
            }
        }
        matcher.appendTail(replacedCode);
        return replacedCode.toString();
    }
}

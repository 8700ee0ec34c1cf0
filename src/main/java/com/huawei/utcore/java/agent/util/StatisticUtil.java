/*
 * Derives compile-error and test-case statistics for generated unit tests and assembles them into
 * a fastjson report. Error line numbers come from plain compile messages, UTErrorMsg lists or
 * CompileProblems lists. Test-case line ranges come from either a brace-counting text scan or a
 * PSI parse. checkTestCaseStatus joins the two, and the counters count the cases whose range holds
 * an error line. The report methods read per-project DTAgentPersistentState and build several
 * sections into one extraParams object; getUtAcceptedCasesCount later reads the utGenerate section
 * back from that object.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.RepairResult;
import com.huawei.utcore.java.agent.bean.TestCase;
import com.huawei.utcore.java.agent.bean.TestCaseStatus;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.PsiFileUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no state of its own; anything shared between calls lives in the
 * project's DTAgentPersistentState.
 */
public class StatisticUtil {

    // 编译错误扫描时，无法以 error: 作为命中错误case的确认，需要结合编译错误原因
    // 以行号映射测试方法，才能确保错误case误判率较少
    private static final Pattern PATTERN = Pattern.compile("Test\\.java:(\\d+):");

    // 匹配 error: 关键字
    private static final Pattern ERROR_PATTERN = Pattern.compile("error:", Pattern.CASE_INSENSITIVE);

    /**
     * 计算编译错误消息中包含的error关键字的个数
     * 允许error在Message中出现多次
     *
     * @param errorMessage 错误消息
     * @return 编译错误次数
     */
    public static int getCompileErrorCount(String errorMessage) {
        // Null and empty input both report zero errors rather than failing.
        if (errorMessage == null || errorMessage.isEmpty()) {
            return 0;
        }
        Matcher matcher = ERROR_PATTERN.matcher(errorMessage);
        int count = 0;
        // Example: "A.java:3: error: x\nB.java:5: error: y" finds two hits and returns 2, even
        // though both may belong to one test case.
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 说明：基于编译错误计算错误case的统计数，准确率达不到100%
     *
     * @param errorMessage 编译错误消息
     * @param fileContent  测试文件内容
     * @return 存在编译错误的用例数
     */
    public static int getErrorCaseCount(String errorMessage, String fileContent) {
        // 提取错误行
        List<Integer> errorLines = extractErrorLines(errorMessage);

        // 提取测试用例
        List<TestCase> testCases = parseTestCases(fileContent);

        // 校验测试用例状态
        List<TestCaseStatus> testCaseStatuses = StatisticUtil.checkTestCaseStatus(errorLines, testCases);

        // Status 0 is the has-error mark set by checkTestCaseStatus, so this counts test cases
        // whose line range holds at least one error line; errors outside every range add nothing
        // and several errors in one case still count it once.
        int count = 0;
        for (TestCaseStatus testCaseStatus : testCaseStatuses) {
            if (testCaseStatus.getStatus() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same counting as getErrorCaseCount, but error lines come from each UTErrorMsg's line number
     * instead of being parsed from message text; test ranges still come from the text scan in
     * parseTestCases.
     */
    public static int getErrorCaseCountNotCompile(List<UTErrorMsg> errorMessage, String fileContent) {
        // 提取错误行
        List<Integer> errorLines = extractUTErrorMsg(errorMessage);

        // 提取测试用例
        List<TestCase> testCases = parseTestCases(fileContent);

        // 校验测试用例状态
        List<TestCaseStatus> testCaseStatuses = StatisticUtil.checkTestCaseStatus(errorLines, testCases);

        int count = 0;
        for (TestCaseStatus testCaseStatus : testCaseStatuses) {
            if (testCaseStatus.getStatus() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Variant taking CompileProblems and using each problem's start line; any exception along the
     * way is logged and turned into a count of 0, so a failing parse reads as no error cases.
     */
    public static int getErrorCaseCountNotCompileByProblems(List<CompileProblems> problemsList, String fileContent) {
        try {
            // 提取错误行
            List<Integer> errorLines = extractProblems(problemsList);

            // 提取测试用例
            List<TestCase> testCases = parseTestCases(fileContent);

            // 校验测试用例状态
            List<TestCaseStatus> testCaseStatuses = StatisticUtil.checkTestCaseStatus(errorLines, testCases);

            int count = 0;
            for (TestCaseStatus testCaseStatus : testCaseStatuses) {
                if (testCaseStatus.getStatus() == 0) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LogUtil.info("getErrorCaseCountNotCompileByProblems", e);
            return 0;
        }
    }

    /**
     * 提取编译错误的错误行
     *
     * @param errorMessage 编译错误消息
     * @return 错误行列表
     */
    public static List<Integer> extractErrorLines(String errorMessage) {
        List<Integer> errorLines = new ArrayList<>();
        // Expects a non-null message; only the Test.java:N: prefixes are used, the error text
        // itself is ignored.
        Matcher matcher = PATTERN.matcher(errorMessage);

        // 遍历所有匹配的错误行号，确保处理多个错误行的情况
        while (matcher.find()) {
            // The capture holds digits only, so parseInt receives a digit string; duplicate line
            // numbers are kept, which checkTestCaseStatus tolerates because it stops at the first
            // hit per case.
            errorLines.add(Integer.parseInt(matcher.group(1)));
        }

        return errorLines;
    }

    /**
     * 提取编译错误的错误行
     *
     * @param errorMessage 编译错误消息
     * @return 错误行列表
     */
    public static List<Integer> extractUTErrorMsg(List<UTErrorMsg> errorMessage) {
        List<Integer> errorLines = new ArrayList<>();
        // One entry per message, in input order, duplicates preserved.
        for (UTErrorMsg utErrorMsg : errorMessage) {
            errorLines.add(utErrorMsg.getLineNum());
        }
        return errorLines;
    }

    /**
     * 提取编译错误问题
     * @param problemsList 编译问题列表
     * @return 错误行列表
     */
    public static List<Integer> extractProblems(List<CompileProblems> problemsList) {
        List<Integer> errorLines = new ArrayList<>();
        // Only the start line is taken, so a problem spanning several lines is matched to a test
        // case by where it begins.
        for (CompileProblems problems : problemsList) {
            errorLines.add(problems.getStartLine());
        }
        return errorLines;
    }

    /**
     * Like getErrorCaseCountNotCompileByProblems, but takes test ranges from the PSI parse in
     * parseTestCasesV2, which needs the project; setCompileMessage uses this variant. Exceptions,
     * such as source with no class, are logged and yield 0.
     */
    public static int getErrorCaseCountNotCompileByProblemsV2(List<CompileProblems> problemsList, String fileContent, Project project) {
        try {
            // 提取错误行
            List<Integer> errorLines = extractProblems(problemsList);

            // 提取测试用例
            List<TestCase> testCases = parseTestCasesV2(project, fileContent);

            // 校验测试用例状态
            List<TestCaseStatus> testCaseStatuses = StatisticUtil.checkTestCaseStatus(errorLines, testCases);

            int count = 0;
            for (TestCaseStatus testCaseStatus : testCaseStatuses) {
                if (testCaseStatus.getStatus() == 0) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LogUtil.info("getErrorCaseCountNotCompileByProblemsV2", e);
            return 0;
        }
    }

    /**
     * Adds a filter before matching: only cases kept by checkModelGenTestCases are checked, so
     * errors inside other cases are not counted, unless the stored name list is empty, in which
     * case every parsed case is kept.
     */
    public static int getErrorCaseCountNotCompileByProblemsV3(List<CompileProblems> problemsList, String fileContent, Project project) {
        try {
            // 提取错误行
            List<Integer> errorLines = extractProblems(problemsList);

            // 提取测试用例
            List<TestCase> testCases = parseTestCasesV2(project, fileContent);

            // 获取模型生成的测试用例；
            testCases = checkModelGenTestCases(testCases, project);

            // 校验测试用例状态
            List<TestCaseStatus> testCaseStatuses = StatisticUtil.checkTestCaseStatus(errorLines, testCases);

            int count = 0;
            for (TestCaseStatus testCaseStatus : testCaseStatuses) {
                if (testCaseStatus.getStatus() == 0) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LogUtil.info("getErrorCaseCountNotCompileByProblemsV3", e);
            return 0;
        }
    }

    /**
     * Keeps the test cases whose method name occurs as a substring of the single string stored as
     * codeGenerateCaseNames; a null or empty store returns the list unchanged. Matching uses
     * String.contains, so a case named "testAdd" is kept when the store holds "testAddAll" even if
     * "testAdd" itself is absent. On an exception the unfiltered list is returned.
     */
    private static List<TestCase> checkModelGenTestCases(List<TestCase> testCases, Project project) {
        String codeGenerateCaseNames = DTAgentPersistentState.getInstance(project).getCodeGenerateCaseNames();
        if (StringUtils.isEmpty(codeGenerateCaseNames)) {
            LogUtil.info("codeGenerateCaseNames is Empty");
            return testCases;
        }
        try {
            List<TestCase> modelGenTestCases = new ArrayList<>();
            for (TestCase testCase : testCases) {
                if (codeGenerateCaseNames.contains(testCase.getMethodName())) {
                    modelGenTestCases.add(testCase);
                }
            }
            return modelGenTestCases;
        } catch (Exception e) {
            LogUtil.error("checkModelGenTestCases ", e);
            return testCases;
        }
    }

    /**
     * 利用psi语法树解析当前测试源文件
     *
     * @param project     项目
     * @param fileContent 代码段
     * @return 测试用例列表
     */
    public static List<TestCase> parseTestCasesV2(Project project, String fileContent) {
        // Anything other than a PsiJavaFile coming back yields an empty list.
        PsiFile psiFile = PsiFileUtil.createPsiJavaFile(project, "", fileContent);
        if (psiFile instanceof PsiJavaFile) {
            PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
            // PSI must be read under a read action in IntelliJ, hence ReadAction.compute. Only
            // methods declared directly in the first top-level class are scanned, and source with
            // no class throws ArrayIndexOutOfBoundsException, which the V2 and V3 callers catch.
            // Each method passing PsiMethodUtil.isTest becomes a TestCase with its real name and
            // the start and end lines given by CommonPsiUtil.
            return ReadAction.compute(() -> Arrays.stream(psiJavaFile.getClasses()[0].getMethods())
                    .filter(PsiMethodUtil::isTest)
                    .map(psiMethod -> new TestCase(psiMethod.getName(), CommonPsiUtil.getStartLineNum(psiMethod), CommonPsiUtil.getEndLineNum(psiMethod)))
                    .collect(Collectors.toList()));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 解析测试源文件，从中提取出测试用例信息
     *
     * @param fileContent 当前测试源文件内容
     * @return 测试用例列表
     */
    public static List<TestCase> parseTestCases(String fileContent) {
        // Cases are named "methodName" plus a running counter rather than the real method name,
        // e.g. methodName0, methodName1; lines are 1-based and a case spans from its @Test line to
        // the line where braceCount returns to 0.
        List<TestCase> testCases = new ArrayList<>();
        // Splitting on \n leaves any \r at line ends, but the trim below removes it.
        String[] lines = fileContent.split("\n");
        StringBuilder methodName = new StringBuilder("methodName");
        int startLine = 0;
        int braceCount = 0;
        int count = 0;
        boolean inTestMethod = false;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // contains matches anywhere in the trimmed line, so @Test inside a comment or a longer
            // annotation such as @TestFactory also starts a case.
            if (line.contains("@Test")) {
                inTestMethod = true;
                startLine = i + 1; // 记录测试用例的起始行
                // 跳过注解行
                int j = i + 1;
                // Skips further annotation lines and blank lines to reach the first code-like
                // line; if the file ends first, i is left unchanged and the following lines are
                // scanned as the method body.
                while (j < lines.length) {
                    String nextLine = lines[j].trim();
                    if (!nextLine.contains("@") && !nextLine.isEmpty()) {
                        // 判断是否为方法签名行，可能带有 throws 语句
                        String regex = "(?:\\w+\\s+)+\\w+\\s*\\(.*\\)(\\s*throws\\s+\\w+(?:,\\s*\\w+)*)?\\s*\\{?";
                        // matches() must cover the whole trimmed line, so only words (modifiers
                        // and return type) may come before the method name. For example, "void
                        // testAdd() throws Exception {" and "public void testAdd() {" both match.
                        // When nothing matches, no counter is appended and no brace is
                        // seeded.
                        if (nextLine.matches(regex)) {
                            if (methodName != null) {
                                methodName.append(count);
                            }
                            count++;
                            // 处理方法签名和可能的大括号
                            if (nextLine.contains("{")) {
                                // Seeds the depth with the signature's opening brace; when the {
                                // sits on the next line instead, braceCount keeps its value and
                                // that next line's { raises it.
                                braceCount = 1;
                            }
                        }
                        // Pointing i at the signature line makes the for loop's i++ resume on the
                        // line after it, so the signature's brace is counted once, through the
                        // seed, not again below.
                        i = j;
                        break;
                    }
                    j++;
                }
            } else if (inTestMethod) {
                // 追踪大括号
                braceCount += line.chars().filter(ch -> ch == '{').count();
                braceCount -= line.chars().filter(ch -> ch == '}').count();
                if (braceCount == 0 && methodName != null) {
                    testCases.add(new TestCase(methodName.toString(), startLine, i + 1));
                    inTestMethod = false;
                    // Resetting the builder lets the next signature append its counter to a fresh
                    // prefix; count itself is never reset, so names stay distinct within one call.
                    methodName = new StringBuilder("methodName");
                }
            }
        }
        return testCases;
    }

    /**
     * 校验测试用例的状态
     *
     * @param errorLines 编译错误的行号
     * @param testCases  测试用例信息
     * @return 测试用例状态
     */
    public static List<TestCaseStatus> checkTestCaseStatus(List<Integer> errorLines, List<TestCase> testCases) {
        // Returns one status per test case, in input order, named after the case.
        List<TestCaseStatus> statusList = new ArrayList<>();

        for (TestCase testCase : testCases) {
            boolean hasError = false;

            // 检查错误行是否在测试用例的范围内
            for (Integer errorLine : errorLines) {
                if (errorLine >= testCase.getStartLine() && errorLine <= testCase.getEndLine()) {
                    hasError = true;
                    break;
                }
            }

            // 默认状态为 1（成功）
            statusList.add(new TestCaseStatus(testCase.getMethodName(), hasError ? 0 : 1));
        }

        LogUtil.info("statusList {}", statusList);

        return statusList;
    }

    /**
     * 设置执行结束时，需要在点赞反馈时上报的extraParams参数信息
     * 对生成信息进行统计、上报
     *
     * @param project 当前所在项目
     * @return extraParams参数体
     */
    public static JSONObject getEndToEndDotInfo(Project project) {
        // 开始上报字段数据
        LogUtil.info("Enter getEndToEndDotInfo");
        // Sections are added as compileMessage, dtAgentRequestInfo, multiFixMessage, then
        // utGenerate; utGenerate must be present for getUtAcceptedCasesCount to read it later.
        JSONObject extraParams = new JSONObject();

        // A repair result must already be stored, since its compile result is read without a null
        // check; the compile result itself may be null, which the section builders turn into zero
        // counts and empty text.
        RepairResult repairResult = DTAgentPersistentState.getInstance(project).getRepairResult();
        CompileResult compileResult = repairResult.getCompileResult();
        LogUtil.info("getEndToEndDotInfo::get compileResult is {}", compileResult);

        // 构建compileMessage相关的信息部分
        buildDTCompileMessageInfo(compileResult, project, extraParams);

        // 构建dtAgentRequestModelInfo相关的信息部分
        buildDTAgentRequestModelInfo(project, extraParams);

        // 构建multiFixMessage相关的信息部分
        buildMultiFixMessageInfo(project, extraParams);

        // 构建utGenerate相关的信息部分
        buildUTGenerateInfo(project, extraParams);

        return extraParams;
    }

    /**
     * 设置执行结束时，需要在点赞反馈时上报的extraParams参数信息
     * 对生成信息进行统计、上报
     *
     * @param project 当前所在项目
     * @return extraParams参数体
     */
    public static JSONObject getEndToEndDotInfoV2(Project project) {
        // 开始上报字段数据
        LogUtil.info("Enter getEndToEndDotInfo");
        // Differs from getEndToEndDotInfo by first refreshing the stored final test file content
        // and by leaving out the multiFixMessage section.
        JSONObject extraParams = new JSONObject();

        // 获取最终生成测试文件的内容
        // 用以计算最终的测试用例数
        setFinalTestContent(project);

        RepairResult repairResult = DTAgentPersistentState.getInstance(project).getRepairResult();
        CompileResult compileResult = repairResult.getCompileResult();
        LogUtil.info("getEndToEndDotInfo::get compileResult is {}", compileResult);

        // 构建compileMessage相关的信息部分
        buildDTCompileMessageInfo(compileResult, project, extraParams);

        // 构建dtAgentRequestModelInfo相关的信息部分
        buildDTAgentRequestModelInfo(project, extraParams);

        // 构建utGenerate相关的信息部分
        buildUTGenerateInfo(project, extraParams);

        return extraParams;
    }

    /**
     * 获取编译相关的信息
     * 扫描当前的测试文件内容，获取编译错误的基本信息，并封装相关的数据
     *
     * @param project 当前所在的项目
     * @return {@link CompileResult} 编译结果，将在点赞反馈的时候使用
     */
    private static CompileResult getCompileMsgInfo(Project project) {
        // Builds a fresh CompileResult from the current problems of the test file whose path
        // PathUtil.replacePath derives from the stored source path; the stored final test content
        // must be non-null, since its length is logged.
        CompileResult compileResult = new CompileResult();
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String finalTestFileContent = instance.getFinalTestFileContent();

        // 根据当前的文件路径，确保找到最终UT所写入文件，并获取最新的测试文件内容
        String filePath = instance.getFilePath();
        String testFilePath = PathUtil.replacePath(filePath);
        LogUtil.info("getCompileMsgInfo::Get filePath is {} and file content is {}", testFilePath, finalTestFileContent.length());
        VirtualFile virtualFile = FileUtil.getFileByPath(testFilePath, project);

        // setCompileMessage then maps these problems onto test cases parsed from the stored
        // finalTestFileContent, not from virtualFile's own text.
        List<CompileProblems> errorMsg = CompileUtil.getProblems(virtualFile, project);
        LogUtil.info("getCompileMsgInfo::errorMsg is {}", errorMsg);

        // 根据映射结果，取出问题信息，并映射到编译结果信息中
        setCompileMessage(errorMsg, compileResult, finalTestFileContent, project);

        return compileResult;
    }

    /**
     * 构建过程中生成的compile相关信息
     *
     * @param compileResult 最终的编译结果
     * @param project       当前所在项目
     * @param extraParams   最终待上报的字段参数体
     */
    private static void buildDTCompileMessageInfo(CompileResult compileResult, Project project, JSONObject extraParams) {
        LogUtil.info("Enter StatisticUtil::buildDTCompileMessageInfo");
        // Wrapping a LinkedHashMap keeps keys in insertion order, so the serialized section lists
        // the stages from original through final, followed by taskEndProcess.
        JSONObject compileMessage = new JSONObject(new LinkedHashMap<>());

        // 构建originalFile相关的信息部分
        buildOriginalInfo(compileMessage, project);

        // 获取模型生成的用例数据
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        // These two values are only logged; the counts placed in the section come from the stage
        // builders below.
        int codeGenerateCaseNum = instance.getCodeGenerateCaseNums();
        int totalCaseCount = instance.getFirstGenMergedTestCaseCount();
        LogUtil.info("buildDTCompileMessageInfo::Get code gen case num is : {} and total case count is {}", codeGenerateCaseNum, totalCaseCount);

        // 构建firstGenMerge相关的信息部分
        buildFirstGenMergedInfo(compileMessage, project);

        // 构建localFixed相关的信息部分
        buildLocalFixedInfo(compileMessage, project);

        // 构建firstModelFixed相关的信息部分
        buildFirstModelFixedInfo(compileMessage, project);

        // 构建secondModelFixed相关的信息部分
        buildSecondModelFixedInfo(compileMessage, compileResult, project);

        // 构建finalCompile相关的信息部分
        buildFinalInfo(compileMessage, project, compileResult);

        // taskEndProcess is the same end-status name getTotalCaseNumsByEndStatus uses to choose
        // which stage's case count is the total.
        compileMessage.put("taskEndProcess", instance.getTaskEndProcess());

        LogUtil.info("buildDTCompileMessageInfo::final compileMessage is {}", compileMessage);

        extraParams.put("compileMessage", compileMessage);

        LogUtil.info("Exit StatisticUtil::buildDTCompileMessageInfo");
    }

    /**
     * 构建需要上报的请求Model的dtAgentRequestModelInfo部分信息
     *
     * @param project     当前所在项目
     * @param extraParams 待上报的参数
     */
    private static void buildDTAgentRequestModelInfo(Project project, JSONObject extraParams) {
        LogUtil.info("Enter StatisticUtil::buildDTAgentRequestModelInfo");
        // Copies model and prompt identifiers, prompt texts and file content from the project
        // state as they stand; nothing here is derived.
        JSONObject dtAgentRequestInfo = new JSONObject(new LinkedHashMap<>());

        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);

        dtAgentRequestInfo.put("planGenerateModelId", instance.getPlanGenerateModelId());
        dtAgentRequestInfo.put("planGeneratePromptId", instance.getPlanGeneratePromptId());
        dtAgentRequestInfo.put("codeGenerateModelId", instance.getCodeGenerateModelId());
        // 构造PromptInfo的信息：codeGeneratePrompt、codeGeneratePromptId;fixCodeModelId、fixCodePrompt、fixCodePromptId;writeToFileContent; innerCalls
        dtAgentRequestInfo.put("codeGeneratePrompt", instance.getCodeGeneratePrompt());
        dtAgentRequestInfo.put("codeGeneratePromptId", instance.getCodeGeneratePromptId());
        dtAgentRequestInfo.put("fixCodeModelId", instance.getFixCodeModelId());
        dtAgentRequestInfo.put("fixCodePrompt", instance.getFixCodePrompt());
        dtAgentRequestInfo.put("fixCodePromptId", instance.getFixCodePromptId());
        dtAgentRequestInfo.put("writeToFileContent", instance.getWriteToFileContent());
        dtAgentRequestInfo.put("innerCalls", instance.getInnerCalls());

        extraParams.put("dtAgentRequestInfo", dtAgentRequestInfo);

        LogUtil.info("Exit StatisticUtil::buildDTAgentRequestModelInfo");
    }

    /**
     * 构建需要上报的请求Model的multiFixMessage部分信息
     *
     * @param project     当前所在项目
     * @param extraParams 待上报的参数
     */
    private static void buildMultiFixMessageInfo(Project project, JSONObject extraParams) {
        LogUtil.info("Enter StatisticUtil::buildMultiFixMessageInfo");
        JSONObject multiFixMessageInfo = new JSONObject(new LinkedHashMap<>());

        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);

        multiFixMessageInfo.put("lastCompileFixErrorMsg", instance.getLastCompileFixErrorMsg());
        multiFixMessageInfo.put("beforeDeleteCompileErrorCasesFileContent", instance.getBeforeDeleteCompileErrorCasesFileContent());
        multiFixMessageInfo.put("afterDeleteCompileErrorCasesFileContent", instance.getAfterDeleteCompileErrorCasesFileContent());
        multiFixMessageInfo.put("compileFixDeleteCaseNums", instance.getCompileFixDeleteCaseNums());
        multiFixMessageInfo.put("lastRuntimeFixErrorMsg", instance.getLastRuntimeFixErrorMsg());
        multiFixMessageInfo.put("beforeDeleteRuntimeErrorCasesFileContent", instance.getBeforeDeleteRuntimeErrorCasesFileContent());
        multiFixMessageInfo.put("afterDeleteRuntimeErrorCasesFileContent", instance.getAfterDeleteRuntimeErrorCasesFileContent());
        multiFixMessageInfo.put("runtimeFixDeleteCaseNums", instance.getRuntimeFixDeleteCaseNums());

        int runTimeDropCaseNums = instance.getRuntimeFixDeleteCaseNums();
        int compileDeleteCaseNums = instance.getCompileFixDeleteCaseNums();
        LogUtil.info("CodeGenerateCaseNums is {} and CompileFixDeleteCaseNums is {} and RuntimeFixDeleteCaseNums is {}",
            instance.getCodeGenerateCaseNums(), instance.getCompileFixDeleteCaseNums(), instance.getRuntimeFixDeleteCaseNums());
        // Example: 10 generated, 3 deleted for compile errors and 2 for runtime errors gives 5; 3,
        // 2 and 4 would give -3, clamped to 0.
        multiFixMessageInfo.put("finalTestCaseNums", Math.max(0, instance.getCodeGenerateCaseNums() - compileDeleteCaseNums - runTimeDropCaseNums));

        extraParams.put("multiFixMessage", multiFixMessageInfo);

        LogUtil.info("multiFixMessage content is:\n{}", multiFixMessageInfo);

        LogUtil.info("Exit StatisticUtil::buildMultiFixMessageInfo");
    }

    /**
     * 构建utGenerate有关的信息
     *
     * @param project     当前所在项目
     * @param extraParams 最终上报的所有参数
     */
    private static void buildUTGenerateInfo(Project project, JSONObject extraParams) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        int originalCaseNum = instance.getOriginalFileTestCaseCount();
        // The original and end-status totals only feed the logs here; utTotalCasesCount is the
        // generated case count, e.g. 6 generated cases publish 6 however many survived fixing.
        int totalCaseNums = getTotalCaseNumsByEndStatus(project);
        LogUtil.info("request dot accept ut case is : {} - {} = {}", totalCaseNums, originalCaseNum, totalCaseNums - originalCaseNum);

        JSONObject utGenerate = new JSONObject(new LinkedHashMap<>());
        int genCaseCount = instance.getCodeGenerateCaseNums();

        utGenerate.put("utTotalCasesCount", genCaseCount);

        extraParams.put("utGenerate", utGenerate);

        LogUtil.info("buildUTGenerateInfo::get utGenerate info with originalCaseNum is {}, final testFile cases nums is {}, code gen cases num is {}", originalCaseNum, totalCaseNums, genCaseCount);
    }

    private static int getTotalCaseNumsByEndStatus(Project project) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String endStatus = instance.getTaskEndProcess();
        LogUtil.info("getTotalCaseNumsByEndStatus :: Get endStatus is {}", endStatus);
        // equals is called on the constant, so a null end status falls through to the last branch
        // and yields 0, as does any name outside these four stages.
        if (DTEndStatus.FIRST_GEN_MERGED.getName().equals(endStatus)) {
            int result = instance.getFirstGenMergedTestCaseCount();
            LogUtil.info("getTotalCaseNums by firstGenMerged is {}", result);
            return result;
        } else if (DTEndStatus.LOCAL_FIXED.getName().equals(endStatus)) {
            int result = instance.getLocalFixedTestCaseCount();
            LogUtil.info("getTotalCaseNums by localFixed is {}", result);
            return result;
        } else if (DTEndStatus.FIRST_MODEL_FIXED.getName().equals(endStatus)) {
            int result = instance.getFirstModelFixedTestCaseCount();
            LogUtil.info("getTotalCaseNums by firstModelFixed is {}", result);
            return result;
        } else if (DTEndStatus.SECOND_MODEL_FIXED.getName().equals(endStatus)) {
            int result = instance.getSecondModelFixedTestCaseCount();
            LogUtil.info("getTotalCaseNums is secondModelFixed {}", result);
            return result;
        } else {
            LogUtil.info("do not match any end status!");
            return 0;
        }
    }

    // 构建originalFile相关的信息部分，设置原始的e2e指标
    private static void buildOriginalInfo(JSONObject compileMessage, Project project) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        // Original-file values are copied as stored, with no clamping, unlike the later stages.
        compileMessage.put("originalFileTestCaseCount", instance.getOriginalFileTestCaseCount());
        compileMessage.put("originalFileCompileMessage", instance.getOriginalFileCompileMessage());
        compileMessage.put("originalFileCompileErrorCount", instance.getOriginalFileCompileErrorCount());
        compileMessage.put("originalFileCompileErrorCaseCount", instance.getOriginalFileCompileErrorCaseCount());
    }

    // 构建firstGen相关的信息部分
    private static void buildFirstGenMergedInfo(JSONObject compileMessage, Project project) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        int firstGenMergedTestCaseCount = instance.getFirstGenMergedTestCaseCount();
        compileMessage.put("firstGenMergedTestCaseCount", firstGenMergedTestCaseCount);
        compileMessage.put("firstGenMergedCompileMessage", instance.getFirstGenMergedCompileMessage());
        compileMessage.put("firstGenMergedCompileErrorCount", instance.getFirstGenMergedCompileErrorCount());
        // The error-case count is clamped to the stage's case count, e.g. 7 error cases against 5
        // cases report 5; only the JSON gets the clamped value, the stored count stays 7.
        int min = Math.min(instance.getFirstGenMergedCompileErrorCaseCount(), firstGenMergedTestCaseCount);
        compileMessage.put("firstGenMergedCompileErrorCaseCount", min);
    }

    // 构建localFixed相关的信息部分
    private static void buildLocalFixedInfo(JSONObject compileMessage, Project project) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        int localFixedTestCaseCount = instance.getLocalFixedTestCaseCount();
        compileMessage.put("localFixedTestCaseCount", localFixedTestCaseCount);
        compileMessage.put("localFixedCompileMessage", instance.getLocalFixedCompileMessage());
        compileMessage.put("localFixedCompileErrorCount", instance.getLocalFixedCompileErrorCount());
        // Same clamp as the first-gen stage: error cases never exceed this stage's case count in
        // the report.
        int min = Math.min(instance.getLocalFixedCompileErrorCaseCount(), localFixedTestCaseCount);
        compileMessage.put("localFixedCompileErrorCaseCount", min);
    }

    // 构建firstModelFixed相关的信息部分
    private static void buildFirstModelFixedInfo(JSONObject compileMessage, Project project) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        int firstModelFixedTestCaseCount = instance.getFirstModelFixedTestCaseCount();
        compileMessage.put("firstModelFixedTestCaseCount", firstModelFixedTestCaseCount);
        compileMessage.put("firstModelFixedCompileMessage", instance.getFirstModelFixedCompileMessage());
        compileMessage.put("firstModelFixedCompileErrorCount", instance.getFirstModelFixedCompileErrorCount());
        // Same clamp again, applied to the first model fix stage.
        int min = Math.min(instance.getFirstModelFixedCompileErrorCaseCount(), firstModelFixedTestCaseCount);
        compileMessage.put("firstModelFixedCompileErrorCaseCount", min);
    }

    // 构建secondModelFixed相关的信息部分
    private static void buildSecondModelFixedInfo(JSONObject compileMessage, CompileResult compileResult, Project project) {
        // 初始化数据
        compileMessage.put("secondModelFixedTestCaseCount", 0);
        // Zero defaults go in first so all four keys are present even when the early return below
        // skips the real values.
        compileMessage.put("secondModelFixedCompileMessage", "");
        compileMessage.put("secondModelFixedCompileErrorCount", 0);
        compileMessage.put("secondModelFixedCompileErrorCaseCount", 0);

        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        int currentFixTime = instance.getCurrentFixTime();

        // Only a current fix time of exactly 2 counts as a second model fix; any other value keeps
        // the defaults and writes nothing to state.
        if (currentFixTime != 2) {
            // 未进行二次模型修复时，不记录二次修复后的结果
            return;
        }
        LogUtil.info("buildSecondModelFixedInfo::Begin to set second model fixed data to cache");
        int secondModelFixedTestCaseCount = (compileResult == null) ? 0 : (compileResult.getTestCaseCount());
        // Unlike the other stage builders, this one writes the second-fix values back into the
        // persistent state as well as into the JSON, so calling it changes what later readers of
        // those fields see; a null compileResult stores 0 and empty text.
        instance.setSecondModelFixedTestCaseCount(secondModelFixedTestCaseCount);
        instance.setSecondModelFixedCompileMessage((compileResult == null) ? "" : (compileResult.getCompileMessage()));
        instance.setSecondModelFixedCompileErrorCount((compileResult == null) ? 0 : (compileResult.getCompileErrorCount()));

        // 记录编译错误数不能超过测试用例数
        int min = Math.min((compileResult == null) ? 0 : (compileResult.getCompileErrorCaseCount()), secondModelFixedTestCaseCount);
        // The clamped count is what gets stored, e.g. 4 error cases over 3 cases stores and
        // reports 3.
        instance.setSecondModelFixedCompileErrorCaseCount(min);
        compileMessage.put("secondModelFixedTestCaseCount", (compileResult == null) ? 0 : (compileResult.getTestCaseCount()));
        compileMessage.put("secondModelFixedCompileMessage", (compileResult == null) ? "" : compileResult.getCompileMessage());
        compileMessage.put("secondModelFixedCompileErrorCount", (compileResult == null) ? 0 : compileResult.getCompileErrorCount());
        compileMessage.put("secondModelFixedCompileErrorCaseCount", min);
    }

    // 构建finalCompile相关的信息部分
    private static void buildFinalInfo(JSONObject compileMessage, Project project, CompileResult compileResult) {
        LogUtil.info("Enter DTDotUtils::buildFinalInfo");
        int finalTestCaseCount = 0;
        String finalTestCompileMessage = "";
        int finalTestCompileErrorCount = 0;
        int finalTestCompileErrorCaseCount = 0;

        if (compileResult != null) {
            finalTestCaseCount = compileResult.getTestCaseCount();
            finalTestCompileMessage = compileResult.getCompileMessage();
            finalTestCompileErrorCount = compileResult.getCompileErrorCount();
            finalTestCompileErrorCaseCount = compileResult.getCompileErrorCaseCount();

            // 最终测试文件没有用例数时，回退至首次生成合并后的数据
            if (compileResult.getTestCaseCount() == 0) {
                LogUtil.info("buildFinalInfo::final test case count is 0, get first gen merged test case nums");
                DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                finalTestCaseCount = instance.getFirstGenMergedTestCaseCount();
                finalTestCompileMessage = instance.getFirstGenMergedCompileMessage();
                finalTestCompileErrorCount = instance.getFirstGenMergedCompileErrorCount();
                finalTestCompileErrorCaseCount = instance.getFirstGenMergedCompileErrorCaseCount();
            }
        }

        compileMessage.put("finalTestCaseCount", finalTestCaseCount);
        // Message and error fields default to empty and zero; the case count is published whenever
        // compileResult is non-null, even without errors.
        compileMessage.put("finalCompileMessage", "");
        compileMessage.put("finalCompileErrorCount", 0);
        compileMessage.put("finalCompileErrorCaseCount", 0);

        // The gate tests the compile result's own message, even when the values were replaced by
        // first-gen-merged ones, and that message must be non-null. The error-case count is
        // clamped to the published case count.
        if (compileResult != null && !compileResult.getCompileMessage().isEmpty()) {
            compileMessage.put("finalCompileMessage", finalTestCompileMessage);
            compileMessage.put("finalCompileErrorCount", finalTestCompileErrorCount);
            compileMessage.put("finalCompileErrorCaseCount", Math.min(finalTestCompileErrorCaseCount, finalTestCaseCount));
        }
    }

    /**
     * 获取问题，并映射成编译结果信息
     *
     * @param errorMsg      编译问题列表
     * @param compileResult 待填充的编译结果
     * @param fileContent   测试文件内容
     * @param project       当前所在项目
     */
    public static void setCompileMessage(List<CompileProblems> errorMsg, CompileResult compileResult, String fileContent, Project project) {
        // 编译结果默认成功
        compileResult.setExitCode(0);
        // Starts from a success state; errorMsg must be non-null, and when it is empty the error
        // counts keep whatever the passed object already held.
        compileResult.setCompileMessage("");
        // The case count comes from AnalyzeUtil on the given content, independently of the
        // problems.
        compileResult.setTestCaseCount(AnalyzeUtil.countNumOfTestCases(Language.JAVA.getValue(), fileContent, project));
        if (!errorMsg.isEmpty()) {
            compileResult.setExitCode(1);
            compileResult.setCompileMessage(CompileUtil.buildProblems(errorMsg));
            // Each problem counts as one error, so this is the list size, not a count of "error:"
            // hits as in getCompileErrorCount.
            compileResult.setCompileErrorCount(errorMsg.size());
            // 采用psi语法树方案
            compileResult.setCompileErrorCaseCount(getErrorCaseCountNotCompileByProblemsV2(errorMsg, fileContent, project));
        }
    }

    /**
     * 设置最终生成的测试文件内容
     *
     * @param project 当前所在项目
     */
    private static void setFinalTestContent(Project project) {
        // Reloads the test file content for the stored source path through FileParam and stores it
        // as the final content that getDotContentLine and getCompileMsgInfo read.
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String filePath = instance.getFilePath();
        FileParam fileParam = new FileParam(project, filePath);
        instance.setFinalTestFileContent(fileParam.getTestFileContent());
    }

    /**
     * 计算生成后内容增加的行数
     *
     * @param project 当前的工程
     * @return 行数
     */
    public static String getDotContentLine(Project project) {
        // 由缓存中提取，原始的测试文件内容和新的测试文件内容
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String oriTestFileContent = instance.getOriTestFileContent();
        String finalTestFileContent = instance.getFinalTestFileContent();

        // ContentUtil returns line counts as strings, so both are parsed before subtracting.
        String oriLines = ContentUtil.getContentLine(oriTestFileContent);
        String finalLines = ContentUtil.getContentLine(finalTestFileContent);
        // 生成的行数变化应该在0-infinity
        int lines = Integer.parseInt(finalLines) - Integer.parseInt(oriLines);
        // Example: 120 final lines against 100 original gives "20"; 90 against 100 gives -10,
        // clamped to "0".
        lines = Math.max(lines, 0);
        return String.valueOf(lines);
    }

    /**
     * 统计当前文件的测试用例个数 - 依赖 @Test 标记
     *
     * @param testFileContent 当前测试文件内容
     */
    public static int countTestAnnotations(String testFileContent) {
        // StringUtils.isEmpty covers both null and empty input.
        if (StringUtils.isEmpty(testFileContent)) {
            return 0;
        }
        int count = 0;
        String target = "@Test";
        int index = 0;

        while ((index = testFileContent.indexOf(target, index)) != -1) {
            count++;
            // Advancing past the whole match counts non-overlapping occurrences; any text holding
            // @Test counts, including @TestFactory or @Test in comments, e.g. "@Test @Test" gives
            // 2.
            index += target.length();  // 移动查找指针
        }

        return count;
    }

    /**
     * 获取UT生成最终被采纳的测试用例数量
     */
    public static int getUtAcceptedCasesCount(Project project, JSONObject extraParams) {
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        // 说明被点踩，直接返回0
        if (instance.isRejectDot()) {
            return 0;
        }

        int originalCaseNum = instance.getOriginalFileTestCaseCount();
        int totalCaseNums = getTotalCaseNumsByEndStatus(project);
        LogUtil.info("request dot accept ut case is : [{} - {} = {}]",
            totalCaseNums, originalCaseNum, totalCaseNums - originalCaseNum);

        // utTotalCasesCount
        int utTotalCasesCount = extraParams.getJSONObject("utGenerate").getInteger("utTotalCasesCount");

        int originalAcceptCaseNums = instance.getUtAcceptedCasesCount();
        int utAcceptedCasesCount = totalCaseNums - originalCaseNum;

        LogUtil.info("getUtAcceptedCasesCount::get utTotalCasesCount num is : {} and originalAcceptCaseNums nums is :{} and utAcceptedCasesCount num is : {}",
            utTotalCasesCount, originalAcceptCaseNums, utAcceptedCasesCount);
        // 用例数差值为正时以差值为准，否则取已记录的采纳数，均不超过生成总数
        if (utAcceptedCasesCount > 0) {
            // Example: an end-status total of 12 and an original of 5 give 7, capped by a
            // generated total of 4 to 4.
            utAcceptedCasesCount = Math.min(utAcceptedCasesCount, utTotalCasesCount);
        } else {
            // Example: a total of 5 and an original of 5 give 0, so the stored accepted count, say
            // 3, is used, still capped by the generated total.
            utAcceptedCasesCount = Math.min(originalAcceptCaseNums, utTotalCasesCount);
        }

        LogUtil.info("return utAcceptedCasesCount is {}", utAcceptedCasesCount);
        return utAcceptedCasesCount;
    }

    /**
     * 获取测试文件中的所有测试用例名称
     *
     * @param language 当前项目的语言类型
     * @return 用例名称列表
     */
    public static JSONArray getTestCaseNames(String language, String codeSnippet, Project project) {
        // Names come out in the order AnalyzeUtil returns the methods, with duplicates kept.
        List<PsiMethod> testCases = AnalyzeUtil.parseTestMethods(language, codeSnippet, project);
        JSONArray jsonArray = new JSONArray();
        for (PsiMethod testCase : testCases) {
            String name = testCase.getName();
            jsonArray.add(name);
        }
        return jsonArray;
    }
}

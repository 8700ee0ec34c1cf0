/*
 * Holds the per-project state of a unit-test generation run, which IntelliJ persists through
 * PersistentStateComponent into the XML storage named below, and offers static helpers that all
 * act on the one service instance returned by getInstance. updateMethod stores the task input: a
 * JSON array of method signatures, the source path, flags and frameworks. The collect helpers
 * parse the signature at methodNumber into inner class, method name and parameter types. initAll
 * or initDot reset the counters and record the existing test file's case count and compile
 * problems. updateDot and updateCompletionTokens then file each stage's compile figures and token
 * counts, routed by status strings, currentFixTime and taskEndProcess.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.FileUtil;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.PsiMethodUtil;
import com.huawei.utcore.java.agent.util.StatisticUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Lombok generates a getter and setter for every field, plus equals, hashCode and toString over
 * them, and the static helpers below read and write state only through those accessors.
 */
@Setter
@Getter
@State(
        name = "com.huawei.utcore.java.agent.bean.DTAgentPersistentState",
        storages = @Storage("DTAgentPersistentState-V1.xml")
)
@EqualsAndHashCode
@ToString
public class DTAgentPersistentState implements PersistentStateComponent<DTAgentPersistentState> {
    /**
     * Source file path of the task; setOriginalTestFileInfo maps it to a test file path with
     * PathUtil.replacePath, and collectMethodNameAndParamTypes uses it to find the PSI method.
     */
    private String filePath;
    private String oriTestFileContent;
    private String finalTestFileContent;
    private String writeToFileLine;
    private String writeToFileContent;
    /**
     * Model-fix round counter read by updateDot; only the values 1 and 2 select a slot to record,
     * and any other value makes a MODEL_FIX status write nothing.
     */
    private int currentFixTime;
    /**
     * Baseline figures for the test file as it stood before generation, written by
     * setOriginalTestFileInfo.
     */
    private int originalFileTestCaseCount;
    private String originalFileCompileMessage;
    private int originalFileCompileErrorCount;
    private int originalFileCompileErrorCaseCount;
    /**
     * Figures after the first generated code is merged, written by updateDot for status
     * GET_COMPILE_MESSAGE_AFTER_ACCEPT.
     */
    private int firstGenMergedTestCaseCount;
    private String firstGenMergedCompileMessage;
    private int firstGenMergedCompileErrorCount;
    private int firstGenMergedCompileErrorCaseCount;
    /**
     * Figures after the local fix, written by updateDot for status
     * LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT.
     */
    private int localFixedTestCaseCount;
    private String localFixedCompileMessage;
    private int localFixedCompileErrorCount;
    private int localFixedCompileErrorCaseCount;
    /**
     * Figures after the first model fix, written by updateDot when currentFixTime is 1.
     */
    private int firstModelFixedTestCaseCount;
    private String firstModelFixedCompileMessage;
    private int firstModelFixedCompileErrorCount;
    private int firstModelFixedCompileErrorCaseCount;
    /**
     * Figures after the second model fix, written by updateDot when currentFixTime is 2.
     */
    private int secondModelFixedTestCaseCount;
    private String secondModelFixedCompileMessage;
    private int secondModelFixedCompileErrorCount;
    private int secondModelFixedCompileErrorCaseCount;
    private int finalTestCaseCount;
    private String finalCompileMessage;
    private int finalCompileErrorCount;

    private int finalCompileErrorCaseCount;
    /**
     * Stage name compared with DTEndStatus names in updateCompletionTokens to tell the first model
     * fix from the second.
     */
    private String taskEndProcess;
    private int codeGenerateCaseNums;
    private String codeGenerateCaseNames;
    private int utAcceptedCasesCount;
    private String planGenerateModelId;
    private String planGeneratePrompt;
    private String planGeneratePromptId;
    private int planGenerateCompletionTokens;
    private String codeGenerateModelId;
    private String codeGeneratePrompt;
    private String codeGeneratePromptId;
    private int codeGenerateCompletionTokens;
    private String fixCodeModelId;
    private String fixCodePrompt;
    private String fixCodePromptId;
    /**
     * Token counts of the first and second model fix, chosen by taskEndProcess in
     * updateCompletionTokens.
     */
    private int firstFixCodeCompletionTokens;
    private int secondFixCodeCompletionTokens;
    private String innerCalls;
    private boolean rejectDot;
    /**
     * JSON array text of signatures, each as name(types) or Inner#name(types), for example
     * ["add(int,String)","Inner#run()"]; the collect helpers parse it back on every call.
     */
    private String methodSignature;
    /**
     * Index into the methodSignature array; updateMethod and refreshAll set it to 0, and an index
     * past the array's end makes the lookup throw.
     */
    private int methodNumber;
    private String needPlan;
    private String crossMock;
    private JSONObject contexts;
    private RepairResult repairResult;
    private String testFramework;
    private String mockFramework;
    /**
     * Lombok drops the is prefix for this boolean, so the accessors are isEnableTableDriven and
     * setEnableTableDriven, as used by updateMethod and collectGoDtMessage.
     */
    private boolean isEnableTableDriven;
    /**
     * Defaults to "no" in both noStateLoaded and refreshDot.
     */
    private String paramPlayBack;

    private String beforeDeleteCompileErrorCasesFileContent;   // 编译报错删范围
    /**
     * These delete-case snapshots and counters are cleared by both noStateLoaded and refreshDot.
     */
    private String afterDeleteCompileErrorCasesFileContent;
    private String lastCompileFixErrorMsg;
    private int compileFixDeleteCaseNums;
    private String beforeDeleteRuntimeErrorCasesFileContent;
    private String afterDeleteRuntimeErrorCasesFileContent;
    private String lastRuntimeFixErrorMsg;
    private int runtimeFixDeleteCaseNums;

    /**
     * Project-level service lookup; every static helper goes through it, so they all mutate the
     * same object that getState hands to the platform for saving.
     */
    public static DTAgentPersistentState getInstance(final Project project) {
        return project.getService(DTAgentPersistentState.class);
    }

    @Override
    public DTAgentPersistentState getState() {
        // Returning the live instance lets the platform serialize the current field values
        // directly, without a copy.
        return this;
    }

    @Override
    public void loadState(@NotNull DTAgentPersistentState state) {
        // Copies the loaded values onto this instance in place, so references already obtained
        // from getInstance stay valid and see the restored data.
        XmlSerializerUtil.copyBean(state, this);
    }

    /**
     * The platform calls this when no stored state exists; it fills defaults so string fields read
     * later are empty rather than null. Here needPlan and crossMock start as "", whereas
     * refreshAll sets them to "no", and isEnableTableDriven is left unset.
     */
    public void noStateLoaded() {
        filePath = "";
        oriTestFileContent = "";
        finalTestFileContent = "";
        writeToFileLine = "";
        writeToFileContent = "";
        currentFixTime = 0;
        originalFileTestCaseCount = 0;
        originalFileCompileMessage = "";
        originalFileCompileErrorCount = 0;
        originalFileCompileErrorCaseCount = 0;
        firstGenMergedTestCaseCount = 0;
        firstGenMergedCompileMessage = "";
        firstGenMergedCompileErrorCount = 0;
        firstGenMergedCompileErrorCaseCount = 0;
        localFixedTestCaseCount = 0;
        localFixedCompileMessage = "";
        localFixedCompileErrorCount = 0;
        localFixedCompileErrorCaseCount = 0;
        firstModelFixedTestCaseCount = 0;
        firstModelFixedCompileMessage = "";
        firstModelFixedCompileErrorCount = 0;
        firstModelFixedCompileErrorCaseCount = 0;
        secondModelFixedTestCaseCount = 0;
        secondModelFixedCompileMessage = "";
        secondModelFixedCompileErrorCount = 0;
        secondModelFixedCompileErrorCaseCount = 0;
        finalTestCaseCount = 0;
        finalCompileMessage = "";
        finalCompileErrorCount = 0;
        finalCompileErrorCaseCount = 0;
        taskEndProcess = "";
        codeGenerateCaseNums = 0;
        codeGenerateCaseNames = "";
        utAcceptedCasesCount = 0;
        planGenerateModelId = "";
        planGeneratePrompt = "";
        planGeneratePromptId = "";
        planGenerateCompletionTokens = 0;
        codeGenerateModelId = "";
        codeGeneratePrompt = "";
        codeGeneratePromptId = "";
        codeGenerateCompletionTokens = 0;
        fixCodeModelId = "";
        fixCodePrompt = "";
        fixCodePromptId = "";
        firstFixCodeCompletionTokens = 0;
        secondFixCodeCompletionTokens = 0;
        innerCalls = "";
        rejectDot = false;
        methodSignature = "";
        methodNumber = 0;
        needPlan = "";
        crossMock = "";
        contexts = new JSONObject();
        repairResult = new RepairResult();
        testFramework = "";
        mockFramework = "";
        paramPlayBack = "no";

        lastCompileFixErrorMsg = "";
        afterDeleteCompileErrorCasesFileContent = "";
        afterDeleteRuntimeErrorCasesFileContent = "";
        lastRuntimeFixErrorMsg = "";
        beforeDeleteCompileErrorCasesFileContent = "";
        beforeDeleteRuntimeErrorCasesFileContent = "";
        compileFixDeleteCaseNums = 0;
        runtimeFixDeleteCaseNums = 0;
    }

    /**
     * Parses the current signature and returns its parts as a JSON object; for example, with
     * ["Inner#add(int,String)"] and methodNumber 0 it gives innerClassName "Inner", methodName
     * "add" and paramTypes "int,String". When the PSI method is found, it and its file and class
     * are also stored in WorkFlowContext. All puts come after the parsing and lookup, so any
     * failure (null text, bad index, no "(") is logged and an empty object is returned, never a
     * partly filled one.
     */
    public static JSONObject collectMethodNameAndParamTypes(final Project project) {
        LogUtil.info("Enter collectMethodNameAndParamTypes");
        JSONObject dtMessage = new JSONObject();
        try {
            final DTAgentPersistentState state = getInstance(project);
            final String filePath = state.getFilePath();
            final String methodSignatures = state.getMethodSignature();
            final JSONArray methods = JSONArray.parseArray(methodSignatures);
            final int methodNumber = state.getMethodNumber();
            final String needPlan = state.getNeedPlan();
            final String crossMock = state.getCrossMock();
            final String methodSignature = methods.getString(methodNumber);
            String innerClassName = "";
            String methodSignatureTemp = methodSignature;
            // Only the first two parts of a split on "#" are used, so "A#b(int)" gives inner class
            // "A" and signature "b(int)".
            if (methodSignature.contains("#")) {
                innerClassName = methodSignature.split("#")[0];
                methodSignatureTemp = methodSignature.split("#")[1];
            }
            // The "(" is escaped because split takes a regex; "run()" splits into "run" and ")",
            // so after the replace a no-argument method yields an empty paramTypes string.
            final String methodName = methodSignatureTemp.split("\\(")[0];
            final String paramTypes = methodSignatureTemp.split("\\(")[1].replace(")", "");
            final String testFramework = state.getTestFramework();
            final String mockFramework = state.getMockFramework();
            List<String> paramTypeList = ContentUtil.getParamTypes(paramTypes);
            PsiMethodUtil.getMethodByParams(filePath, innerClassName, methodName, paramTypeList, project)
                    .ifPresent(psiMethod -> {
                        final WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
                        workFlowContext.setSourceMethod(psiMethod);
                        // PSI getters need read access, so the containing file and class are
                        // fetched inside ReadAction.compute.
                        workFlowContext.setSourceFile(ReadAction.compute(psiMethod::getContainingFile));
                        workFlowContext.setSourceClass(ReadAction.compute(psiMethod::getContainingClass));
                    });
            dtMessage.put("filePath", filePath);
            dtMessage.put("innerClassName", innerClassName);
            dtMessage.put("methodName", methodName);
            dtMessage.put("paramTypes", paramTypes);
            dtMessage.put("needPlan", needPlan);
            dtMessage.put("crossMock", crossMock);
            dtMessage.put("testFramework", testFramework);
            dtMessage.put("mockFramework", mockFramework);
        } catch (Exception e) {
            LogUtil.error("collectMethodNameAndParamTypes fail ", e);
        }
        return dtMessage;
    }

    /**
     * Returns the part before "#", or "" when the signature has no "#" or when parsing throws, so
     * callers always get a non-null string.
     */
    public static String collectInnerClassName(final Project project) {
        try {
            final String methodSignatures = getInstance(project).getMethodSignature();
            LogUtil.info("enter collectParamTypes {}", methodSignatures);
            final JSONArray methods = JSONArray.parseArray(methodSignatures);
            final int methodNumber = getInstance(project).getMethodNumber();
            LogUtil.info("enter collectMethodName {} {}", methods, methodNumber);
            final String methodSignature = methods.getString(methodNumber);
            if (!methodSignature.contains("#")) {
                // 过滤调非inner类情况
                return "";
            }
            return methodSignature.split("#")[0];
        } catch (Exception e) {
            LogUtil.error("collectInnerClassName error ", e);
            return "";
        }
    }

    /**
     * Returns the text before "(" after stripping any "Inner#" prefix, for example "add" from
     * "Inner#add(int)". There is no try block here, unlike collectInnerClassName, so parse errors
     * reach the caller.
     */
    public static String collectMethodName(final Project project) {
        final String methodSignatures = getInstance(project).getMethodSignature();
        LogUtil.info("enter collectParamTypes {}", methodSignatures);
        final JSONArray methods = JSONArray.parseArray(methodSignatures);
        final int methodNumber = getInstance(project).getMethodNumber();
        LogUtil.info("enter collectMethodName {} {}", methods, methodNumber);

        final String methodSignature = methods.getString(methodNumber);

        String methodSignatureTemp = methodSignature;
        if (methodSignature.contains("#")) {
            // 解析内部类
            methodSignatureTemp = methodSignature.split("#")[1];
        }
        return methodSignatureTemp.split("\\(")[0];
    }

    /**
     * Returns the text between the parentheses with every ")" removed, for example "int,String"
     * from "add(int,String)"; exceptions propagate as in collectMethodName.
     */
    public static String collectParamTypes(final Project project) {
        final String methodSignatures = getInstance(project).getMethodSignature();
        LogUtil.info("enter collectParamTypes {}", methodSignatures);
        final JSONArray methods = JSONArray.parseArray(methodSignatures);
        final int methodNumber = getInstance(project).getMethodNumber();
        LogUtil.info("enter collectParamTypes {} {}", methods, methodNumber);

        final String methodSignature = methods.getString(methodNumber);

        String methodSignatureTemp = methodSignature;
        if (methodSignature.contains("#")) {
            // 解析内部类
            methodSignatureTemp = methodSignature.split("#")[1];
        }
        return methodSignatureTemp.split("\\(")[1].replace(")", "");
    }

    /**
     * Builds a new empty JSONObject on each call and reads no fields.
     */
    public JSONObject getDotData() {
        return new JSONObject();
    }

    /**
     * refreshAll has already cleared filePath by the time setOriginalTestFileInfo runs, so an
     * empty filePath argument here leaves no stored path to fall back on.
     */
    public static void initAll(final Project project, final String filePath) {
        refreshAll(project);
        setOriginalTestFileInfo(project, filePath);
    }

    /**
     * refreshDot keeps filePath, so passing "" here makes setOriginalTestFileInfo reuse the stored
     * path.
     */
    public static void initDot(final Project project, final String filePath) {
        refreshDot(project);
        setOriginalTestFileInfo(project, filePath);
    }

    /**
     * Clears the file path, the per-run figures through refreshDot, and the method selection, with
     * needPlan and crossMock reset to "no"; isEnableTableDriven keeps its value.
     */
    public static void refreshAll(final Project project) {
        final DTAgentPersistentState instance = getInstance(project);
        instance.setFilePath("");

        refreshDot(project);

        instance.setMethodSignature("");
        instance.setMethodNumber(0);
        instance.setNeedPlan("no");
        instance.setCrossMock("no");
        instance.setContexts(new JSONObject());
        instance.setTestFramework("");
        instance.setMockFramework("");
    }

    /**
     * Resets the per-run figures, prompts, tokens and repair data, but leaves filePath, the method
     * selection, contexts and frameworks in place.
     */
    public static void refreshDot(final Project project) {
        final DTAgentPersistentState instance = getInstance(project);
        instance.setOriTestFileContent("");
        instance.setFinalTestFileContent("");
        instance.setWriteToFileLine("");
        instance.setWriteToFileContent("");
        instance.setCurrentFixTime(0);
        instance.setOriginalFileTestCaseCount(0);
        instance.setOriginalFileCompileMessage("");
        instance.setOriginalFileCompileErrorCount(0);
        instance.setOriginalFileCompileErrorCaseCount(0);
        instance.setFirstGenMergedTestCaseCount(0);
        instance.setFirstGenMergedCompileMessage("");
        instance.setFirstGenMergedCompileErrorCount(0);
        instance.setFirstGenMergedCompileErrorCaseCount(0);
        instance.setLocalFixedTestCaseCount(0);
        instance.setLocalFixedCompileMessage("");
        instance.setLocalFixedCompileErrorCount(0);
        instance.setLocalFixedCompileErrorCaseCount(0);
        instance.setFirstModelFixedTestCaseCount(0);
        instance.setFirstModelFixedCompileMessage("");
        instance.setFirstModelFixedCompileErrorCount(0);
        instance.setFirstModelFixedCompileErrorCaseCount(0);
        instance.setSecondModelFixedTestCaseCount(0);
        instance.setSecondModelFixedCompileMessage("");
        instance.setSecondModelFixedCompileErrorCount(0);
        instance.setSecondModelFixedCompileErrorCaseCount(0);
        instance.setFinalTestCaseCount(0);
        instance.setFinalCompileMessage("");
        instance.setFinalCompileErrorCount(0);
        instance.setFinalCompileErrorCaseCount(0);
        instance.setTaskEndProcess("");
        instance.setUtAcceptedCasesCount(0);
        instance.setCodeGenerateCaseNums(0);
        instance.setCodeGenerateCaseNames("");
        instance.setPlanGeneratePrompt("");
        instance.setPlanGeneratePromptId("");
        instance.setCodeGenerateModelId("");
        instance.setCodeGeneratePrompt("");
        instance.setCodeGeneratePromptId("");
        instance.setFixCodeModelId("");
        instance.setFixCodePrompt("");
        instance.setFixCodePromptId("");
        instance.setInnerCalls("");
        instance.setPlanGenerateCompletionTokens(0);
        instance.setCodeGenerateCompletionTokens(0);
        instance.setFirstFixCodeCompletionTokens(0);
        instance.setSecondFixCodeCompletionTokens(0);
        instance.setRejectDot(false);
        instance.setRepairResult(new RepairResult());
        instance.setParamPlayBack("no");

        instance.setLastCompileFixErrorMsg("");
        instance.setAfterDeleteCompileErrorCasesFileContent("");
        instance.setAfterDeleteRuntimeErrorCasesFileContent("");
        instance.setLastRuntimeFixErrorMsg("");
        instance.setBeforeDeleteCompileErrorCasesFileContent("");
        instance.setBeforeDeleteRuntimeErrorCasesFileContent("");
        instance.setCompileFixDeleteCaseNums(0);
        instance.setRuntimeFixDeleteCaseNums(0);
    }

    /**
     * An empty argument falls back to the stored filePath. The four baseline fields are zeroed
     * first so that a file without problems ends at 0 errors rather than keeping the previous
     * run's figures. After that, the test file is read, its cases are counted as Java, and its
     * compile problems are fetched.
     */
    private static void setOriginalTestFileInfo(final Project project, final String filePathParm) {
        LogUtil.info("Enter DTAgentPersistentState::setOriginalTestFileInfo");
        final DTAgentPersistentState instance = getInstance(project);
        final String filePath = (!"".equals(filePathParm) ? filePathParm : instance.getFilePath());
        LogUtil.info("setOriginalTestFileInfo::Get filePath is {}", filePath);

        instance.setOriginalFileTestCaseCount(0);
        instance.setOriginalFileCompileMessage("");
        instance.setOriginalFileCompileErrorCount(0);
        instance.setOriginalFileCompileErrorCaseCount(0);

        final String testFilePath = PathUtil.replacePath(filePath);
        final VirtualFile virtualFile = FileUtil.getFileByPath(testFilePath, project);
        final String localTestFileContent = FileUtil.getFileContent(virtualFile, project);
        final List<CompileProblems> errorMsg = CompileUtil.getProblems(virtualFile, project);
        int oriFileTestCount = AnalyzeUtil.countNumOfTestCases(Language.JAVA.getValue(), localTestFileContent, project);

        LogUtil.info("DTAgentPersistentState :: Get File {} size is {} and oriFileTestCount is {}", testFilePath, localTestFileContent.length(), oriFileTestCount);
        instance.setOriginalFileTestCaseCount(oriFileTestCount);
        // Error fields are filled only when problems exist; the error count is the number of
        // problem entries, and the error-case count comes from StatisticUtil using the file text.
        if (!errorMsg.isEmpty()) {
            LogUtil.info("User exist file have errors, begin to update localFileInfo");
            instance.setOriginalFileCompileMessage(errorMsg.toString());
            instance.setOriginalFileCompileErrorCount(errorMsg.size());
            int originalFileCompileErrorCaseCount = StatisticUtil.getErrorCaseCountNotCompileByProblemsV2(errorMsg, localTestFileContent, project);
            instance.setOriginalFileCompileErrorCaseCount(originalFileCompileErrorCaseCount);
        }
    }

    /**
     * Maps a status string to one stage slot and copies the four CompileResult figures into it; an
     * unknown status changes nothing. For MODEL_FIX_GET_COMPILE_MESSAGE, currentFixTime 1 fills
     * the first-fix slot and 2 fills the second.
     */
    public static void updateDot(final CompileResult compileResult, final String status, final Project project) {
        LogUtil.info("Get compileResult is {} with status {}", compileResult.toString(), status);
        final DTAgentPersistentState instance = getInstance(project);
        if ("GET_COMPILE_MESSAGE_AFTER_ACCEPT".equals(status)) {
            instance.setFirstGenMergedTestCaseCount(compileResult.getTestCaseCount());
            instance.setFirstGenMergedCompileMessage(compileResult.getCompileMessage());
            instance.setFirstGenMergedCompileErrorCount(compileResult.getCompileErrorCount());
            instance.setFirstGenMergedCompileErrorCaseCount(compileResult.getCompileErrorCaseCount());
        } else if ("LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT".equals(status)) {
            instance.setLocalFixedTestCaseCount(compileResult.getTestCaseCount());
            instance.setLocalFixedCompileMessage(compileResult.getCompileMessage());
            instance.setLocalFixedCompileErrorCount(compileResult.getCompileErrorCount());
            instance.setLocalFixedCompileErrorCaseCount(compileResult.getCompileErrorCaseCount());
        } else if ("MODEL_FIX_GET_COMPILE_MESSAGE".equals(status)) {
            int currentFixTime = instance.getCurrentFixTime();
            LogUtil.info("Get currentFixTime is {}", currentFixTime);
            if (currentFixTime == 1) {
                instance.setFirstModelFixedTestCaseCount(compileResult.getTestCaseCount());
                instance.setFirstModelFixedCompileMessage(compileResult.getCompileMessage());
                instance.setFirstModelFixedCompileErrorCount(compileResult.getCompileErrorCount());
                instance.setFirstModelFixedCompileErrorCaseCount(compileResult.getCompileErrorCaseCount());
            } else if (currentFixTime == 2) {
                instance.setSecondModelFixedTestCaseCount(compileResult.getTestCaseCount());
                instance.setSecondModelFixedCompileMessage(compileResult.getCompileMessage());
                instance.setSecondModelFixedCompileErrorCount(compileResult.getCompileErrorCount());
                instance.setSecondModelFixedCompileErrorCaseCount(compileResult.getCompileErrorCaseCount());
            }
        }
    }

    /**
     * Expects an object shaped like
     * {"dtMessage":{"methods":[...],"needPlan":..,"crossMock":..,"filePath":..,"testFramework":..,"mockFramework":..},"contexts":{...}},
     * and stores the methods array back as JSON text.
     */
    public static void updateMethod(final JSONObject jsonObject, final Project project) {
        final JSONObject dtMessage = jsonObject.getJSONObject("dtMessage");
        final JSONArray methods = dtMessage.getJSONArray("methods");
        final DTAgentPersistentState instance = getInstance(project);
        LogUtil.info("updateMethod methods{}", methods);
        instance.setMethodSignature(methods.toJSONString());
        // Resetting the index to 0 makes the collect helpers start from the first signature in the
        // new list.
        instance.setMethodNumber(0);
        instance.setNeedPlan(dtMessage.getString("needPlan"));
        instance.setCrossMock(dtMessage.getString("crossMock"));
        instance.setFilePath(dtMessage.getString("filePath"));
        instance.setContexts(jsonObject.getJSONObject("contexts"));
        instance.setTestFramework(dtMessage.getString("testFramework"));
        instance.setMockFramework(dtMessage.getString("mockFramework"));
        // The flag changes only when the key is present, so a message without it keeps the
        // previous value.
        if (dtMessage.containsKey("isEnableTableDriven")) {
            instance.setEnableTableDriven(dtMessage.getBoolean("isEnableTableDriven"));
        }
    }

    /**
     * PLAN and FIRST_GEN_MERGED each fill their own token field. For FIRST_MODEL_FIXED, the stored
     * taskEndProcess decides the slot: LOCAL_FIXED means this is the first model fix, and
     * FIRST_MODEL_FIXED means it is the second. Any other status or stage is ignored.
     */
    public static void updateCompletionTokens(final int completionTokens, final String status, final Project project) {
        if (DTEndStatus.PLAN.getName().equals(status)) {
            getInstance(project).setPlanGenerateCompletionTokens(completionTokens);
        } else if (DTEndStatus.FIRST_GEN_MERGED.getName().equals(status)) {
            getInstance(project).setCodeGenerateCompletionTokens(completionTokens);
        } else if (DTEndStatus.FIRST_MODEL_FIXED.getName().equals(status)) {
            final String taskEndProcess = getInstance(project).getTaskEndProcess();
            if (DTEndStatus.LOCAL_FIXED.getName().equals(taskEndProcess)) {
                getInstance(project).setFirstFixCodeCompletionTokens(completionTokens);
            } else if (DTEndStatus.FIRST_MODEL_FIXED.getName().equals(taskEndProcess)) {
                getInstance(project).setSecondFixCodeCompletionTokens(completionTokens);
            }
        }
    }

    /**
     * Parses the current signature like collectMethodNameAndParamTypes but without the "#" split,
     * adds the tableDriven flag, and does not touch WorkFlowContext. For example, "add(int)" gives
     * methodName "add" and paramTypes "int"; on failure the logged error leaves an empty object.
     */
    public static JSONObject collectGoDtMessage(final Project project) {
        LogUtil.info("Enter collectMethodNameAndParamTypes");
        JSONObject dtMessage = new JSONObject();
        try {
            DTAgentPersistentState persistentState = getInstance(project);
            final String filePath = persistentState.getFilePath();
            final String methodSignatures = persistentState.getMethodSignature();
            final JSONArray methods = JSONArray.parseArray(methodSignatures);
            final int methodNumber = persistentState.getMethodNumber();
            final String needPlan = persistentState.getNeedPlan();
            final String crossMock = persistentState.getCrossMock();
            final String methodSignature = methods.getString(methodNumber);
            final String methodName = methodSignature.split("\\(")[0];
            final String paramTypes = methodSignature.split("\\(")[1].replace(")", "");
            final String testFramework = persistentState.getTestFramework();
            final String mockFramework = persistentState.getMockFramework();
            final boolean isEnableTableDriven = persistentState.isEnableTableDriven();

            dtMessage.put("filePath", filePath);
            dtMessage.put("methodName", methodName);
            dtMessage.put("paramTypes", paramTypes);
            dtMessage.put("needPlan", needPlan);
            dtMessage.put("crossMock", crossMock);
            dtMessage.put("testFramework", testFramework);
            dtMessage.put("mockFramework", mockFramework);
            dtMessage.put("tableDriven", isEnableTableDriven);
        } catch (Exception e) {
            LogUtil.error("collectMethodNameAndParamTypes fail ", e);
        }
        return dtMessage;
    }
}

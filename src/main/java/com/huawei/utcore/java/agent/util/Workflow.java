/*
 * Reports unit-test generation results as metric and OpenTelemetry events, and drives the V1 test
 * workflow: accepted code is compiled, the user may fix it locally, the model gets repeated fix
 * rounds, then an enhanced fix, and the run ends with final reporting. Project-keyed methods read
 * WorkFlowContext and DTAgentPersistentState, while the V2 and V3 methods look up a SessionContext
 * by session id and return early if it is missing. Workflow steps do not call one another
 * directly. Each saves or changes the test file and then registers a listener through the
 * context's create-listener callback with a status string. That listener is what leads to the next
 * handler, so the order of calls comes from those callbacks. A few helpers also read and write the
 * rules config file and check the cached model selection.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.SessionContext;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.common.utils.ReflectionUtil;
import com.alibaba.fastjson.JSONArray;
import com.huawei.utcore.common.agent.constant.ChatMessageGetType;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.DTMessage;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.bean.TestExecutionReport;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.listener.CoverageListener;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.openapi.util.Pair;
import com.intellij.rt.coverage.data.ClassData;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * All methods are static and the class has no mutable fields, so every call reads current state
 * from the context objects.
 */
public class Workflow {

    /**
     * 发送ut用例生成成功采纳度打点数据
     */
    public static void acceptDot(TestExecutionReport testExecutionReport, Project project) {
        // Builds the acceptance metric map for a project-keyed run from the execution report, plus
        // a fresh compile check of the context's test file. The map goes to the context's
        // final-accept callback under the current metric request id.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        CompileResult compileResult = CompileResult.collectCompileResult(workFlowContext.getTestFile());
        HashMap<Object, Object> extraParams = new HashMap<>();
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", "true");
        // This can be negative when more cases fail to compile than the report lists. For example,
        // 3 results and 5 error cases give -2, which the clamp on the compiledTestCaseNum entry
        // turns into 0.
        int compiledTestCaseNum = testExecutionReport.getMethodExecutionResultList().size() - compileResult.getCompileErrorCaseCount();
        // A result counts as passed when its magnitude is the same object as the PASSED_INDEX
        // field, which is looked up by reflection once for each result.
        int passedTestCaseNum = (int) testExecutionReport.getMethodExecutionResultList().stream().filter(item -> item.getMagnitude() == ReflectionUtil.getField("com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude", "PASSED_INDEX")).count();
        int coveredLineNum = testExecutionReport.getTestExecutionCoverage().getCoveredLines();
        int totalLineNum = testExecutionReport.getTestExecutionCoverage().getTotalLines();
        int totalTestCaseNum = testExecutionReport.getMethodExecutionResultList().size();
        // Negative totals from the coverage report are reported as 0. The other counts are clamped
        // into 0..total below.
        extraParams.put("totalLineNum", Math.max(0, totalLineNum));
        extraParams.put("totalTestCaseNum", totalTestCaseNum);
        extraParams.put("totalCompileErrorNum", Math.max(0, workFlowContext.getTotalCompileErrorNum()));
        // Clamped into 0..totalTestCaseNum. For example, with a total of 4, a compiled count of -1
        // becomes 0 and a compiled count of 6 becomes 4.
        extraParams.put("compiledTestCaseNum", Math.min(totalTestCaseNum, Math.max(0, compiledTestCaseNum)));
        extraParams.put("coveredLineNum", Math.min(totalLineNum, Math.max(0, coveredLineNum)));
        // Only the upper bound is needed, because a stream count is never negative.
        extraParams.put("passedTestCaseNum", Math.min(totalTestCaseNum, passedTestCaseNum));
        // The assertion budget is 10 points per reported test case, kept as a long. For example, 7
        // results give 70.
        long totalAssertion = testExecutionReport.getMethodExecutionResultList().size() * 10L;
        // validAssertion is added only when the test file has a main class. Otherwise the map
        // carries totalAssertion but no validAssertion key.
        PsiClassUtil.getMainClass(workFlowContext.getTestFile()).ifPresent(mainClass -> {
            int validAssertion = 0;
            List<PsiMethod> testMethods = PsiClassUtil.getTestMethods(mainClass);
            for (PsiMethod testMethod : testMethods) {
                validAssertion += PsiMethodUtil.calculateAssertionValidity(testMethod);
                // The logged value is the running sum so far, not the score of this method alone.
                LogUtil.info("The {} method asserts a score of {}", testMethod.getName(), validAssertion);
            }
            // Capped at the budget. For example, scores summing to 85 against a budget of 70
            // report 70.
            extraParams.put("validAssertion", Math.min(validAssertion, totalAssertion));
        });
        extraParams.put("totalAssertion", totalAssertion);
        TriConsumer<Project, String, Map<Object, Object>> finalAcceptDtSubAgent = workFlowContext.getFinalAcceptDtSubAgent();
        finalAcceptDtSubAgent.accept(project, workFlowContext.getMetricRequestId(), extraParams);
    }

    /**
     * V2版本：接受DT测试指标数据
     * 使用sessionId作为键（而非项目）
     */
    public static void acceptDotV2(TestExecutionReport testExecutionReport, String sessionId) {
        // Session-keyed twin of acceptDot, with the same map and clamping rules. It reads
        // SessionContext and reports through the V2 callback keyed by session id.
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        if (sessionContext == null) {
            LogUtil.warn("SessionContext is null for session ID: {}, skip acceptDotV2", sessionId);
            return;
        }
        LogUtil.info("begin acceptDotV2 dot,{}", sessionContext.getTestFilePath());
        // When the stored PsiFile is no longer valid, it is re-resolved from the saved path, so
        // compile and assertion counts read the current file. With an empty path no reload is
        // tried.
        if (!sessionContext.getTestFile().isValid() && StringUtils.isNotEmpty(sessionContext.getTestFilePath())) {
            LogUtil.info("The file is invalid. Starting to repair the file. {}", sessionContext.getTestFilePath());
            PsiFile testPsiFile = FileUtils.getPsiFile(sessionContext.getTestFilePath(), sessionContext.getProject());
            sessionContext.setTestFile(testPsiFile);
        }
        // An invalid file is only logged, and the counts below still run against it.
        if (!sessionContext.getTestFile().isValid()) {
            LogUtil.error("The psiFile is not valid,{}", sessionContext.getTestFilePath());
        }
        CompileResult compileResult = CompileResult.collectCompileResult(sessionContext.getTestFile());
        HashMap<Object, Object> extraParams = new HashMap<>();
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", "true");
        int compiledTestCaseNum = testExecutionReport.getMethodExecutionResultList().size() - compileResult.getCompileErrorCaseCount();
        int passedTestCaseNum = (int) testExecutionReport.getMethodExecutionResultList().stream().filter(item -> item.getMagnitude() == ReflectionUtil.getField("com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude", "PASSED_INDEX")).count();
        int coveredLineNum = testExecutionReport.getTestExecutionCoverage().getCoveredLines();
        int totalLineNum = testExecutionReport.getTestExecutionCoverage().getTotalLines();
        int totalTestCaseNum = testExecutionReport.getMethodExecutionResultList().size();
        extraParams.put("totalLineNum", Math.max(0, totalLineNum));
        extraParams.put("totalTestCaseNum", totalTestCaseNum);
        extraParams.put("totalCompileErrorNum", Math.max(0, sessionContext.getTotalCompileErrorNum()));
        extraParams.put("compiledTestCaseNum", Math.min(totalTestCaseNum, Math.max(0, compiledTestCaseNum)));
        extraParams.put("coveredLineNum", Math.min(totalLineNum, Math.max(0, coveredLineNum)));
        extraParams.put("passedTestCaseNum", Math.min(totalTestCaseNum, passedTestCaseNum));
        long totalAssertion = testExecutionReport.getMethodExecutionResultList().size() * 10L;
        PsiClassUtil.getMainClass(sessionContext.getTestFile()).ifPresent(mainClass -> {
            int validAssertion = 0;
            List<PsiMethod> testMethods = PsiClassUtil.getTestMethods(mainClass);
            for (PsiMethod testMethod : testMethods) {
                validAssertion += PsiMethodUtil.calculateAssertionValidity(testMethod);
                LogUtil.info("The {} method asserts a score of {}", testMethod.getName(), validAssertion);
            }
            extraParams.put("validAssertion", Math.min(validAssertion, totalAssertion));
        });
        extraParams.put("totalAssertion", totalAssertion);
        // 获取回调
        TriConsumer<String, String, Map<Object, Object>> finalAcceptDtSubAgent = sessionContext.getFinalAcceptDtSubAgentV2();
        // The session id, not a Project, is the first callback argument.
        finalAcceptDtSubAgent.accept(sessionId, sessionContext.getMetricRequestId(), extraParams);
    }

    /**
     * V2版本：统一打点入口方法
     * 内部发送请求打点（仅内部环境）和入口Otel打点
     */
    public static void dottingV2(String sessionId) {
        // Runs the request metric first and then an entry OTel event that carries only the
        // language attribute.
        LogUtil.info("Starting dottingV2 method, session ID: {}", sessionId);
        
        // 1. 发送请求打点（如果是内部环境）
        requestDottingV2(sessionId);
        // 2. 发送Otel打点
        otelEntryDotV2(sessionId);
        LogUtil.info("dottingV2 method completed successfully, session ID: {}", sessionId);
    }


    public static void dotting(String sessionId) {
        // Sends the request metric, then starts a coverage run on the session's test file. The
        // accept and OTel events come from the listener handed to that run, not from this method.
        LogUtil.info("Starting dotting method, session ID: {}", sessionId);
        requestDottingV2(sessionId);
        acceptAndOtelDottingV2(sessionId);
        LogUtil.info("dotting method completed successfully, session ID: {}", sessionId);
    }


    /**
     * V2版本：通过覆盖率运行触发 Accept 和 Otel 打点事件
     */
    private static void acceptAndOtelDottingV2(String sessionId) {
        LogUtil.info("Starting acceptAndOtelDottingV2 method, session ID: {}", sessionId);
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        if (sessionContext == null) {
            LogUtil.warn("SessionContext is null for session ID: {}, skip acceptAndOtelDottingV2", sessionId);
            return;
        }
        // The listener is obtained per session, so the coverage result is reported against this
        // session.
        CoverageListener acceptListenerV2 = ReportUtil.getAcceptListenerV2(sessionId);
        CoverageUtil.runCoverageV3(sessionContext.getTestFile(), acceptListenerV2);
        LogUtil.info("acceptAndOtelDottingV2 method completed successfully, session ID: {}", sessionId);
    }

    /**
     * V2版本：发送请求打点事件（仅内部环境）
     * 使用sessionId替代项目
     */
    private static void requestDottingV2(String sessionId) {
        LogUtil.info("Starting requestDottingV2 method, session ID: {}", sessionId);
        // Request metrics are sent only when the integration environment is "internal". Elsewhere
        // this method only logs.
        if (PluginInfoUtils.getIntegrationEnv().equals("internal")) {
            SessionContext sessionContext = SessionContext.getInstance(sessionId);
            if (sessionContext == null) {
                LogUtil.warn("SessionContext is null for session ID: {}, skip requestDottingV2 internal env", sessionId);
                return;
            }
            // Creates the id once per session from a random UUID with its dashes removed, which
            // gives 32 hex characters (36 minus 4 dashes). Later calls reuse it, so request and
            // accept events share the id.
            if (StringUtils.isEmpty(sessionContext.getMetricRequestId())) {
                sessionContext.setMetricRequestId(UUID.randomUUID().toString().replaceAll("-", ""));
            }
            // Each PSI read is wrapped in ReadAction.compute. A missing or invalid file leaves the
            // content as the empty string.
            PsiFile testFile = ReadAction.compute(sessionContext::getTestFile);
            String finalTestFileContent = "";
            if (testFile != null && ReadAction.compute(testFile::isValid)) {
                finalTestFileContent = ReadAction.compute(testFile::getText);
            }
            // This must run before requestSubAgentParamsV2, which counts test cases from this
            // stored snapshot rather than from the live file.
            sessionContext.setTestFileContent(finalTestFileContent);
            JSONObject extraParams = requestSubAgentParamsV2(sessionId);
            // 获取回调
            TriConsumer<String, String, JSONObject> dotRequestDtSubAgent = sessionContext.getDotRequestDtSubAgentV2();
            dotRequestDtSubAgent.accept(sessionId, sessionContext.getMetricRequestId(), extraParams);
        }
        LogUtil.info("requestDottingV2 method completed successfully, session ID: {}", sessionId);
    }

    /**
     * V2版本：请求子代理参数收集
     * 使用sessionId作为键（而非项目）
     */
    private static JSONObject requestSubAgentParamsV2(String sessionId) {
        // Called only from requestDottingV2 after its null check, so the session is assumed to
        // exist here.
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        JSONObject extraParams = new JSONObject();
        // 通用参数
        extraParams.put("attemptNumber", 1);
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        // The two timestamps come from separate clock reads, with one millisecond added to the
        // first.
        extraParams.put("renderTime", System.currentTimeMillis() + 1);
        extraParams.put("feedbackTime", System.currentTimeMillis());
        // Token and trigger-time fields are sent as empty-string placeholders.
        extraParams.put("prompt_tokens", "");
        extraParams.put("isAgent", true);
        extraParams.put("triggerChatTime", "");
        extraParams.put("completionTokens", "");
        // Backed by a LinkedHashMap, so keys keep insertion order when serialized.
        JSONObject utGenerate = new JSONObject(new LinkedHashMap<>());
        // The same count fills both the nested utTotalCasesCount and the top-level
        // finalTestCaseCount.
        int utAcceptedCasesCount = AnalyzeUtil.countNumOfTestCases(Language.JAVA.getValue(), sessionContext.getTestFileContent(), sessionContext.getProject());
        utGenerate.put("utTotalCasesCount", utAcceptedCasesCount);
        extraParams.put("finalTestCaseCount", utAcceptedCasesCount);
        extraParams.put("utGenerate", utGenerate);
        extraParams.put("originalFileTestCaseCount", "");
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("secondary", "产业DT生成");
        sceneMapping.put("tertiary", "DT智能体生成");
        sceneMapping.put("cardtype", "dt-agent-subagent");
        // 获取用户部门信息
        Function<String, String> depart = sessionContext.getUserDepart();
        // The department lookup is a callback from the session, called with an empty-string
        // argument.
        sceneMapping.put("source", depart.apply(""));
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "DT生成");
        extraParams.put("sceneMapping", sceneMapping);
        return extraParams;
    }


    /**
     * Project-keyed OTel completion event. It uses the same counts and clamps as acceptDot, adds
     * the test file's line count, and is sent with the trace and parent span ids from the context.
     */
    public static void otelDot(TestExecutionReport testExecutionReport, Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        CompileResult compileResult = CompileResult.collectCompileResult(workFlowContext.getTestFile());
        String eventName = "dtagent.complete";
        AttributesBuilder attributes = Attributes.builder();
        int compiledTestCaseNum = testExecutionReport.getMethodExecutionResultList().size() - compileResult.getCompileErrorCaseCount();
        int passedTestCaseNum = (int) testExecutionReport.getMethodExecutionResultList().stream().filter(item -> item.getMagnitude() == ReflectionUtil.getField("com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude", "PASSED_INDEX")).count();
        int coveredLineNum = testExecutionReport.getTestExecutionCoverage().getCoveredLines();
        int totalLineNum = testExecutionReport.getTestExecutionCoverage().getTotalLines();
        // ContentUtil returns this as a String, and the same value fills both the generated and
        // the accepted line attributes.
        String generateLineNum = ContentUtil.getContentLine(workFlowContext.getTestFile().getText());
        int totalTestCaseNum = testExecutionReport.getMethodExecutionResultList().size();
        attributes.put("generate_line_num", generateLineNum);
        attributes.put("accept_line_num", generateLineNum);
        // Total, generated and accepted test case attributes all carry the same report count.
        attributes.put("total_testcase_num", totalTestCaseNum);
        attributes.put("generate_testcase_num", totalTestCaseNum);
        attributes.put("accept_testcase_num", totalTestCaseNum);
        attributes.put("total_line_num", Math.max(0, totalLineNum));
        attributes.put("total_compile_error_num", Math.max(0, workFlowContext.getTotalCompileErrorNum()));
        attributes.put("covered_line_num", Math.min(totalLineNum, Math.max(0, coveredLineNum)));
        attributes.put("passed_testcase_num", Math.min(totalTestCaseNum, passedTestCaseNum));
        attributes.put("compiled_testcase_num", Math.min(totalTestCaseNum, Math.max(0, compiledTestCaseNum)));
        attributes.put("language", "java");
        long totalAssertion = testExecutionReport.getMethodExecutionResultList().size() * 10L;
        PsiClassUtil.getMainClass(workFlowContext.getTestFile()).ifPresent(mainClass -> {
            int validAssertion = 0;
            List<PsiMethod> testMethods = PsiClassUtil.getTestMethods(mainClass);
            for (PsiMethod testMethod : testMethods) {
                validAssertion += PsiMethodUtil.calculateAssertionValidity(testMethod);
                LogUtil.info("The {} method asserts a score of {}", testMethod.getName(), validAssertion);
            }
            // Like validAssertion in acceptDot, this attribute exists only when a main class is
            // found.
            attributes.put("valid_assertion", Math.min(validAssertion, totalAssertion));
        });
        attributes.put("total_assertion", totalAssertion);
        PentConsumer<Project, String, AttributesBuilder, String, String> otelDtagentComplete = workFlowContext.getOtelDtagentCompleteV2();
        otelDtagentComplete.accept(project, eventName, attributes, workFlowContext.getTraceId(), workFlowContext.getParentSpanId());
    }

    // 入口Otel打点，仅上报语言
    private static void otelEntryDotV2(String sessionId) {
        LogUtil.info("Starting otelEntryDotV2 method, session ID: {}", sessionId);
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        if (sessionContext == null) {
            LogUtil.warn("SessionContext is null for session ID: {}, skip otelEntryDotV2", sessionId);
            return;
        }
        // Uses the same event name as the completion event in otelDotV2. The two are told apart
        // only by their attributes.
        String eventName = "dtagent.complete";
        AttributesBuilder attributes = Attributes.builder();

        attributes.put("language", "java");
        // 获取Otel完成回调
        PentConsumer<String, String, AttributesBuilder, String, String> otelDtagentComplete = sessionContext.getOtelDtagentCompleteV3();
        otelDtagentComplete.accept(sessionId, eventName, attributes, sessionContext.getTraceId(), sessionContext.getParentSpanId());
        LogUtil.info("otelEntryDotV2 method completed successfully, session ID: {}", sessionId);
    }

    /**
     * V2版本：OTEL打点事件
     * 使用sessionId替代项目
     */
    public static void otelDotV2(TestExecutionReport testExecutionReport, String sessionId) {
        // Session-keyed twin of otelDot. It first re-resolves an invalid PsiFile from the saved
        // path, in the same way as acceptDotV2.
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        if (sessionContext == null) {
            LogUtil.warn("SessionContext is null for session ID: {}, skip otelDotV2", sessionId);
            return;
        }
        LogUtil.info("begin ot dot,{}", sessionContext.getTestFilePath());
        if (!sessionContext.getTestFile().isValid() && StringUtils.isNotEmpty(sessionContext.getTestFilePath())) {
            LogUtil.info("The file is invalid. Starting to repair the file. {}", sessionContext.getTestFilePath());
            PsiFile testPsiFile = FileUtils.getPsiFile(sessionContext.getTestFilePath(), sessionContext.getProject());
            sessionContext.setTestFile(testPsiFile);
        }
        if (!sessionContext.getTestFile().isValid()) {
            LogUtil.error("The psiFile is not valid,{}", sessionContext.getTestFilePath());
        }
        CompileResult compileResult = CompileResult.collectCompileResult(sessionContext.getTestFile());
        String eventName = "dtagent.complete";
        AttributesBuilder attributes = Attributes.builder();
        int compiledTestCaseNum = testExecutionReport.getMethodExecutionResultList().size() - compileResult.getCompileErrorCaseCount();
        int passedTestCaseNum = (int) testExecutionReport.getMethodExecutionResultList().stream().filter(item -> item.getMagnitude() == ReflectionUtil.getField("com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude", "PASSED_INDEX")).count();
        int coveredLineNum = testExecutionReport.getTestExecutionCoverage().getCoveredLines();
        int totalLineNum = testExecutionReport.getTestExecutionCoverage().getTotalLines();
        // Read from the session's test file after the possible reload above.
        String generateLineNum = ContentUtil.getContentLine(sessionContext.getTestFile().getText());
        int totalTestCaseNum = testExecutionReport.getMethodExecutionResultList().size();
        attributes.put("generate_line_num", generateLineNum);
        attributes.put("accept_line_num", generateLineNum);
        attributes.put("total_testcase_num", totalTestCaseNum);
        attributes.put("generate_testcase_num", totalTestCaseNum);
        attributes.put("accept_testcase_num", totalTestCaseNum);
        attributes.put("total_line_num", Math.max(0, totalLineNum));
        attributes.put("total_compile_error_num", Math.max(0, sessionContext.getTotalCompileErrorNum()));
        attributes.put("covered_line_num", Math.min(totalLineNum, Math.max(0, coveredLineNum)));
        attributes.put("passed_testcase_num", Math.min(totalTestCaseNum, passedTestCaseNum));
        attributes.put("compiled_testcase_num", Math.min(totalTestCaseNum, Math.max(0, compiledTestCaseNum)));
        attributes.put("language", "java");
        long totalAssertion = testExecutionReport.getMethodExecutionResultList().size() * 10L;
        PsiClassUtil.getMainClass(sessionContext.getTestFile()).ifPresent(mainClass -> {
            int validAssertion = 0;
            List<PsiMethod> testMethods = PsiClassUtil.getTestMethods(mainClass);
            for (PsiMethod testMethod : testMethods) {
                validAssertion += PsiMethodUtil.calculateAssertionValidity(testMethod);
                LogUtil.info("The {} method asserts a score of {}", testMethod.getName(), validAssertion);
            }
            attributes.put("valid_assertion", Math.min(validAssertion, totalAssertion));
        });
        attributes.put("total_assertion", totalAssertion);
        // 获取OTEL完成回调
        PentConsumer<String, String, AttributesBuilder, String, String> otelDtagentComplete = sessionContext.getOtelDtagentCompleteV3();
        otelDtagentComplete.accept(sessionId, eventName, attributes, sessionContext.getTraceId(), sessionContext.getParentSpanId());
    }

    /**
     * 统一覆盖率数据获取和打点处理方法
     * 结合了dotting的请求打点和采纳打点功能，以及coverage的数据收集能力
     */
    public static void dottingByCoverageResult(String sessionId, ClassData currentTestCoverageClassData) {
        // Same reporting as dotting, but it uses ClassData the caller already has instead of
        // starting a coverage run.
        LogUtil.info("Starting dottingByCoverageResult method, session ID: {}", sessionId);
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        if (sessionContext == null) {
            LogUtil.warn("SessionContext is null for session ID: {}, skip dottingByCoverageResult", sessionId);
            return;
        }
        LogUtil.info("Starting coverageAnalysis dot, file path: {}", sessionContext.getTestFilePath());

        // 1. 请求打点（类似dotting的逻辑）
        requestDottingV2(sessionId);

        // 2. 采纳打点和Otel打点
        acceptAndOtelDottingByCoverageResult(sessionId, currentTestCoverageClassData);

        LogUtil.info("End coverageAnalysis dot, file path: {}", sessionContext.getTestFilePath());
        LogUtil.info("dottingByCoverageResult method completed successfully, session ID: {}", sessionId);
    }


    /**
     * 统一的采纳打点和Otel打点处理方法
     */
    public static void acceptAndOtelDottingByCoverageResult(String sessionId, ClassData currentTestCoverageClassData) {
        LogUtil.info("Starting acceptDottingByCoverageResult method, session ID: {}", sessionId);
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        if (sessionContext == null) {
            LogUtil.warn("SessionContext is null for session ID: {}, skip acceptAndOtelDottingByCoverageResult", sessionId);
            return;
        }
        // ReportUtil.unionTestMethodsV2 runs before the report is collected, so the report is
        // built from the session state it leaves behind.
        ReportUtil.unionTestMethodsV2(sessionContext);
        TestExecutionReport testExecutionReport = ReportUtil.collectExecutionReportV2(sessionId, currentTestCoverageClassData);
        LogUtil.info("coverageAnalysis accept dot, testCaseNum is:{}", testExecutionReport.getMethodExecutionResultList().size());
        // The accept metric is internal-only, while the OTel event below is sent in every
        // environment.
        if (PluginInfoUtils.getIntegrationEnv().equals("internal")) {
            acceptDotV2(testExecutionReport, sessionId);
        }
        // 发送Otel事件
        try {
            otelDotV2(testExecutionReport, sessionId);
        } catch (Exception e) {
            LogUtil.error("Error in coverageAnalysis otel dot", e);
        }
        LogUtil.info("acceptDottingByCoverageResult method completed successfully, session ID: {}", sessionId);
    }

    // ---------------- V1 单测工作流：生成 -> 编译 -> 本地修复 -> 模型修复 -> 打点 ----------------

    private static final String COMPILE_AFTER_ACCEPT = "GET_COMPILE_MESSAGE_AFTER_ACCEPT";
    /**
     * Status strings sent to updateDot and to the create-listener callback. LOCAL_FIX_COMPILE and
     * MODEL_FIX_COMPILE are used for both, while NEXT_MODEL_FIX_ENHANCED and FINAL_DOTTING go only
     * to the listener to mark the stage that asked for analysis.
     */
    private static final String LOCAL_FIX_COMPILE = "LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT";
    private static final String MODEL_FIX_COMPILE = "MODEL_FIX_GET_COMPILE_MESSAGE";
    private static final String NEXT_MODEL_FIX_ENHANCED = "NEXT_MODEL_FIX_ENHANCED";
    private static final String FINAL_DOTTING = "FINAL_DOTTING";
    /**
     * 过程消息序号：编译结果
     */
    private static final int PROCEDURE_COMPILE = 5;
    /**
     * 过程消息序号：修复（与 DTAgentService 的 fix 过程消息一致）
     */
    private static final int PROCEDURE_FIX = 6;

    /**
     * 模块是否为 Maven 工程（能找到模块的 pom.xml）
     */
    public static boolean isMavenProject(Module module) {
        // Returns false when the pom lookup gives null.
        return PomUtil.getPomFileByModule(module) != null;
    }

    /**
     * 计算文件中的公共方法列表并发送到视图，由用户选择要生成用例的方法
     */
    public static void startAgent(JSONObject message, Project project) {
        // Marks the project's workflow as V1 before anything else, then builds the method list and
        // contexts for the chosen file.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        workFlowContext.setWorkFlowVersion(WorkFlowVersion.V1);
        // Expects the message to carry a dtMessage object with filePath and question entries.
        JSONObject dtMessage = message.getJSONObject("dtMessage");
        String filePath = dtMessage.getString("filePath");
        JSONObject detail = new JSONObject();
        detail.put("methods", AgentPreProcessSubUtil.getMethodInfoByFilePath(filePath, project));
        detail.put("filePath", filePath);
        detail.put("question", dtMessage.getString("question"));
        detail.put("contexts", AgentPreProcessSubUtil.getContexts(filePath, project));
        JSONObject data = new JSONObject();
        data.put("type", ChatMessageGetType.RETURN_PUBLIC_METHOD_LIST.getType());
        data.put("value", detail);
        // The session is created before the method list is sent, so the message lands in that
        // session.
        workFlowContext.getCreateSession().accept(project);
        workFlowContext.getSendMessage().accept(project, data.toJSONString());
    }

    /**
     * 生成的用例被采纳后：统计编译结果，有错误时提示用户修复，否则结束
     */
    public static void compileGeneratorV2(JSONObject message, Project project) {
        // Records the first-generation-merged end status before compiling, so the stored status
        // reflects this step even if errors follow.
        DTAgentPersistentState.getInstance(project).setTaskEndProcess(DTEndStatus.FIRST_GEN_MERGED.getName());
        CompileResult compileResult = collectAndRecord(COMPILE_AFTER_ACCEPT, project);
        // With errors, the compile output is shown as a procedure message and the flow waits for
        // the user to ask for a fix. With none, the run completes at once.
        if (compileResult.getCompileErrorCount() > 0) {
            SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(PROCEDURE_COMPILE,
                WorkFlowContext.getInstance(project).getDtMessage()), compileResult.getCompileMessage());
        } else {
            complete(project);
        }
    }

    /**
     * 用户点击修复：保存当前测试文件内容后重新分析，分析完成进入 fixAndCompileByUserExtend
     */
    public static void fixAndCompileByUser(JSONObject message, Project project) {
        // Reads the current test file through the persisted file path.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        FileParam fileParam = new FileParam(project, DTAgentPersistentState.getInstance(project).getFilePath());
        // Stores this snapshot as the generated content. complete later diffs the final file
        // against it.
        workFlowContext.setGenTestFile(fileParam.getTestFileContent());
        DTAgentPersistentState.getInstance(project).setTaskEndProcess(DTEndStatus.LOCAL_FIXED.getName());
        // Registers a LOCAL_FIX_COMPILE listener, which leads to fixAndCompileByUserExtend once
        // analysis finishes.
        workFlowContext.getCreateListener().accept(project, fileParam.getTestVirtualFile(), message, LOCAL_FIX_COMPILE);
    }

    /**
     * 本地修复后的编译结果：仍有错误时请求模型第一次修复
     */
    public static void fixAndCompileByUserExtend(Project project) {
        // collectAndRecord records the result under LOCAL_FIX_COMPILE and refreshes the cached
        // PsiFile.
        CompileResult compileResult = collectAndRecord(LOCAL_FIX_COMPILE, project);
        if (compileResult.getCompileErrorCount() > 0) {
            // Model fix rounds start at 1 here. modelFix raises the round from there.
            requestModelFix(project, 1, compileResult.getCompileMessage());
        } else {
            complete(project);
        }
    }

    /**
     * 应用模型返回的 fix 序列，保存后重新分析，分析完成进入 modelFix
     */
    public static void compileByModel(Project project, String fixContent) {
        // Applies one model fix reply to the test file and re-analyzes it. The reply must contain
        // a fix_dt tag and a fix round number.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        FileParam fileParam = new FileParam(project, state.getFilePath());
        // The fix_dt content is a set of replace blocks applied to the current test text, and the
        // result is saved by the persisted relative path.
        String fixed = ReplaceBlockUtil.getChangeContent(ContentUtil.extractTagContent(fixContent, "fix_dt"),
            fileParam.getTestFileContent());
        ContentUtil.saveDocumentContentByOriRelativePath(state.getFilePath(), fixed, project);
        // The round number is parsed from the reply. Integer.parseInt throws NumberFormatException
        // if it is not an integer.
        state.setCurrentFixTime(Integer.parseInt(ContentUtil.getFixTime(fixContent)));
        // The MODEL_FIX_COMPILE listener leads to modelFix once analysis finishes.
        workFlowContext.getCreateListener().accept(project, fileParam.getTestVirtualFile(),
            workFlowContext.getMessageObj(), MODEL_FIX_COMPILE);
    }

    /**
     * 模型修复后的编译结果：保留错误最少的版本；仍有错误时继续修复，超过次数后进入增强修复
     */
    public static void modelFix(JSONObject message, Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        // Rounds 0 and 1 record FIRST_MODEL_FIXED, and any later round records SECOND_MODEL_FIXED.
        int fixTime = state.getCurrentFixTime();
        state.setTaskEndProcess(fixTime <= 1 ? DTEndStatus.FIRST_MODEL_FIXED.getName() : DTEndStatus.SECOND_MODEL_FIXED.getName());
        FileParam fileParam = new FileParam(project, state.getFilePath());
        CompileResult compileResult = CompileResult.collectCompileResult(fileParam.getTestVirtualFile(), project,
            fileParam.getTestFileContent());
        // The dot records the compile result of the file as the model left it, before any
        // rollback.
        DTAgentPersistentState.updateDot(compileResult, MODEL_FIX_COMPILE, project);
        // From here on, decisions use the result that RollbackUtil returns rather than the raw
        // one.
        compileResult = RollbackUtil.rollbackRepairResult(fileParam.getTestFileContent(), compileResult, project);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // The PsiFile is re-resolved after the save and rollback so that complete and nextModelFix
        // read the current file.
        workFlowContext.setTestFile(FileUtils.getPsiFile(fileParam.getTestVirtualFile(), project));
        if (compileResult.getCompileErrorCount() == 0) {
            complete(project);
        } else if (fixTime < Constant.FIX_TIME) {
            requestModelFix(project, fixTime + 1, compileResult.getCompileMessage());
        } else {
            // The error text is stored so that nextModelFix can send it when no repair XML is
            // available yet.
            workFlowContext.setEnhancedFixMode(true);
            workFlowContext.setErrorMsg(compileResult.getCompileMessage());
            nextModelFix(project);
        }
    }

    /**
     * 增强修复：有模型返回的修复 xml 时应用并重新分析（进入 NEXT_MODEL_FIX_ENHANCED），否则带错误信息请求模型修复
     */
    public static void nextModelFix(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        PsiFile testFile = workFlowContext.getTestFile();
        String xmlText = workFlowContext.getXmlText();
        // With no repair XML yet, the stage moves to FIX and the model is asked again with round
        // FIX_TIME + 1, one past the normal rounds.
        if (StringUtils.isBlank(xmlText)) {
            workFlowContext.setStage(Stage.FIX);
            requestModelFix(project, Constant.FIX_TIME + 1, workFlowContext.getErrorMsg());
            return;
        }
        // The XML is cleared before it is applied, so a later call asks the model again instead of
        // reapplying the same reply.
        workFlowContext.setXmlText(null);
        String origin = ReadAction.compute(testFile::getText);
        // The parser needs the test file and the source method, both read under read access.
        XmlParser xmlParser = ReadAction.compute(() -> new XmlParser(xmlText, testFile, workFlowContext.getSourceMethod()));
        // Repair actions are derived against the original text and then applied to that same text.
        String fixed = ApplyFixUtil.applyFix(origin, UTFixXmlParseUtil.parseRepairActions(origin, xmlParser));
        ContentUtil.saveDocumentContent(testFile.getVirtualFile(), fixed, project);
        // The NEXT_MODEL_FIX_ENHANCED status marks this analysis as coming from an enhanced fix.
        workFlowContext.getCreateListener().accept(project, testFile.getVirtualFile(),
            workFlowContext.getMessageObj(), NEXT_MODEL_FIX_ENHANCED);
    }

    /**
     * 用户拒绝修复后本地修复：删除仍有编译错误的用例，再做最终打点
     */
    public static void localFixAfterRefuse(DTMessage dtMessage, Project project) {
        // Resolves the test file from the message's path rather than from the cached PsiFile.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        PsiFile testFile = FileUtils.getPsiFile(new FileParam(project, dtMessage.getFilePath()).getTestVirtualFile(), project);
        // Removes the test methods that still have fix errors, so the final report counts only
        // methods that compile.
        PsiFileUtil.deleteTestMethods4Compile(project, testFile, CompileUtil.getUTFixErrors(testFile));
        workFlowContext.setTestFile(testFile);
        // Goes straight to FINAL_DOTTING, with no diff or completion message.
        workFlowContext.getCreateListener().accept(project, testFile.getVirtualFile(),
            dtMessage.getJSONDtMessage(), FINAL_DOTTING);
    }

    /**
     * 增强修复结果被采纳：退出增强修复，展示修复前后的差异并结束
     */
    public static void endFix(Project project) {
        // Enhanced mode must be turned off before complete registers the final listener.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        workFlowContext.setEnhancedFixMode(false);
        complete(project);
    }

    /**
     * 增强修复结果被拒绝：退出增强修复并结束会话，不做采纳打点
     */
    public static void rejectWithoutReport(Project project) {
        // Ends the run directly, without complete, so no diff or FINAL_DOTTING listener is
        // registered.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        workFlowContext.setEnhancedFixMode(false);
        workFlowContext.setStage(Stage.END);
        // responseDoneFunction reads this flag and then skips the final-accept callback.
        DTAgentPersistentState.getInstance(project).setRejectDot(true);
        workFlowContext.getSetDone().accept(project);
    }

    /**
     * 采纳打点：上报采纳前后的测试文件内容，并保存为最终内容
     */
    public static void doAcceptSave(JSONObject message, Project project) {
        // Sends the original and current test file contents as a pair to the diff-accept callback,
        // with the end-to-end dot info.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        FileParam fileParam = new FileParam(project, state.getFilePath());
        // The current file content is saved as the final content before it is reported.
        state.setFinalTestFileContent(fileParam.getTestFileContent());
        workFlowContext.getDiffAccept().accept(project, workFlowContext.getMetricRequestId(),
            Pair.create(state.getOriTestFileContent(), fileParam.getTestFileContent()), message.getString("acceptType"),
            new HashMap<>(StatisticUtil.getEndToEndDotInfo(project)));
    }

    /**
     * 最终打点：上报请求与最终采纳，再为下一个选中的方法生成用例
     */
    public static void responseDoneFunction(Project project) {
        // Sends the request metric for the finished method, the final accept unless it was
        // rejected, then moves on to the next selected method or ends.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        // Creates a metric request id if none exists, in the same 32-character form as
        // requestDottingV2, and keeps it for later calls.
        if (StringUtils.isEmpty(workFlowContext.getMetricRequestId())) {
            workFlowContext.setMetricRequestId(UUID.randomUUID().toString().replaceAll("-", ""));
        }
        String finalContent = new FileParam(project, state.getFilePath()).getTestFileContent();
        // The same dot info goes to the request callback, and a separate HashMap copy of it goes
        // to final accept.
        JSONObject extraParams = StatisticUtil.getEndToEndDotInfo(project);
        workFlowContext.getDotRequest().accept(project, workFlowContext.getMetricRequestId(), finalContent, extraParams,
            System.currentTimeMillis());
        if (!state.isRejectDot()) {
            workFlowContext.getFinalAccept().accept(project, workFlowContext.getMetricRequestId(), finalContent,
                new HashMap<>(extraParams));
        }
        // methodSignature is a JSON array and methodNumber is the current index. For example, with
        // 3 methods, index 1 advances to 2 and asks for a plan, while index 2 ends the run.
        JSONArray methods = JSONArray.parseArray(state.getMethodSignature());
        // A null parse result also ends the run.
        if (methods != null && state.getMethodNumber() + 1 < methods.size()) {
            state.setMethodNumber(state.getMethodNumber() + 1);
            workFlowContext.getAskPlan().accept(project);
        } else {
            workFlowContext.getSetDone().accept(project);
        }
    }

    /**
     * 保存用户的 DT-Agent 规则配置（项目级配置目录下的 DTAgentRulesConfig.md）
     */
    public static void updateDTAgentRulesConfig(String config, Project project) {
        try {
            // The file sits at Constant.RULE_PATH under the project base path. Its parent
            // directories are created first, so the first save works on a fresh project.
            Path rulePath = Path.of(project.getBasePath(), Constant.RULE_PATH);
            Files.createDirectories(rulePath.getParent());
            // A null config is written as an empty file, and any earlier content is replaced.
            Files.writeString(rulePath, StringUtils.defaultString(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("updateDTAgentRulesConfig fail", e);
        }
    }

    /**
     * 读取 DT-Agent 规则配置并发送到视图；无配置时发送空串
     */
    public static void sendDTAgentRulesToWebView(Project project, BiConsumer<Project, String> sendMessage) {
        // Sends an empty config when the file is missing or cannot be read.
        String config = "";
        Path rulePath = Path.of(project.getBasePath(), Constant.RULE_PATH);
        try {
            if (Files.exists(rulePath)) {
                config = Files.readString(rulePath, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LogUtil.error("sendDTAgentRulesToWebView read fail", e);
        }
        JSONObject value = new JSONObject();
        value.put("config", config);
        JSONObject data = new JSONObject();
        data.put("type", "getDTAgentRulesConfig");
        data.put("value", value);
        sendMessage.accept(project, data.toJSONString());
    }

    /**
     * 上次选择的模型缓存（{agentId, modelId} 列表的 JSON）中是否已为 DT-Agent 选了模型
     */
    public static boolean checkDTAgentConfigCache(String lastSelectModelId) {
        // A null or blank cache means no model has been chosen.
        if (StringUtils.isBlank(lastSelectModelId)) {
            return false;
        }
        try {
            // Expects a JSON array of objects with agentId and modelId entries. For example, one
            // entry whose agentId equals DT_AGENT_ID and whose modelId is non-blank returns true.
            JSONArray models = JSONArray.parseArray(lastSelectModelId);
            for (int i = 0; i < models.size(); i++) {
                JSONObject model = models.getJSONObject(i);
                if (RequestUtil.DT_AGENT_ID.equals(model.getString("agentId"))
                    && StringUtils.isNotBlank(model.getString("modelId"))) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            LogUtil.error("checkDTAgentConfigCache parse lastSelectModelId fail", e);
        }
        // Also reached when no entry matches.
        return false;
    }

    /**
     * 运行测试文件，把失败用例及错误信息发送给视图，并记入本轮运行错误
     */
    public static void extractFailedUtFile(JSONObject dtMessage, Project project) {
        // Runs the test class in the file at testFilePath. The results arrive in the callback
        // below.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        PsiFile testFile = FileUtils.getPsiFile(dtMessage.getString("testFilePath"), project);
        // A file with no main class runs nothing and sends nothing.
        com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(testFile).ifPresent(testClass ->
            RunTestUtil.runTest(testClass, results -> {
                // Each failed method becomes one line of "name: message". When none fail, an empty
                // string is still recorded and sent.
                String failed = results.stream().filter(TestMethodExecutionResult::error)
                    .map(item -> item.getTestMethodName() + ": " + item.errorMessage())
                    .collect(Collectors.joining(System.lineSeparator()));
                // The key is the map's current size, so entries are numbered 0, 1, 2 and so on in
                // the order the runs finish.
                workFlowContext.getRunErrorMessage().put(workFlowContext.getRunErrorMessage().size(), failed);
                SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(PROCEDURE_FIX, dtMessage), failed);
            }, error -> LogUtil.error("extractFailedUtFile run test fail {}", error)));
    }

    /**
     * 以最近一次覆盖率结果，取出待测方法中未覆盖的代码行（带行号）并发送给视图
     */
    public static void extractUncoveredCodeLines(Project project, JSONObject dtMessage) {
        // Uses the last coverage result for the source file and sends the uncovered lines of the
        // source method, each prefixed by its line number.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        // With no source method set, nothing is stored or sent.
        if (sourceMethod == null) {
            LogUtil.warn("extractUncoveredCodeLines: no source method in the workflow");
            return;
        }
        PsiFile sourceFile = ReadAction.compute(sourceMethod::getContainingFile);
        List<Integer> covered = ReadAction.compute(() -> CoverageUtil.getCoveredLineNumsV2(sourceFile));
        // Splitting with -1 keeps trailing empty lines, so array indexes stay aligned with
        // document lines.
        String[] lines = ReadAction.compute(sourceFile::getText).split("\n", -1);
        // Document line numbers start at 0, and the loop below converts them to numbers starting
        // at 1.
        int start = ReadAction.compute(() -> sourceFile.getViewProvider().getDocument()
            .getLineNumber(sourceMethod.getTextRange().getStartOffset()));
        int end = ReadAction.compute(() -> sourceFile.getViewProvider().getDocument()
            .getLineNumber(sourceMethod.getTextRange().getEndOffset()));
        StringBuilder uncovered = new StringBuilder();
        for (int line = start + 1; line <= end + 1; line++) {
            // Blank lines are left out even when they are not covered.
            if (!covered.contains(line) && StringUtils.isNotBlank(lines[line - 1])) {
                uncovered.append(line).append(": ").append(lines[line - 1]).append(System.lineSeparator());
            }
        }
        // The result is stored in the context as well as sent to the view.
        workFlowContext.setUncoveredLines(uncovered.toString());
        SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(PROCEDURE_COMPILE, dtMessage),
            uncovered.toString());
    }

    /**
     * Compiles the persisted test file, records the result under the given status, updates the
     * repair baseline and refreshes the cached PsiFile before returning the result.
     */
    private static CompileResult collectAndRecord(String status, Project project) {
        FileParam fileParam = new FileParam(project, DTAgentPersistentState.getInstance(project).getFilePath());
        CompileResult compileResult = CompileResult.collectCompileResult(fileParam.getTestVirtualFile(), project,
            fileParam.getTestFileContent());
        DTAgentPersistentState.updateDot(compileResult, status, project);
        // The baseline is updated here so a later model fix can be compared with this result.
        RollbackUtil.updateRepairResult(fileParam.getTestFileContent(), compileResult, project);
        WorkFlowContext.getInstance(project).setTestFile(FileUtils.getPsiFile(fileParam.getTestVirtualFile(), project));
        return compileResult;
    }

    /**
     * Asks the model for fix round fixTime, sending the current and original test contents
     * together with the compile errors.
     */
    private static void requestModelFix(Project project, int fixTime, String errorMsg) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        FileParam fileParam = new FileParam(project, state.getFilePath());
        JSONObject message = RequestUtil.buildAddQuestionMessage();
        message.put("dtMessage", DTAgentPersistentState.collectMethodNameAndParamTypes(project));
        message.put("fixTime", fixTime);
        message.put("testFileContent", fileParam.getTestFileContent());
        message.put("oriTestFileContent", state.getOriTestFileContent());
        message.put("errorMsg", errorMsg);
        // The procedure message gets its own small dtMessage that holds only the round number.
        JSONObject dtMessage = new JSONObject();
        dtMessage.put("fixTime", fixTime);
        // The fix procedure is shown in the view before the question is sent to the model.
        SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(PROCEDURE_FIX, dtMessage), errorMsg);
        workFlowContext.getAddQuestion().accept(project, message.toJSONString());
    }

    /**
     * 编译通过（或修复结束）：展示生成时与当前测试文件的差异，通知视图完成，并在分析后做最终打点
     */
    private static void complete(Project project) {
        // Final step for a passing or finished fix. It shows the diff, tells the view the run is
        // done and registers the FINAL_DOTTING listener.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        PsiFile testFile = workFlowContext.getTestFile();
        String testFilePath = testFile.getVirtualFile().getPath();
        String rightContent = ReadAction.compute(testFile::getText);
        // Without a stored generated snapshot, the current text is used on both sides, so the diff
        // is empty.
        String leftContent = StringUtils.defaultString(workFlowContext.getGenTestFile(), rightContent);
        workFlowContext.getShowDiff().accept(project, leftContent, testFilePath, rightContent);
        SendMessageUtil.sendCompleteMessage(project, testFilePath);
        workFlowContext.getCreateListener().accept(project, testFile.getVirtualFile(), workFlowContext.getMessageObj(),
            FINAL_DOTTING);
    }
}

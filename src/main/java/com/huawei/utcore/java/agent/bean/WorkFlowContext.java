/*
 * Holds one mutable workflow state object per IntelliJ project in a static map: getInstance
 * creates it lazily and removeProject discards it, so all callers asking for the same Project
 * share one instance until it is removed. The object stores callbacks that other code installs,
 * stage flags reset from a dtMessage payload, round counters, index-keyed histories of compile and
 * run errors, and the source and test PSI elements and metrics of a run. Lombok's @Data generates
 * the accessors, so a boolean field such as isEnableDesign is set through setEnableDesign.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.QuadConsumer;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import io.opentelemetry.api.common.AttributesBuilder;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

@Data
public class WorkFlowContext {
    /**
     * Static and shared by every project; getWorkFlowContexts hands out this same map object, so
     * changes made through it affect getInstance.
     */
    private static Map<Project, WorkFlowContext> workFlowContexts = new HashMap<>();
    WorkFlowVersion workFlowVersion;
    /**
     * The callbacks from here to dotRequest are only stored by this class and never invoked here,
     * so whoever calls one must have set it first, or gets null.
     */
    Function<String, String> userDepart;
    Function<Project, String> chatId;
    Function<Project, Boolean> isInit;
    Consumer<Project> setDone;
    Consumer<Project> askPlan;
    Consumer<Project> createSession;
    Consumer<Project> closeSession;
    Consumer<Project> dotCodeBase;
    Consumer<Project> stopPolling;
    Consumer<Project> deleteQueueStatus;
    BiConsumer<Project, String> sendMessage;
    BiConsumer<Project, String> addQuestion;
    TriConsumer<Project, String, AttributesBuilder> otelDtagentComplete;
    PentConsumer<Project, String, AttributesBuilder, String, String> otelDtagentCompleteV2;
    QuadConsumer<Project, String, String, String> showDiff;
    TriConsumer<Project, JSONObject, String> procedureMessage;
    TriConsumer<Project, String, String> setMessages;
    TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync;
    TriConsumer<Project, String, Map<Object, Object>> finalAcceptDtSubAgent;
    TriConsumer<Project, String, JSONObject> dotRequestDtSubAgent;
    QuadConsumer<Project, VirtualFile, JSONObject, String> createListener;
    PentConsumer<Project, String, Pair<String, String>, String, Map<Object, Object>> diffAccept;
    QuadConsumer<Project, String, String, Map<Object, Object>> finalAccept;
    PentConsumer<Project, String, String, JSONObject, Long> dotRequest;
    boolean isEnableApiTest;
    boolean isEnableDesign;
    boolean isDesignOver;
    boolean isEnableIncremental;
    boolean isIncrementalOver;
    boolean isEnableMutation;
    boolean isMutationOver;
    boolean isEnableReview;
    boolean isReviewOver;
    boolean isSubAgent;
    boolean isBeforeMutation;
    String mainSessionId;
    String subSessionId;
    String currentSessionId;
    String sessionId;
    Stage stage;
    String fixStage;
    String generateRequestId;
    /**
     * Initialised eagerly so a new context can be filled in with put without a null check.
     */
    Map<String, Object> nextTaskParameters = new HashMap<>();
    Map<String, Object> fixResult = new HashMap<>();
    Map<String, Object> coverageResult = new HashMap<>();
    /**
     * Keys run 0, 1, 2 in insertion order because incrCompileErrorMessage uses the current size as
     * the next key; runErrorMessage below follows the same scheme.
     */
    Map<Integer, List<UTFixErrorsMsg>> errorMessage = new HashMap<>();
    Map<Integer, String> runErrorMessage = new HashMap<>();
    Snapshot snapshot = new Snapshot();
    int compileRound = 0;
    int runtimeRound = 0;
    int round = 0;
    int fixRound = 0;
    int currentFailureNum = -1;
    int currentErrorNum = -1;
    int toolRequestCount = 0;
    long respTime = 0L;
    boolean enhancedFixMode = false;
    PsiMethod sourceMethod;
    PsiFile sourceFile;
    PsiClass sourceClass;
    String testFilePath;
    PsiFile testFile;
    String genTestFile;
    String errorMsg;
    String xmlText;
    String genXmlText;
    String testFramework;
    String mockFramework;
    String dtSessionId;
    Map<String, Map<String, Object>> previousSignatures = new HashMap<>();
    List<String> calleeChain;
    List<String> existedTestMethods;
    Map<String, Object> remoteParameterHeaders = new HashMap<>();
    String remoteParameterUrl;
    boolean isRunningCoverage;
    boolean isCoverageOpened;
    String reviewComments;
    int compiledTestCaseNum;
    int passedTestCaseNum;
    int totalTestCaseNum;
    int coveredLineNum;
    int totalLineNum;
    int killedMutantNum;
    int totalMutantNum;
    int fixedCompileErrorNum;
    int totalCompileErrorNum;
    int subAgentRequestTimes;
    Map<Integer, Boolean> coverage;
    String uncoveredLines;
    JSONObject dtMessage;
    String pomContent;
    JSONObject messageObj;
    String metricRequestId;
    String existDocument = "true";
    String beforeFixTestCode;
    String traceId;
    String parentSpanId;
    private String testFileContent;
    private Map<String, List<PsiMethod>> methodPairMap = new HashMap<>();
    private Map<PsiMethod, List<PsiMethod>> methodPairs = new HashMap<>();

    /**
     * A miss creates and registers a fresh context with default field values.
     */
    public static WorkFlowContext getInstance(Project project){
        WorkFlowContext workFlowContext =  workFlowContexts.get(project);
        if(workFlowContext == null) {
            return initProject(project);
        }else {
            return workFlowContext;
        }
    }

    /**
     * Replaces any context already stored for the project, so calling it directly discards earlier
     * state.
     */
    public static WorkFlowContext initProject(Project project) {
        WorkFlowContext workFlowContext = new WorkFlowContext();
        workFlowContexts.put(project, workFlowContext);
        return workFlowContext;
    }

    /**
     * Afterwards, the next getInstance for this project builds a new default context.
     */
    public static void removeProject(Project project) {
        workFlowContexts.remove(project);
    }

    public void incrRound() {
        round++;
    }

    public void incrFixRound() {
        fixRound++;
    }

    /**
     * Requires a dtMessage object whose isEnableDesign, isIncremental, Mutation and Review flags
     * are all present, because getBoolean returns a Boolean that each if statement unboxes.
     */
    public static void setWorkFlowParameters(JSONObject stageObject, Project project) {
        JSONObject jsonObject = stageObject.getJSONObject("dtMessage");
        WorkFlowContext workFlowContext = getInstance(project);
        // Clears all four enable flags and their over flags first, so a stage enabled by an
        // earlier payload stays off unless this payload turns it on again.
        workFlowContext.setEnableDesign(false);
        workFlowContext.setEnableIncremental(false);
        workFlowContext.setEnableMutation(false);
        workFlowContext.setEnableReview(false);
        workFlowContext.setDesignOver(false);
        workFlowContext.setIncrementalOver(false);
        workFlowContext.setMutationOver(false);
        workFlowContext.setReviewOver(false);
        // Copied as given, unlike the four stages below, which are only ever switched on.
        workFlowContext.setEnableApiTest(jsonObject.getBoolean("isEnableApiTest"));
        if (jsonObject.getBoolean("isEnableDesign")) {
            workFlowContext.setEnableDesign(true);
            workFlowContext.setDesignOver(false);
        }
        if (jsonObject.getBoolean("isEnableIncremental")) {
            workFlowContext.setEnableIncremental(true);
            workFlowContext.setIncrementalOver(false);
        }
        if (jsonObject.getBoolean("isEnableMutation")) {
            workFlowContext.setEnableMutation(true);
            workFlowContext.setMutationOver(false);
        }
        if (jsonObject.getBoolean("isEnableReview")) {
            workFlowContext.setEnableReview(true);
            workFlowContext.setReviewOver(false);
        }
    }

    public void incrCompileRound() {
        // Counts only while fixStage is exactly compile-fix; a null or different stage leaves
        // compileRound unchanged, and the literal-first equals tolerates null.
        if ("compile-fix".equals(fixStage)) {
            compileRound++;
        }
    }

    public void incrRuntimeRound() {
        if ("runtime-fix".equals(fixStage)) {
            runtimeRound++;
        }
    }

    /**
     * With entries at keys 0 and 1, size is 2, so the new list goes under key 2 and later lookups
     * can find it by size minus one.
     */
    public void incrCompileErrorMessage(List<UTFixErrorsMsg> errorsMsgs) {
        int size = errorMessage.size();
        errorMessage.put(size, errorsMsgs);
    }

    public List<UTFixErrorsMsg> getLastCompileErrorMessage() {
        int size = errorMessage.size();
        // An empty history looks up key -1, which is absent, so a new empty list is returned
        // rather than null.
        return errorMessage.getOrDefault(size - 1, new ArrayList<>());
    }

    public void incrRunErrorMessage(String errorMsg) {
        // Uses the same size-as-next-key rule as the compile error history.
        int size = runErrorMessage.size();
        runErrorMessage.put(size, errorMsg);
    }

    public String getLastRunErrorMessage() {
        // With no entries the lookup key is -1, so the empty-string default applies.
        int size = runErrorMessage.size();
        return runErrorMessage.getOrDefault(size - 1, ""); // 返回最后一次运行错误信息
    }

    public static Map<Project, WorkFlowContext> getWorkFlowContexts() {
        return workFlowContexts;
    }
}

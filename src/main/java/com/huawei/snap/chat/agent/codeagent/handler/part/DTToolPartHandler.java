/*
 * Tracks developer-test subagent runs started through the "task" tool inside the IDE, along with
 * the tool calls made in them. dtToolRunningWithMeta runs when such a task is running and its
 * metadata has a sessionId. It creates the SessionContext, records the project and start time in
 * two maps keyed by that ID, and attaches trace IDs. dtToolCompleted reads those maps to decide
 * whether a completed tool belongs to a tracked run. For write/edit of a .java file it records and
 * opens the test file and resolves its source method. For a finished task it computes the
 * duration, reports metrics and removes the entries. All three entry points return at once when
 * CommonUtil.isInIdea is false.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.utcore.common.bean.SessionContext;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.util.FixedSizeMap;
import com.huawei.utcore.java.agent.util.RunTestUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.context.ApplicationContext;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * DT Tool Part 处理器,处理 DT Skill 工具
 *
 */
public class DTToolPartHandler {
    /**
     * This is the key in a task tool's input that names the subagent. Only the value
     * "developer-test-agent" is acted on.
     */
    private static final String SUBAGENT_TYPE = "subagent_type";

    /**
     * Maps each DT session ID to its start time in milliseconds. The entry is written when the
     * task starts running and read at completion to compute the duration.
     */
    private static final FixedSizeMap<String, Long> PRO_AND_START_AGENT_TIME = new FixedSizeMap<>(16);

    /**
     * Maps DT session ID to project. dtToolCompleted skips any part whose sessionID and metadata
     * sessionId both have no entry here.
     */
    private static final FixedSizeMap<String, Project> SESSION_AND_PROJECT_MAP = new FixedSizeMap<>(16);

    public static void dtToolRunningWithMeta(JSONObject part, JSONObject state, JSONObject metadata,
                                             ChatMessageManager chatMessageManager,
                                             CodeAgentKernelService kernelService) {
        if (!CommonUtil.isInIdea()) {
            return;
        }
        String toolName = part.getString("tool");
        JSONObject input = state.getJSONObject("input");
        if ("task".equals(toolName)) {
            String subagentType = input.getString(SUBAGENT_TYPE);
            if ("developer-test-agent".equals(subagentType)) {
                Project myProject = chatMessageManager.getMyProject();
                // metadata 中 sessionID
                if (Objects.isNull(metadata) || !metadata.containsKey("sessionId")) {
                    return;
                }
                String sessionId = metadata.getString("sessionId");
                // The context is initialised with the session and project, and is fetched again by
                // the same ID a few lines below.
                SessionContext.init(sessionId, myProject);
                SESSION_AND_PROJECT_MAP.put(sessionId, myProject);
                LogUtil.info("project:{}, put project to SESSION_AND_PROJECT_MAP: {}", myProject, sessionId);
                long startDtAgentTime = System.currentTimeMillis();
                // dtToolCompleted subtracts this value from its end time. For example, a start of
                // 1,000,000 ms and an end of 1,045,500 ms give 45,500 ms, which is logged as 45.5
                // seconds.
                PRO_AND_START_AGENT_TIME.put(sessionId, startDtAgentTime);
                LogUtil.info("project:{}, startDtAgentTime: {}", myProject, startDtAgentTime);
                SessionContext sessionContext = SessionContext.getInstance(sessionId);
                sessionContext.setAgentId(chatMessageManager.getCurrentAgentId());
                DTAgentUtil.setCallBackV2(sessionContext);
                // The metric request ID is a random UUID with its four hyphens removed, leaving 32
                // hex characters.
                sessionContext.setMetricRequestId(UUID.randomUUID().toString().replaceAll("-", ""));
                String kernelSessionId = kernelService.getSessionId();
                // The trace and parent span IDs come from the user-prompt span of the kernel's own
                // session, so the DT run's telemetry hangs under the prompt that started it.
                String promptTraceId = OtlpService.instance(kernelSessionId).userPrompt.getTraceId();
                String parentSpanId = OtlpService.instance(kernelSessionId).userPrompt.getSpanId();
                sessionContext.setTraceId(promptTraceId);
                sessionContext.setParentSpanId(parentSpanId);
                Workflow.dottingV2(sessionId);
            }
        }
    }

    /**
     * Handles the same running developer-test-agent task when no metadata is available. It only
     * switches on the run and coverage views.
     */
    public static void dtToolRunningWithoutMeta(JSONObject part,
                                                ChatMessageManager chatMessageManager) {
        if (!CommonUtil.isInIdea()) {
            return;
        }
        String toolName = part.getString("tool");
        // State is taken from the part here, whereas dtToolRunningWithMeta receives it as a
        // separate argument.
        JSONObject state = part.getJSONObject("state");
        JSONObject input = state.getJSONObject("input");
        if ("task".equals(toolName)) {
            String subagentType = input.getString(SUBAGENT_TYPE);
            if ("developer-test-agent".equals(subagentType)) {
                Project myProject = chatMessageManager.getMyProject();
                ApplicationContext.getRunFiles().stream()
                    .filter(tf -> Objects.equals(myProject, tf.getProject()))
                    .forEach(tf -> RunTestUtil.setRunView(tf, true));
                // Run views are enabled only for run files of the current project, but coverage
                // views are enabled for every run project.
                ApplicationContext.getRunProjects().forEach(pro -> CoverageUtil.setCoverageView(pro, true));
            }
        }
    }

    public static void dtToolCompleted(JSONObject part,
                                       CodeAgentKernelService kernelService,
                                       ChatMessageManager chatMessageManager) {
        if (!CommonUtil.isInIdea()) {
            return;
        }
        // Two IDs are in play. sessionID is the session the part belongs to, and sessionId is the
        // one in the state metadata, which becomes "" when metadata or its key is absent.
        String sessionID = part.getString("sessionID");
        Project project = chatMessageManager.getMyProject();
        JSONObject state = part.getJSONObject("state");
        JSONObject metadata = state.getJSONObject("metadata");
        String sessionId = Objects.nonNull(metadata) && metadata.containsKey("sessionId")
            ? metadata.getString("sessionId") : "";
        // The part is processed only when at least one of the two IDs was recorded by
        // dtToolRunningWithMeta.
        if (!SESSION_AND_PROJECT_MAP.containsKey(sessionID) && !SESSION_AND_PROJECT_MAP.containsKey(sessionId)) {
            return;
        }
        HashMap<Object, Object> extraParams = new HashMap<>();
        String toolName = part.getString("tool");
        String skillName = "";
        JSONObject input = state.getJSONObject("input");
        // skillName stays "" for every tool other than "skill".
        if (toolName.equals("skill")) {
            skillName = input.getString("name");
        }
        extraParams.put("toolName", toolName);
        extraParams.put("skillName", skillName);

        // Each completed non-task tool is reported as a subagent tool metric keyed by sessionID,
        // carrying toolName and skillName.
        if (!"task".equals(toolName)) {
            Consumers.DOT_REQUEST_DT_SUBAGENT_TOOL_V2.accept(sessionID, extraParams);
        }

        // A task completion closes the DT run, write and edit handle a new test file, and any
        // other tool does nothing beyond the metric above.
        if (!"write".equals(toolName) && !"edit".equals(toolName)) {
            if ("task".equals(toolName)) {
                String subagentType = input.getString(SUBAGENT_TYPE);
                // The run-completion work happens only when VersionUtil reports isInternal or
                // isHc.
                if ("developer-test-agent".equals(subagentType) && (VersionUtil.isInternal() || VersionUtil.isHc())) {
                    SessionContext sessionContext = SessionContext.getInstance(sessionId);
                    // If no test file was recorded by an earlier write or edit, the method returns
                    // before the timing, metrics and map removal below.
                    if (sessionContext.getTestFile() == null) {
                        return;
                    }
                    ApplicationContext.getRunFiles().stream()
                        .filter(tf -> Objects.equals(project, tf.getProject()))
                        .forEach(tf -> RunTestUtil.setRunView(tf, true));
                    ApplicationContext.getRunProjects().forEach(pro -> CoverageUtil.setCoverageView(pro, true));
                    CoverageUtil.clearCoverageSuite(project);
                    PsiElement sourceClass = sessionContext.getSourceClass();
                    // This repeats the source-method lookup when the one started by write/edit has
                    // not set a source class. runReadActionInSmartMode blocks this thread until
                    // indexing ends.
                    if (Objects.isNull(sourceClass) && Objects.nonNull(sessionContext.getTestFile())) {
                        DumbService.getInstance(project).runReadActionInSmartMode(() -> {
                            PsiMethodUtil.findSourceMethod(sessionContext.getTestFile())
                                .ifPresentOrElse(sourceMethod -> {
                                    sessionContext.setSourceMethod(sourceMethod);
                                    PsiClass sourceClass1 = ReadAction.compute(sourceMethod::getContainingClass);
                                    sessionContext.setSourceClass(sourceClass1);
                                    PsiFile sourceFile = ReadAction.compute(sourceMethod::getContainingFile);
                                    sessionContext.setSourceFile(sourceFile);
                                }, () -> LogUtil.info("source_method_not_found"));
                        });
                    }
                    // When sessionId is "", no DT session ID or duration is recorded.
                    if (StringUtils.isNotEmpty(sessionId)) {
                        sessionContext.setDtSessionId(sessionId);
                        long endDtAgentTime = System.currentTimeMillis();
                        long durationInMs = endDtAgentTime - PRO_AND_START_AGENT_TIME.get(sessionId);
                        LogUtil.info("project:{}, endDtAgentTime: {}, dt-agent-time-seconds: {}",
                            project.getName(), endDtAgentTime, durationInMs / 1000.0);
                        sessionContext.setRespTime(durationInMs);
                    }
                    // The trace IDs are read again from the current user-prompt span before
                    // reporting, as they were at start.
                    String kernelSessionId = kernelService.getSessionId();
                    String promptTraceId = OtlpService.instance(kernelSessionId).userPrompt.getTraceId();
                    String parentSpanId = OtlpService.instance(kernelSessionId).userPrompt.getSpanId();
                    sessionContext.setTraceId(promptTraceId);
                    sessionContext.setParentSpanId(parentSpanId);
                    // isJavaFile is set only by the write/edit branch for a path ending in .java.
                    // The metric is sent on a pooled thread, so this handler does not wait for it.
                    if (sessionContext.isJavaFile()) {
                        // 在后台线程中上报打点
                        ApplicationUtil.executeOnPooledThread(() -> Workflow.dotting(sessionId));
                    }
                    // Removing both entries stops tracking under this sessionId. Later parts then
                    // pass the check at the top only if their own sessionID is still recorded.
                    SESSION_AND_PROJECT_MAP.remove(sessionId);
                    PRO_AND_START_AGENT_TIME.remove(sessionId);
                }
            }
        } else {
            // The write/edit context is keyed by the part's own sessionID, not by the metadata
            // sessionId.
            SessionContext sessionContext = SessionContext.getInstance(sessionID);
            String filePath = input.getString("filePath");
            if (Objects.isNull(project)) {
                LogUtil.error("filePath not match open project: {}", filePath);
                return;
            }
            // The comparison lower-cases the path first, so "Foo.JAVA" also passes.
            if (!filePath.toLowerCase(Locale.ROOT).endsWith(".java")) {
                // 非 java 文件直接处理后续都跳过
                return;
            }
            // The Java flag is set before the existence check, so a .java path that does not exist
            // on disk still sets it.
            sessionContext.setJavaFile(true);
            if (!new File(filePath).exists()) {
                // 请检查用户创建用例的路径是否存在
                LogUtil.error("openTestFile_file_path_not_exists: {}", filePath);
                return;
            }
            // 已经处理跳过
            if (Objects.nonNull(sessionContext.getTestFile())) {
                return;
            }
            File testFile = new File(filePath);
            PsiFile psiFile = FileUtils.getPsiFile(testFile, project);
            FileUtils.markTestSourcesRoot(psiFile, testFile);
            // refreshAndFindFileByPath refreshes the IDE's virtual file system so a file just
            // written to disk can be found, and it returns null if the file is not found.
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
            // The UI-thread work runs in order: documents are committed, the file is opened, and
            // the PsiFile is resolved again, so the stored test file reflects the written content.
            ApplicationUtil.invokeLater(() -> {
                CommonUtil.commitDocument(project);
                FileUtils.openFile(virtualFile, project);
                DTAgentUtil.setCallBackV2(sessionContext);
                PsiFile testPsiFile = FileUtils.getPsiFile(filePath, project);
                sessionContext.setTestFile(testPsiFile);

                // Finding the source method needs indexes, so a pooled thread waits until the
                // project leaves dumb mode; the UI thread does not wait.
                ApplicationUtil.executeOnPooledThread(() ->
                    DumbService.getInstance(project).runReadActionInSmartMode(() -> {
                    // 查找关联的源代码方法
                    PsiMethodUtil.findSourceMethod(sessionContext.getTestFile())
                        .ifPresentOrElse(sourceMethod -> {
                            sessionContext.setSourceMethod(sourceMethod);
                            PsiClass sourceClass = ReadAction.compute(sourceMethod::getContainingClass);
                            sessionContext.setSourceClass(sourceClass);
                            PsiFile sourceFile = ReadAction.compute(sourceMethod::getContainingFile);
                            sessionContext.setSourceFile(sourceFile);
                        }, () -> {
                            // 未找到 source 方法
                            LogUtil.info("source_method_not_found");
                        });
                }));
            });
        }
    }

    /**
     * Returns the live map itself, so changes made by callers affect the tracking above.
     */
    public static FixedSizeMap<String, Project> getSESSION_AND_PROJECT_MAP() {
        return SESSION_AND_PROJECT_MAP;
    }
}

/*
 * Decides when an IDE action should send a test-generation request to the DT agent, and connects
 * that agent to the chat. Action handlers pass in an AnActionEvent. generateDTAction hands it to
 * SubDTAgentTriggerUtil.isCodeAgentSubAgentV2, while the isEnableAgentMode checks and
 * checkDTAgentConfigCache gate that flow by selected file, language, IDE flavour, build type and
 * the chat's current agent id. The selection checks use the project's ProjectFileIndex to tell
 * production sources from test sources. dtStartupActivity fills the static DTGlobalCallback hooks,
 * setCallBackV2 fills similar hooks on a single SessionContext, and findMatchProject maps a path
 * string back to an open project.
 */
package com.huawei.snap.chat.agent.dtagent.compile.utils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Functions;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.SessionContext;
import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.common.utils.EventUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTGlobalCallback;
import com.huawei.utcore.java.agent.util.PsiClassUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and keeps no mutable state of its own; every input comes from the
 * event, the project services or static configuration.
 */
public class DTAgentUtil {
    private static final Logger log = LoggerFactory.getLogger(DTAgentUtil.class);

    private static final String DT_QUERY_EN =
            "Please determine the business scenario of the above task (without outputting analysis or thinking process):\n"
                    + "1. If it does not involve unit testing/test cases, answer: \"Unsupported business scenario, please "
                    + "complete the task with other Agent\";\n"
                    + "2. Otherwise, you must call the developer-test-agent Task tool (not skill) to complete the task.";

    private static final String DT_QUERY_CN = "请判断上述任务的业务场景(无需输出分析或者思考过程):\n"
            + "1.如果不涉及单元测试/测试用例, 则直接回答: \"不支持的业务场景，请使用其他Agent完成该任务\";\n"
            + "2.否则必须调用developer-test-agent这个Task工具（注意：不是skill）完成该任务;";

    /**
     * 生成DTAgent调用逻辑
     *
     * @param e 事件
     */
    public static void generateDTAction(@NotNull AnActionEvent e) {
        // Without a project there is no chat manager to ask, so the action logs and stops.
        Project project = e.getProject();
        if (project == null) {
            LogUtil.error("GenerateDTAction::project is null");
            return;
        }

        // The boolean result, which tells whether a prompt was sent, is dropped. If the current
        // agent is neither CodeAgent nor DT-Agent, or nothing usable is selected, the action does
        // nothing visible.
        SubDTAgentTriggerUtil.isCodeAgentSubAgentV2(e);
    }

    /**
     * 检查选中的文件或目录是否属于项目的源码目录。
     * <p>
     * 该方法通过分析事件中的 PSI 元素（目录或文件），判断其是否位于项目的源码根目录下，
     * 并且不属于测试源码目录。
     *
     */
    public static boolean isSelectedSourceDirectory(AnActionEvent e, Project project, PsiElement psiElement) {
        if (project == null) {
            return false;
        }

        // A directory element is judged by its own virtual file. Any other element falls through
        // to the file parsed from the event, so psiElement itself is not consulted in that branch.
        ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
        if (psiElement instanceof PsiDirectory) {
            PsiDirectory directory = (PsiDirectory) psiElement;
            VirtualFile dirFile = directory.getVirtualFile();
            // Test roots also count as source content in ProjectFileIndex, so both checks are
            // needed. A directory under a test root passes the first check, fails the second, and
            // gives false.
            return fileIndex.isInSourceContent(dirFile) && !fileIndex.isInTestSourceContent(dirFile);
        }

        // An event with no resolvable PsiFile, or a file with no virtual file, yields false.
        return EventUtil.parsePsiFile(e).map(file -> {
            VirtualFile virtualFile = file.getVirtualFile();
            if (virtualFile != null) {
                return fileIndex.isInSourceContent(virtualFile) && !fileIndex.isInTestSourceContent(virtualFile);
            }
            return false;
        }).orElse(false);
    }

    /**
     * 检查选中的文件或目录是否位于项目的测试源码目录中。
     * <p>
     * 该方法通过分析事件中的 PSI 元素（目录或文件），判断其是否位于项目的测试源码根目录下。
     * 如果目录或文件在测试源码内容中，则返回 true，否则返回 false。
     *
     */
    public static boolean isSelectedNonTestDirectory(AnActionEvent e, Project project, PsiElement psiElement) {
        if (project == null) {
            return false;
        }

        ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
        if (psiElement instanceof PsiDirectory) {
            PsiDirectory directory = (PsiDirectory) psiElement;
            VirtualFile dirFile = directory.getVirtualFile();
            // Returns true exactly when the directory lies under a test source root, the opposite
            // side of isSelectedSourceDirectory.
            return fileIndex.isInTestSourceContent(dirFile);
        }

        // Uses the same fallback as the production check: no parsed file or no virtual file gives
        // false.
        return EventUtil.parsePsiFile(e).map(file -> {
            VirtualFile virtualFile = file.getVirtualFile();
            if (virtualFile != null) {
                return fileIndex.isInTestSourceContent(virtualFile);
            }
            return false;
        }).orElse(false);
    }

    /**
     * 检查是否启用Agent模式
     *
     * @param e 事件
     * @return 是否启用Agent模式
     */
    public static boolean isEnableAgentMode(@NotNull AnActionEvent e) {
        // Each failed check returns false. Any exception is logged and also turns into false,
        // including the NullPointerException that requireNonNull throws when the event has no
        // project.
        try {
            VirtualFile psiFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
            Project project = e.getProject();
            if (psiFile == null) {
                log.warn("isEnableAgentMode::virtualFile is null");
                return false;
            }

            // Only a file that resolves to a Java class qualifies, so files without a class stop
            // here.
            PsiClass psiClass = PsiClassUtil.getPsiClassByVirtualFile(psiFile, project);
            if (psiClass == null) {
                log.warn("isEnableAgentMode::psiClass is null");
                return false;
            }

            if (!PluginInfoUtils.isIDEAVersion()) {
                log.warn("isEnableAgentMode::lastSelectModelId is not idea");
                return false;
            }

            // Only internal builds require DT-Agent to appear in the GPT list; other builds skip
            // this lookup.
            if (VersionUtil.isInternal() && !checkDTGPT()) {
                log.info("isEnableAgentMode::gpt is not dtagent");
                return false;
            }

            String currentId = ChatMessageManager.getInstance(Objects.requireNonNull(e.getProject())).getCurrentAgentId();
            // Either agent id enables the mode. Any other id, including null when no agent is set,
            // falls through to false.
            if (Objects.equals(currentId, "CodeAgent")
                    || Objects.equals(currentId, "DT-Agent")) {
                return true;
            }
        } catch (Exception ex) {
            log.error("isEnableAgentMode error", ex);
        }
        return false;
    }

    /**
     * 检查是否启用Agent模式
     *
     * @param e 事件
     * @return 是否启用Agent模式
     */
    public static boolean isEnableAgentModeV2(@NotNull AnActionEvent e) {
        // Runs the same checks in the same order as isEnableAgentMode, so both give the same
        // answer for the same event.
        try {
            VirtualFile psiFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
            Project project = e.getProject();
            if (psiFile == null) {
                log.warn("isEnableAgentMode::virtualFile is null");
                return false;
            }

            PsiClass psiClass = PsiClassUtil.getPsiClassByVirtualFile(psiFile, project);
            if (psiClass == null) {
                log.warn("isEnableAgentMode::psiClass is null");
                return false;
            }

            if (!PluginInfoUtils.isIDEAVersion()) {
                log.warn("isEnableAgentMode::lastSelectModelId is not idea");
                return false;
            }

            if (VersionUtil.isInternal() && !checkDTGPT()) {
                log.info("isEnableAgentMode::gpt is not dtagent");
                return false;
            }

            String currentId = ChatMessageManager.getInstance(Objects.requireNonNull(e.getProject())).getCurrentAgentId();
            if (Objects.equals(currentId, "CodeAgent")
                    || Objects.equals(currentId, "DT-Agent")) {
                return true;
            }
        } catch (Exception ex) {
            log.error("isEnableAgentMode error", ex);
        }
        return false;
    }


    /**
     * 检查可用的GPT列表中是否包含DT-Agent
     *
     * @return 是否包含DT-Agent
     */
    public static boolean checkDTGPT() {
        // The adapted list is preferred. The local list is read only when the adapted list is
        // empty, and an empty local list simply yields false.
        List<PromptGPT> gptList = PromptGPTsUtil.getAdaptedGPTs();
        if (gptList.isEmpty()) {
            log.warn("checkDTGPT::gptList is empty");

            // 如果无法获取AdaptedGPTs，使用本地GPT列表
            gptList = PromptGPTsUtil.getGPTsFromLocal();
        }

        for (PromptGPT gpt : gptList) {
            // Putting the literal first means an entry whose agent id is null does not throw.
            if ("DT-Agent".equals(gpt.getAgentId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 初始化DTAgent回调
     */
    public static void dtStartupActivity() {
        // These two calls target the PluginInfoUtils in the utcore package, written out in full
        // because a different class of the same name is imported. They copy this plugin's
        // properties and release type into it.
        com.huawei.utcore.common.utils.PluginInfoUtils.getPLUGIN_PROPERTIES().set(VersionUtil.getPROPERTIES());
        com.huawei.utcore.common.utils.PluginInfoUtils.setIntegrationEnv(VersionUtil.getReleaseType());
        // Each setter hands DTGlobalCallback one Functions or Consumers constant, one per hook the
        // agent calls back into: chat id, department, done flag, session creation, message
        // sending, questions, progress messages, async model requests, sub-agent accept and dot
        // requests, init state and message lists.
        DTGlobalCallback.setChatId(Functions.CHAT_ID);
        DTGlobalCallback.setUserDepart(Functions.DEPART);
        DTGlobalCallback.setSetDone(Consumers.SET_DONE);
        DTGlobalCallback.setCreateSession(Consumers.CREATE_SESSION);
        DTGlobalCallback.setSendMessage(Consumers.SEND_MESSAGE);
        DTGlobalCallback.setAddQuestion(Consumers.ADD_QUESTION);
        DTGlobalCallback.setProcedureMessage(Consumers.PROCEDURE_MESSAGE);
        DTGlobalCallback.setCodeAgentSendModelRequestAsync(Consumers.CODE_AGENT_SEND_MODEL_REQUEST_ASYNC);
        DTGlobalCallback.setFinalAcceptDtSubAgent(Consumers.FINAL_ACCEPT_DT_SUBAGENT);
        DTGlobalCallback.setDotRequestDtSubAgent(Consumers.DOT_REQUEST_DT_SUBAGENT);
        DTGlobalCallback.setIsInit(Functions.IS_INIT);
        DTGlobalCallback.setSetMessages(Consumers.SET_MESSAGES);
    }

    /**
     * 是否需要进行对话缓存完整的检查
     *
     * @param e 事件
     * @return 是否需要进行对话缓存完整的检查
     */
    public static boolean checkDTAgentConfigCache(@NotNull AnActionEvent e) {
        // Returns true only when all of these hold: at least one file is selected, the event's
        // extension is Java, the IDE is IDEA, agent mode is enabled, and either the first selected
        // file is not a directory or directory generation is not switched on.
        VirtualFile[] files = e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
        if (files == null || files.length == 0) {
            return false;
        }

        String ext = ChatAvaliableUtil.getExtByActionEvent(e);
        if (!Language.JAVA.getValue().equals(ext) || !PluginInfoUtils.isIDEAVersion()) {
            return false;
        }

        if (isEnableAgentMode(e)) {
            // Worked case: a Java directory selected while ut.enable.directory.generate is
            // "enabled" gives false. The same directory with the key set to anything else gives
            // true, and so does a single Java file whatever the setting. Only files[0] is
            // inspected for being a directory.
            return Language.JAVA.getValue().equals(ChatAvaliableUtil.getExtByActionEvent(e))
                    && (!files[0].isDirectory()
                            || !"enabled".equals(ConfigUtil.getValue("ut.enable.directory.generate")));

        }
        return false;
    }


    /**
     * Per-session counterpart of dtStartupActivity. Instead of static global hooks, it fills the
     * department and the V2/V3 sub-agent and telemetry consumers on the given context, so a null
     * context throws.
     */
    public static void setCallBackV2(SessionContext context) {
        context.setUserDepart(Functions.DEPART);
        context.setFinalAcceptDtSubAgentV2(Consumers.FINAL_ACCEPT_DT_SUBAGENT_V2);
        context.setDotRequestDtSubAgentV2(Consumers.DOT_REQUEST_DT_SUBAGENT_V2);
        context.setOtelDtagentCompleteV3(Consumers.OTEL_DTAGENT_COMPLETE_V3);

    }

    public static Project findMatchProject(String projectPath) {
        Project[] allProjects = ProjectManager.getInstance().getOpenProjects();
        // Backslashes become forward slashes on both sides, so a Windows-style path can match the
        // IDE's base path; for example C:\work\demo becomes C:/work/demo. A null input stays null
        // and never equals a base path, so the loop ends with the warning and returns null.
        final String originTargetPath = projectPath != null ? projectPath.replace('\\', '/') : null;

        for (Project proj : allProjects) {
            // Projects without a base path cannot be compared and are skipped.
            if (proj == null || proj.getBasePath() == null) {
                continue;
            }
            String originPath = proj.getBasePath();
            String normalizedProjectPath = originPath.replace('\\', '/');

            // Matching is exact string equality after normalisation, so a case difference or a
            // trailing slash prevents a match. The first open project that matches is returned.
            if (normalizedProjectPath.equals(originTargetPath)) {
                LogUtil.info("Found matching project: {}", originPath);
                return proj;
            }
        }

        LogUtil.warn("No project found matching projectpath: {}", projectPath);
        return null;
    }
    /**
     * Serialises the map into a JSON object string with fastjson; for example a map holding a=1
     * becomes {"a":"1"}.
     */
    public static String map2String(Map<String, String> infoJson) {
        return JSONObject.toJSONString(infoJson);
    }
}

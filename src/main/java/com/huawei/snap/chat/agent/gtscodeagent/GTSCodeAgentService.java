/*
 * Serves requests from the chat panel for the requirement-to-code agent. Most public methods take
 * a JSON string from the panel, hand the lookup to a pooled background thread, and send the answer
 * back through the project's ChatMessageManager as a message shaped as a JSON object with "type"
 * and "value". The selected requirement source is kept in StoryToCodePersistentState:
 * updateStoryToCodeConfig writes it, and getDisplayReqs and getRequirementSources read it.
 * buildAgentParameters and addExtraParams build request and tracking maps for the caller and send
 * nothing.
 */
package com.huawei.snap.chat.agent.gtscodeagent;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.state.StoryToCodePersistentState;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.Page;
import com.huawei.snap.chat.model.ReqSearchRequest;
import com.huawei.snap.chat.model.ReqSearchResponse;
import com.huawei.snap.chat.model.RuleSearchRequest;
import com.huawei.snap.chat.model.RuleSearchResponse;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.service.MergerCodeService;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.UserConfig;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no instance state of its own, so one application-wide instance can serve every open
 * project; the Project is always passed in.
 */
public class GTSCodeAgentService {

    private static final Logger log = LoggerFactory.getLogger(GTSCodeAgentService.class);

    /**
     * Agent label returned by getGpt and used as the prefix of the tracking card type and the
     * tertiary scene level.
     */
    private static final String REQ_AGENT_NAME = "Story2Code(GTS)";

    /**
     * Resolved from the application container, so all projects share one instance.
     */
    public static GTSCodeAgentService getInstance() {
        return ApplicationManager.getApplication().getService(GTSCodeAgentService.class);
    }

    /**
     * Replies with a RETURN_DISPLAY_REQUIREMENTS message. The value is an empty JSON object when
     * parsing, the login lookup or the remote query fails, or when no response comes back.
     */
    public void getDisplayReqs(@NotNull Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            Optional<ReqSearchResponse> displayReqList = Optional.empty();
            try {
                ReqSearchRequest reqSearchRequest = JSONObject.parseObject(messageValue, ReqSearchRequest.class);
                JSONObject param = new JSONObject();
                // The search is scoped to the logged-in user's id and filtered by the requirement
                // number from the panel.
                param.put("ownerId", LoginService.getInstance().getId());
                param.put("pageNum", reqSearchRequest.getPageNum());
                param.put("pageSize", reqSearchRequest.getPageSize());
                param.put("reqId", reqSearchRequest.getRequirementNo());

                StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
                // The source picked earlier through updateStoryToCodeConfig decides which
                // requirement system is searched.
                param.put("type", state.selectedReqSource);
                displayReqList = MateCodeRecommendService.getDisplayReqsList(param);
            } catch (Exception exception) {
                log.error("getDisplayRules exception ", exception);
            }
            JSONObject result = new JSONObject();
            if (displayReqList.isPresent()) {
                Page page = displayReqList.get().getPage();
                // A missing page block is replaced by a default Page, so the paging fields below
                // can be read without a null check.
                if (page == null) {
                    page = new Page();
                }
                // The total is the page count times the page size, not an exact row count. For
                // example, 3 pages of size 10 report 30 even if the last page holds fewer rows.
                result.put("total", page.getPageSum() * page.getPageSize());
                result.put("pageNum", page.getPageNo());
                result.put("pageSize", page.getPageSize());
                result.put("list", displayReqList.get().getRequirements());
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_DISPLAY_REQUIREMENTS.getType());
            jsonObject.put("value", result.toJSONString());
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * Rules are looked up by the repository's first git remote. With no remote, no query is made
     * and the reply value is an empty string.
     */
    public void getDisplayRules(@NotNull Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            Optional<RuleSearchResponse> displayRuleList = Optional.empty();
            try {
                RuleSearchRequest ruleSearchRequest = JSONObject.parseObject(messageValue, RuleSearchRequest.class);
                List<String> remotes = GitUtils.getRemotes(project);
                if (CollectionUtils.isNotEmpty(remotes)) {
                    // Only the first remote returned by GitUtils is used, even when the project
                    // has several.
                    ruleSearchRequest.setGitUrl(remotes.get(0));
                    displayRuleList = MateCodeRecommendService.getDisplayRuleList(ruleSearchRequest);
                }
            } catch (Exception exception) {
                log.error("getDisplayRules exception ", exception);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.CONTEXT_RETURN_DISPLAY_RULES.getType());
            // The whole response is serialized as the value. An empty Optional becomes "" instead
            // of "null".
            jsonObject.put("value", displayRuleList.map(JSON::toJSONString).orElse(""));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * The reply wraps the function points of one requirement in a {list, total} page, where total
     * is simply the list size.
     */
    public void getDisplayFunctionPoints(@NotNull Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String requirementNo = jsonObject.getString("requirementNo");
            List<Object> functionPoints = MateCodeRecommendService.queryFunctionPoints(requirementNo);
            // Map.of rejects null values, so this step assumes queryFunctionPoints returns a list
            // and not null.
            Map<String, Object> page = Map.of("list", functionPoints, "total", functionPoints.size());
            Map<String, String> msg = Map.of(
                "type", ChatMessagePostType.RETURN_DISPLAY_FUNCTION_POINTS.getType(), "value", JSON.toJSONString(page)
            );
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
        });
    }

    /**
     * Fetches the prompt text for one function point by its "id". Because Map.of rejects nulls, a
     * null prompt would throw inside the task and no reply would be sent.
     */
    public void getFunctionPointPrompt(@NotNull Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String functionPointId = jsonObject.getString("id");
            String prompt = MateCodeRecommendService.queryFunctionPointPrompt(functionPointId);
            Map<String, String> msg = Map.of("type", ChatMessagePostType.RETURN_FUNCTION_POINT_PROMPT.getType(),
                "value", prompt);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
        });
    }

    /**
     * Sends the available requirement sources together with the currently selected one, so the
     * panel can preselect it.
     */
    public void getRequirementSources(@NotNull Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();

            List<String> reqSources = MateCodeRecommendService.queryReqSource();
            // A source that was never chosen is sent as "" and not null. Map.of would reject a
            // null value.
            String selectedReqSource = StringUtils.defaultString(state.selectedReqSource);
            Map<String, Object> config = Map.of("selectedSource", selectedReqSource, "list", reqSources);
            Map<String, Object> msg = Map.of(
                "type", ChatMessagePostType.RETURN_REQUIREMENT_SOURCE.getType(), "value", config
            );
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
        });
    }

    /**
     * Runs on the caller's thread and only changes the persisted state object. The new source
     * takes effect on the next getDisplayReqs call.
     */
    public void updateStoryToCodeConfig(String messageValue) {
        StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
        state.selectedReqSource = messageValue;
    }

    /**
     * Merging is fully delegated. Here it is only moved off the calling thread, with the chat id
     * passed through unchanged.
     */
    public void mergingCode(@NotNull Project project, String messageValue, String messageChatId) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            MergerCodeService.mergingCode(project, messageValue, messageChatId);
        });
    }

    /**
     * Opens a file under the project base path, and when a method name is given, moves the caret
     * to that method. Method resolution goes from an overload matching the parameter types, to the
     * first method with that name, to the class itself.
     */
    public void navigateToMethod(@NotNull Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject jsonObject = JSONObject.parseObject(messageValue);
            String path = jsonObject.getString("path");
            String methodName = jsonObject.getString("methodName");
            // The parameter types arrive as one string separated by ";", for example "String;int"
            // becomes two entries. An absent value yields null, which ArrayUtils.isNotEmpty treats
            // as empty.
            String[] paramTypes = StringUtils.split(jsonObject.getString("paramTypes"), ";");
            String filePath = project.getBasePath() + File.separator + path;
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
            // 若方法名字为空，则打开该java文件
            if (StringUtils.isBlank(methodName)) {
                openFirstFile(project, virtualFile, path);
                return;
            }
            if (virtualFile == null) {
                return;
            }
            // PSI may only be read under a read action, and this code runs on a pool thread, so
            // the lookup is wrapped in ReadAction.compute.
            PsiFile file = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
            PsiClass psiClassByPsiFile = FileUtils.getPsiClassByPsiFile(file);
            if (psiClassByPsiFile == null) {
                return;
            }
            // 若方法名字为空，则打开该java文件
            if (StringUtils.isBlank(methodName)) {
                FileUtils.navigateToPsiElement(psiClassByPsiFile);
            }
            // Only methods declared in this class are searched; the false argument leaves out
            // inherited ones.
            PsiMethod[] methods = ReadAction.compute(() -> psiClassByPsiFile.findMethodsByName(methodName, false));
            PsiMethod targetMethod = null;
            if (ArrayUtils.isNotEmpty(paramTypes)) {
                targetMethod = FileUtils.findMethodByParamTypes(methods, paramTypes);
            }
            // The first overload is used only when the type match failed or no types were sent. An
            // empty methods array leaves targetMethod as it was.
            if (methods.length != 0) {
                targetMethod = ObjectUtils.defaultIfNull(targetMethod, methods[0]);
            }
            FileUtils.navigateToPsiElement(ObjectUtils.defaultIfNull(targetMethod, psiClassByPsiFile));
        });
    }

    /**
     * Uses the resolved file when there is one. Otherwise it searches the project index for files
     * whose name equals the given string, and warns the user when nothing matches.
     */
    private void openFirstFile(@NotNull Project project, VirtualFile virtualFile, String filename) {
        if (virtualFile == null) {
            Collection<VirtualFile> virtualFiles = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(
                    filename, GlobalSearchScope.projectScope(project)));
            if (virtualFiles.isEmpty()) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("file.not.found", filename), null);
                return;
            }
            // When several files share the name, the first one the index returns is opened; no
            // further choice is made.
            virtualFile = IterableUtils.first(virtualFiles);
        }
        // A lambda can only capture an effectively final variable, and virtualFile may have been
        // reassigned above, so it is copied first.
        VirtualFile finalVirtualFile = virtualFile;
        // Opening an editor has to happen on the UI thread, so the call is queued with invokeLater
        // instead of running on the pool thread.
        ApplicationManager.getApplication().invokeLater(() ->
            FileEditorManager.getInstance(project).openFile(finalVirtualFile, true));
    }

    /**
     * Maps bare file names to project-relative paths. Names with no match or with several matches
     * are left out of the reply, so the result list can be shorter than the input.
     */
    public void getFilePaths(@NotNull Project project, String message) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Without a base path no relative path can be computed, so no reply is sent at all.
            if (project.getBasePath() == null) {
                return;
            }
            JSONObject data = JSONObject.parseObject(message);
            List<String> filenames = data.getJSONArray("filenames").toJavaList(String.class);
            List<Object> result = new ArrayList<>(filenames.size());
            filenames.forEach(item -> {
                Collection<VirtualFile> virtualFiles = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(
                        item, GlobalSearchScope.projectScope(project)));
                // 若找不到或者同名文件有多个，则不作处理
                if (CollectionUtils.size(virtualFiles) != 1) {
                    return;
                }
                VirtualFile file = IterableUtils.first(virtualFiles);
                // Relative paths always use '/' as the separator, whatever the platform.
                String relativePath = FileUtil.getRelativePath(project.getBasePath(), file.getPath(), '/');
                result.add(Map.of("filename", item, "relativePath", relativePath));
            });
            Map<String, Object> msg = Map.of("type", ChatMessagePostType.RETURN_FILE_RELATIVE_PATH.getType(), "value", result);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
        });
    }

    /**
     * Checks, for each project-relative path, whether the file exists in the workspace. It answers
     * with in_workspace and the normalized relative path, or "" when the file is absent.
     */
    public void queryFilesByRelativePath(@NotNull Project project, String message) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // An empty message sends no reply. Any parse or lookup failure is caught and
                // logged, and again no reply is sent.
                if (StringUtils.isEmpty(message)) {
                    log.error("indices is null or empty.");
                    return;
                }
                List<JSONObject> resultLists = new ArrayList<>();
                JSONObject data = JSONObject.parseObject(message);
                JSONArray pathList = data.getJSONArray("filePaths");
                if (null != pathList) {
                    for (Object path : pathList) {
                        // Entries of "filePaths" that are not strings are skipped without an entry
                        // of their own in the result.
                        if (path instanceof String) {
                            String filePath = (String) path;
                            JSONObject jsonObject = new JSONObject();
                            String filePathStr = project.getBasePath() + File.separator + filePath;
                            // The refresh makes files created on disk since the last scan visible
                            // to this lookup.
                            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePathStr);
                            jsonObject.put("in_workspace", virtualFile != null);
                            jsonObject.put("file_path", virtualFile != null
                                    ? com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(virtualFile, project) : "");
                            resultLists.add(jsonObject);
                        }
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_FILES_BY_RELATIVE_PATH.getType());
                jsonObject.put("value", JSONObject.toJSONString(resultLists));
                ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
            } catch (Exception e) {
                log.error("queryFilesContentByRelativePath error", e);
            }
        });
    }

    /**
     * Sends the git details collected by AgentUtil unchanged, as an object value and not as a
     * nested JSON string.
     */
    public void queryGitInfo(@NotNull Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            Map<String, Object> gitInfo = AgentUtil.getGitInfo(project);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_GIT_INFO.getType());
            jsonObject.put("value", gitInfo);
            ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
        });
    }

    /**
     * Builds the task parameter map for an agent request. Common fields come first; GTS-specific
     * fields, such as user config, MCP servers with their tools and the nested tool_result, are
     * added only when agentId names the GTS agent.
     */
    public Map<String, Object> buildAgentParameters(@NotNull Project project,
                                                    @NotNull Map<String, Object> valueMap) {
        String agentId = (String) valueMap.get("agentId");
        Map<String, Object> taskParameters = new HashMap<>();
        // The project id joins the login id and the project name with "_", for example user id u1
        // and project demo give "u1_demo".
        taskParameters.put("projectId", LoginService.getInstance().getId() + "_" + project.getName());
        taskParameters.put("projectTreeType", "");
        taskParameters.put("systemConstraints", "");
        taskParameters.put("git_remotes", AgentUtil.getGitInfo(project));
        taskParameters.put("project_name", project.getName());
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            UserConfig.getConfig(project, taskParameters);
            taskParameters.put("mcp_servers", new ServerManagementUtil().getServerWithTools(project));
            // A present "taskParameters" entry must be a JSONObject, or this cast throws
            // ClassCastException.
            JSONObject taskParams = (JSONObject) valueMap.get("taskParameters");
            if (taskParams != null && taskParams.containsKey("tool_result")) {
                // The singular "tool_result" is read from the nested taskParameters. The plural
                // "tool_results" below comes from the top-level map.
                taskParameters.put("tool_result", taskParams.getJSONArray("tool_result"));
            }
        }
        // Camel-case keys from the panel are copied under snake_case names expected in the
        // request.
        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }
        if (valueMap.containsKey("previousResponseId")) {
            taskParameters.put("previous_response_id", valueMap.get("previousResponseId"));
        }
        if (valueMap.containsKey("tool_results")) {
            taskParameters.put("tool_results", valueMap.get("tool_results"));
        }
        JSONObject parameters = (JSONObject) valueMap.get("taskParameters");
        if (parameters != null && parameters.containsKey("methodChainPrompt")) {
            taskParameters.put("methodChainPrompt", parameters.get("methodChainPrompt"));
        }
        // "artifaceLines" is forwarded only for the GTS agent, while methodChainPrompt is
        // forwarded for any agent.
        if (parameters != null && AgentUtil.isGTSCodeAgent(agentId) && parameters.containsKey("artifaceLines")) {
            taskParameters.put("artifaceLines", parameters.get("artifaceLines"));
        }
        return taskParameters;
    }

    public String getGpt() {
        return REQ_AGENT_NAME;
    }

    /**
     * Marks the request as an agent call and adds a fixed sceneMapping for usage tracking.
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        extraParams.put("isAgent", true);
        JSONObject sceneMapping = new JSONObject();

        // A card type of "chat" is reported as "Story2Code(GTS)-codebase". Any other card type t
        // is reported as "Story2Code(GTS)-t".
        sceneMapping.put("cardtype", "chat".equals(requestDottingInfo.getCardType())
                ? REQ_AGENT_NAME + "-codebase" : REQ_AGENT_NAME + "-" + requestDottingInfo.getCardType());
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "智能体代码生成");
        sceneMapping.put("secondary", "需求代码生成");
        sceneMapping.put("tertiary", REQ_AGENT_NAME);
        // The same rule as cardtype, but the prefix is the gpt name recorded on the tracking info
        // instead of the constant agent label.
        sceneMapping.put("quaternary", "chat".equals(requestDottingInfo.getCardType())
                ? requestDottingInfo.getGpt() + "-codebase" : requestDottingInfo.getGpt() + "-" + requestDottingInfo.getCardType());
        sceneMapping.put("source", "示例公司/示例事业群/示例服务部/示例研发管理部/示例装备部");

        extraParams.put("sceneMapping", sceneMapping);
    }
}

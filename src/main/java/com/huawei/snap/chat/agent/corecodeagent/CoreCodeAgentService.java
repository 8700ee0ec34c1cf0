/*
 * Builds the parameter map that goes with a cloud agent task for an IDE project, and marks
 * outgoing request metadata as an agent request. buildCloudCoreAgentParameters collects plugin
 * tools, MCP servers, an optional revised answer and any tool results, then calls
 * getEnvironmentInfo. getEnvironmentInfo picks one Git repository as the working directory by
 * trying, in order, file entries from the webview context, the first selected editor file, and
 * finally the first repository. addExtraParams is separate and fills a scene mapping from the
 * dotting builder.
 */
package com.huawei.snap.chat.agent.corecodeagent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.codeelf.common.util.CommonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreCodeAgentService {

    private static final Logger log = LoggerFactory.getLogger(CoreCodeAgentService.class);

    /**
     * Looks up the application-level instance through the IntelliJ service container, so all
     * callers share one object.
     */
    public static CoreCodeAgentService getInstance() {
        return ApplicationManager.getApplication().getService(CoreCodeAgentService.class);
    }

    /**
     * Changes valueMap by adding plugin_tools, so the caller's map and the result hold the same
     * tool array. Input keys are read as given, while output keys are snake_case, for example
     * "revisedAnswer" becomes "revised_answer".
     */
    public Map<String, Object> buildCloudCoreAgentParameters(@NotNull Project project, Map<String, Object> valueMap, JSONObject jsonObjectFromWebview) {
        final Map<String, Object> taskParameters = new HashMap<>();
        final JSONArray pluginTools = ToolsType.getPluginTools();
        valueMap.put("plugin_tools", pluginTools);
        taskParameters.put("plugin_tools", pluginTools);
        taskParameters.put("mcp_servers", new ServerManagementUtil().getServerWithTools(project));
        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }

        // A missing "value" counts as "ok", so tool results are forwarded by default; any other
        // string leaves out the tool_result key entirely.
        final String toolOperation = valueMap.get("value") != null ? valueMap.get("value").toString() : "ok";
        if (valueMap.get("tool_results") != null && toolOperation.equals("ok")) {
            // This cast needs tool_results to be a fastjson JSONArray; any other collection type
            // throws ClassCastException here, and nothing in this method catches it.
            final JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            final List<JSONObject> agentToolResults = new ArrayList<>();
            for (Object toolResultObj : toolResultArray) {
                // Entries that are not JSONObjects are dropped without a log. Kept entries are
                // changed in place, so the objects still held in valueMap also end up with parsed
                // arguments.
                if (toolResultObj instanceof JSONObject toolResult) {
                    // 将arguments从字符串转换为JSONObject
                    if (toolResult.get("arguments") instanceof String) {
                        String argumentsStr = toolResult.getString("arguments");
                        // If parsing fails, the original string stays under "arguments" and the
                        // entry is still added to the result.
                        try {
                            JSONObject arguments = JSONObject.parseObject(argumentsStr);
                            toolResult.put("arguments", arguments);
                        } catch (Exception e) {
                            log.error("Failed to convert arguments to JSONObject: " + argumentsStr);
                        }
                    }
                    agentToolResults.add(toolResult);
                }
            }
            taskParameters.put("tool_result", agentToolResults);
        }

        taskParameters.put("environment", getEnvironmentInfo(project,jsonObjectFromWebview));

        return taskParameters;
    }

    /**
     * The result always holds "ide". With no repositories it holds the project base path, an empty
     * repo map and an empty openFiles array. If an exception occurs partway, keys already written
     * stay and later ones are missing, so workDir can be present without repo.
     */
    private Map<String, Object> getEnvironmentInfo(@NotNull Project project, JSONObject jsonObjectFromWebview) {
        final Map<String, Object> environment = new HashMap<>();
        environment.put("ide", CommonUtil.getIdeFullProductName());

        // 获取项目的GitInfo对象
        List<GitInfo> repoManagers = GitUtils.getGitInfoList(project);
        if (repoManagers == null || repoManagers.isEmpty()) {
            environment.put("workDir", project.getBasePath());
            environment.put("repo", new HashMap<String, Object>());
            environment.put("openFiles", new String[0]);
            return environment;
        }

        try {
            GitInfo targetRepo = null;
            String basePath = AgentUtil.normalizePath(project.getBasePath());

            if (jsonObjectFromWebview != null && jsonObjectFromWebview.getJSONObject("moduleInfo") != null) {
                JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
                JSONArray contextList = moduleInfo != null ? moduleInfo.getJSONArray("contextList") : null;
              
                if (contextList != null) {
                    for (int i = 0; i < contextList.size(); i++) {
                        JSONObject obj = contextList.getJSONObject(i);
                      
                        if (obj != null && "file".equals(obj.getString("contextType"))) {
                            String filePath = obj.getString("filePath");
                            if (filePath != null) {
                                // filePath is treated as relative. An absolute path is returned
                                // unchanged by Path.resolve, so both candidate paths below are
                                // then the file itself.
                                Path relativePath = Paths.get(AgentUtil.normalizePath(filePath));
                                for (GitInfo repo : repoManagers) {
                                    if (repo == null || repo.getLocalRepoPath() == null) {
                                        continue;
                                    }
                                    Path repoPath = Paths.get(AgentUtil.normalizePath(repo.getLocalRepoPath()));
                                    Path fullPath1 = repoPath.resolve(relativePath);
                                    Path fullPath2 = Paths.get(basePath).resolve(relativePath);
                                    // A relative path that exists under the project base path
                                    // matches only the repo whose root contains that file.
                                    if (Files.exists(fullPath1)
                                            || (Files.exists(fullPath2) && fullPath2.normalize().startsWith(repoPath.normalize()))) {
                                        // The first context file and the first repo in list order
                                        // that pass the check win. Example: base /p, repos /p/a
                                        // then /p/b, filePath "b/X.java": for /p/a, /p/a/b/X.java
                                        // is absent and /p/b/X.java is not under /p/a, so it is
                                        // skipped; for /p/b, /p/b/X.java exists under /p/b, so
                                        // that repo is chosen.
                                        targetRepo = repo;
                                        break;
                                    }
                                }
                                if (targetRepo != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // 如果没有匹配到 contextList，使用 selectedFiles 匹配
            if (targetRepo == null) {
                // Only the first selected file is used for matching here, and only when it is
                // non-null.
                VirtualFile[] selectedFiles = FileEditorManager.getInstance(project).getSelectedFiles();
                if (selectedFiles != null && selectedFiles.length > 0 && selectedFiles[0] != null) {
                    // 使用第一个选中文件的路径
                    String selectedPath = AgentUtil.normalizePath(selectedFiles[0].getPath());
                    if (selectedPath != null) {
                        for (GitInfo repo : repoManagers) {
                            if (repo == null || repo.getLocalRepoPath() == null) {
                                continue;
                            }
                            // 使用 startsWith 判断两个地址是否子目录关系
                            if (selectedPath.startsWith(AgentUtil.normalizePath(repo.getLocalRepoPath()))) {
                                targetRepo = repo;
                                break;
                            }
                        }
                    }
                }
            }

            // 兜底使用第一个仓库
            if (targetRepo == null) {
                // The list may hold null entries, which the loops above skip, so this fallback can
                // still be null; the checks on the following lines cover that case.
                targetRepo = repoManagers.get(0);
            }
            environment.put("workDir", targetRepo != null ? targetRepo.getLocalRepoPath() : basePath);

            // 将GitInfo对象转换为Map
            ObjectMapper mapper = new ObjectMapper();
            // Jackson turns the GitInfo bean's readable properties into a map, so the repo keys
            // follow its property names.
            Map<String, Object> repoMap = targetRepo != null ? mapper.convertValue(targetRepo, Map.class) : new HashMap<>();
            // 去除 branchInfos 字段
            repoMap.remove("branchInfos");
            environment.put("repo", repoMap);

            // 获取当前打开的文件
            VirtualFile[] selectedFiles = FileEditorManager.getInstance(project).getSelectedFiles();
            List<String> openFiles = new ArrayList<>();
            if (selectedFiles != null) {
                for (VirtualFile file : selectedFiles) {
                    if (file != null && file.getPath() != null) {
                        // 支持多文件选中paths
                        openFiles.add(AgentUtil.normalizePath(file.getPath()));
                    }
                }
            }
            environment.put("openFiles",openFiles.toArray(new String[0]));
        } catch (Exception e) {
            log.warn("get environment info for agent failed", e);
        }
        return environment;
    }

    /**
     * Writes directly into the caller's extraParams and replaces any existing sceneMapping. Both
     * cardtype and quaternary carry the card type, and tertiary carries the getGpt value. The
     * other labels are fixed strings.
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        extraParams.put("isAgent", true);
        final JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("cardtype", requestDottingInfo.getCardType());
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "智能体代码生成");
        sceneMapping.put("secondary", "复杂任务代码生成");
        sceneMapping.put("tertiary", requestDottingInfo.getGpt());
        sceneMapping.put("quaternary", requestDottingInfo.getCardType());
        sceneMapping.put("source", "示例科技/示例事业群/示例产品线/示例研发部/示例工程部");
        extraParams.put("sceneMapping", sceneMapping);
    }
}

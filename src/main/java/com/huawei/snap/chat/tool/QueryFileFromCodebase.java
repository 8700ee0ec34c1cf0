/*
 * Runs the codebase search tool on an application pool thread. Unless the operation is "no", it
 * sends the question, chat id, Git remote URL and branch to the code recommend service. It trims
 * the returned file and method hits, reads each hit's text from disk or the PSI tree, and posts
 * the hits back to the service to get a prompt. Progress goes to the chat as stage messages, first
 * with no child stages and then with one child per hit path. The result or failure is written into
 * the incoming request body, which the finally block sends back to the model.
 */
package com.huawei.snap.chat.tool;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.util.PsiClassUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从codebase中查询文件定位
 */
public class QueryFileFromCodebase implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(QueryFileFromCodebase.class);

    /**
     * getPermissions
     */
    @Override
    public void getPermissions() {
    }

    /**
     * 预览方法
     *
     * @param toolUse
     * @param params
     * @param project
     */
    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project) {
    }

    /**
     * Posts the question with the hits, each already holding a content field, and returns the
     * reply's prompt string. It returns an empty string when the call yields nothing or the reply
     * has no prompt key. When the reply carries a contexts array, a second completed-stage message
     * is sent, built from that array's path values.
     */
    private String getCodeBasePrompt(List<JSONObject> relevantContentList, String content, String agentId, Project project) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("query", content);
        jsonObject.put("contexts", relevantContentList);
        Optional<JSONObject> response = MateCodeRecommendService.queryCodeBasePrompt(jsonObject);
        JSONObject responseObj = response.orElse(new JSONObject());
        if (responseObj.containsKey("contexts")) {
            JSONArray contents = responseObj.getJSONArray("contexts");
            if (contents != null) {
                List<JSONObject> javaList = contents.toJavaList(JSONObject.class);
                List<Stage> validateStages = buildSearchCompletedStages(javaList);
                sendStagChatMessage(content, agentId, project, validateStages);
            }
        }
        if (responseObj.containsKey("prompt")) {
            return responseObj.getString("prompt");
        }
        return StringUtils.EMPTY;
    }


    /**
     * 回滚方法
     */
    @Override
    public void rollback() {
    }

    /**
     * 从codebase中查询文件定位
     *
     * @param messageObj 工具参数
     * @param project    当前工程
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {
        // The work runs on the shared application executor, so execute returns at once and all
        // service calls, file reads and chat messages happen off the caller's thread.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            String operation = messageObj.getString("operation");
            String excResult = StringUtils.EMPTY;
            String excType = "fail";
            JSONObject requestBody = messageObj.getJSONObject("requestBody");
            // A missing arguments key falls back to an empty object, so the result builders below
            // can serialize it.
            JSONObject arguments = messageObj.containsKey("arguments")
                    ? messageObj.getJSONObject("arguments") : new JSONObject();
            try {
                // An operation of "no", in any letter case, skips the search and reports success
                // with "no" itself as the result.
                if (StringUtils.equalsIgnoreCase("no", operation)) {
                    excType = "success";
                    excResult = operation;
                } else {
                    String content = arguments.containsKey("content")
                            ? arguments.getString("content") : StringUtils.EMPTY;
                    String chatId = messageObj.getString("chatId");
                    // The chat id defaults to an empty string because Map.of in
                    // findRelevantContentList rejects null values.
                    String id = StringUtils.isNotBlank(chatId) ? chatId : StringUtils.EMPTY;
                    // A blank question ends the task here; the finally block still sends the
                    // request body, but with no tool_results entry.
                    if (StringUtils.isBlank(content)) {
                        return;
                    }
                    String agentId = requestBody.getString("agentId");
                    List<Stage> startSearchStages = buildStartSearchStages();
                    sendStagChatMessage(content, agentId, project, startSearchStages);
                    List<JSONObject> relevantContentList = findRelevantContentList(project, id, content);
                    // getClassOrMethodContent adds a content field to each hit in place, so its
                    // return value is unused. The same list objects reach getCodeBasePrompt
                    // carrying their file or method text, and hits it skips carry no content
                    // field.
                    if (CollectionUtils.isNotEmpty(relevantContentList)) {
                        List<Stage> searchCompletedStages = buildSearchCompletedStages(relevantContentList);
                        sendStagChatMessage(content, agentId, project, searchCompletedStages);
                        String basePath = project.getBasePath();
                        for (JSONObject relevantContent : relevantContentList) {
                            getClassOrMethodContent(relevantContent, project, basePath);
                        }
                    }
                    // The prompt is requested even when no hits were found, with an empty contexts
                    // list.
                    excResult = getCodeBasePrompt(relevantContentList, content, agentId, project);
                    excType = "success";
                }
                // excType stays "fail" only if an exception is thrown before this line, and in
                // that case this line is skipped too, so the catch block adds the fail result.
                ToolResult toolResult = buildToolExcResult(excType, excResult, arguments.toJSONString(), ToolsType.QUERY_FILE_FROM_CODEBASE.getToolName());
                JSONArray toolResults = new JSONArray();
                toolResults.add(toolResult);
                // tool_results is replaced with a single-entry array, overwriting any earlier
                // value.
                requestBody.put("tool_results", toolResults);
                JSONObject taskParameterObj = requestBody.getJSONObject("taskParameters");
                if (taskParameterObj != null) {
                    // When taskParameters is present, its tool_result array is rebuilt from a copy
                    // of its first entry, with result set to the prompt text.
                    JSONArray agentToolResult = buildAgentToolResult(taskParameterObj, excResult);
                    taskParameterObj.put("tool_result", agentToolResult);
                    requestBody.put("taskParameters", taskParameterObj);
                }

            } catch (Exception ex) {
                log.error("QueryFileFromCodebase exception: ", ex);
                // excResult holds whatever was set before the exception, and taskParameters is
                // left as received.
                ToolResult failResult = buildToolExcResult("fail", excResult, arguments.toJSONString(), ToolsType.QUERY_FILE_FROM_CODEBASE.getToolName());
                JSONArray failResults = new JSONArray();
                failResults.add(failResult);
                requestBody.put("tool_results", failResults);
            } finally {
                sendModelRequest(project, requestBody.toJSONString());
            }
        });
    }

    /**
     * Returns at most one object: a deep copy of the first tool_result entry, made by serializing
     * and reparsing, with its result key overwritten. The caller's entry stays unchanged. For
     * example, [{"name":"a","result":"old"},{"name":"b"}] with "p" gives
     * [{"name":"a","result":"p"}]. A missing key or an empty array gives [].
     */
    private JSONArray buildAgentToolResult(JSONObject taskParameterObj, String toolResult) {
        JSONArray result = new JSONArray();
        if (taskParameterObj.containsKey("tool_result")) {
            JSONArray toolResultArr = taskParameterObj.getJSONArray("tool_result");
            JSONArray toolResultCopy = JSONObject.parseArray(toolResultArr.toJSONString());
            if (!toolResultCopy.isEmpty()) {
                JSONObject jsonObject = toolResultCopy.getJSONObject(0);
                jsonObject.put("result", toolResult);
                result.add(jsonObject);
            }
        }
        return result;
    }
    /**
     * Builds one root stage with one child per hit path, in list order, keeping duplicates. An
     * empty list yields a root with no children, the same shape as buildStartSearchStages.
     */
    private List<Stage> buildSearchCompletedStages(List<JSONObject> relevantContentList) {
        Stage stage = new Stage();
        stage.setValue("CodeBase检索");
        List<Stage> stages = new ArrayList<>();
        for (JSONObject jsonObject : relevantContentList) {
            stages.add(new Stage(jsonObject.getString("path")));
        }
        stage.setStages(stages);
        return List.of(stage);
    }


    private List<Stage> buildStartSearchStages() {
        Stage stage = new Stage();
        stage.setValue("CodeBase检索");
        stage.setStages(Collections.emptyList());
        return List.of(stage);
    }

    /**
     * 发送codebase检索的阶段信息
     *
     * @param content   提问的prompt
     * @param agentId   agentId
     * @param project   项目
     * @param stageList 检索阶段列表
     */
    private void sendStagChatMessage(String content, String agentId, Project project, List<Stage> stageList) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setStages(stageList);
        chatMessage.setQuestion(content);
        chatMessage.setAgentId(agentId);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }


    /**
     * 查询文件列表
     *
     * @param project 当前项目
     * @param id      当前chatId
     * @param content 需要查询的content
     * @return List<JSONObject> 查询文件返回列表
     */
    private List<JSONObject> findRelevantContentList(Project project, String id, String content) {
        String basePath = project.getBasePath();
        if (StringUtils.isBlank(basePath)) {
            return Collections.emptyList();
        }
        VirtualFile basePathDir = LocalFileSystem.getInstance().findFileByPath(basePath);
        if (basePathDir == null) {
            return Collections.emptyList();
        }
        // The branch name and the first remote URL reported for it identify the repository to the
        // service. With no remote, the URL is sent as an empty string. Map.of throws
        // NullPointerException on a null value, so branchName must be non-null here.
        String branchName = GitUtils.getBranchName(basePathDir, project);
        List<String> remotes = GitUtils.getRemoteBranchUrl(project, branchName);
        String remoteUrl = CollectionUtils.isNotEmpty(remotes) ? remotes.get(0) : StringUtils.EMPTY;
        Map<String, String> findFileRequest = Map.of("id", id, "query", content,
                "gitUrl", remoteUrl, "branch", branchName);
        Optional<String> response = MateCodeRecommendService.queryFileByCodeBase(findFileRequest);
        String filesStr = response.orElse(StringUtils.EMPTY);
        // The raw reply, or an empty string when the call yields nothing, is parsed into hit
        // objects by the AskAcceptSchemeTool parser.
        List<JSONObject> jsonObjects = AskAcceptSchemeTool.parseContentStructure(filesStr);
        List<JSONObject> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(jsonObjects)) {
            result = deduplicateItems(jsonObjects);
        }
        return CollectionUtils.isEmpty(result) ? Collections.emptyList() : result;
    }


    /**
     * Groups hits by path. A path with any class hit keeps only its first class hit, whose whole
     * file covers its methods. Otherwise it keeps method hits unique by name, first seen wins, and
     * drops other types. Example: path A with [method m, class A, method n] gives [class A]; path
     * B with [method f, method f, method g] gives [f, g]. groupingBy builds a HashMap, so path
     * order may change.
     */
    private List<JSONObject> deduplicateItems(List<JSONObject> jsonObjects) {
        try {
            List<JSONObject> result = new ArrayList<>();
            Map<String, List<JSONObject>> groupedByPath = jsonObjects.stream()
                    .collect(Collectors.groupingBy(object -> object.getString("path")));
            groupedByPath.forEach((path, items) -> {
                List<JSONObject> classItems = items.stream()
                        .filter(i -> "class".equals(i.getString("type")))
                        .collect(Collectors.toList());

                if (!classItems.isEmpty()) {
                    result.add(classItems.get(0));
                } else {
                    List<JSONObject> methodItems = items.stream()
                            .filter(i -> "method".equals(i.getString("type")))
                            .collect(Collectors.toList());

                    Map<String, JSONObject> uniqueMethods = new LinkedHashMap<>();
                    for (JSONObject item : methodItems) {
                        uniqueMethods.putIfAbsent(item.getString("name"), item);
                    }
                    result.addAll(uniqueMethods.values());
                }
            });
            return result;
        } catch (Exception ex) {
            log.error("deduplicateItems exception: ", ex);
            return jsonObjects;
        }
    }

    /**
     * 获取文件或者method 对应的content
     *
     * @param relevantContent 每个文件
     * @param project         project
     * @param basePath        项目根路径
     * @return 填充content后的relevantContent，找不到类时返回null
     */
    private JSONObject getClassOrMethodContent(JSONObject relevantContent, Project project, String basePath) {
        String filePathStr = relevantContent.getString("path");
        // Only a method hit uses its name as the signature to match; any other type, class
        // included, loads the whole file.
        String methodSignature = StringUtils.equalsIgnoreCase(relevantContent.getString("type"), "method")
                ? relevantContent.getString("name") : StringUtils.EMPTY;
        String filePath = buildFilePath(basePath, filePathStr);
        // A hit path containing segments such as .. that lead outside the project root after
        // normalization gets no content field.
        if (!isInsideBasePath(basePath, filePath)) {
            log.warn("getClassOrMethodContent skipped path outside project: {}", filePathStr);
            return null;
        }
        String content = StringUtils.EMPTY;
        if (StringUtils.isBlank(methodSignature)) {
            // The file is refreshed from disk and read as UTF-8 inside a read action; a missing
            // file or read error is logged and leaves the content empty.
            content = ReadAction.compute(() -> {
                String fileContent = StringUtils.EMPTY;
                try {
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
                    fileContent = new String(virtualFile.contentsToByteArray(), StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    log.error("getClassOrMethodContent exception: ", ex);
                }
                return fileContent;
            });
        } else {
            PsiClass psiClass = PsiClassUtils.getPsiClassByFilePath(LocalFileSystem.getInstance(),
                    PsiManager.getInstance(project), filePath);
            // When the file has no resolvable class, the hit gets no content field and null is
            // returned.
            if (psiClass == null) {
                return null;
            }
            // The hit name must equal PsiClassUtils.getMethodSignature of a non-constructor
            // method, and the first such method wins. Each PSI access runs in its own read action,
            // and no match sets content to an empty string.
            PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
            Optional<PsiMethod> first = ReadAction.compute(() -> Arrays.stream(methods)
                    .filter(method ->
                            (!StringUtils.isBlank(method.getName()) && PsiClassUtils.getMethodSignature(method).equals(methodSignature)))
                    .filter(method -> !method.isConstructor())
                    .findFirst());
            content = ReadAction.compute(() -> first.map(PsiElement::getText).orElse(StringUtils.EMPTY));
        }
        relevantContent.put("content", content);
        return relevantContent;
    }

    private String buildFilePath(String basePath, String path) {
        return basePath + File.separator + path;
    }

    /**
     * Both paths are made absolute and normalized first. Path.startsWith compares whole name
     * elements, so base /p accepts /p/src/A.java, rejects /p/../etc/x (normalized to /etc/x) and
     * rejects /p2/x. A string the file system cannot parse counts as outside.
     */
    private boolean isInsideBasePath(String basePath, String filePath) {
        try {
            Path base = Paths.get(StringUtils.defaultString(basePath)).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException ex) {
            return false;
        }
    }
}

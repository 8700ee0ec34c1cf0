/*
 * Applies MCP tool results to the open IntelliJ project and reports them to the request-tracking
 * services. getResultFromCallTool parses the tool's JSON reply. For the write-to-file tool only,
 * it writes each listed file under the project base path after directory and containment checks,
 * collecting diffs and written paths as it goes. Those paths and the replaced-line summary derived
 * from the diffs feed getRequestDotInfo. Its record goes to DottingService and ChatMessageService
 * before an accept event is recorded. buildMcpToolResultMessage separately wraps raw tool contents
 * into a chat message for the response stream.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.components.ChatMessageServiceImpl;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.McpToolResultChatMessage;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McpCommonUtil {
    private static final Logger log = LoggerFactory.getLogger(McpCommonUtil.class);

    private McpCommonUtil() {
    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing, and only targets strictly below the base pass; the base itself is rejected. For
     * example, base /proj and target /proj/a/../../etc/x becomes /etc/x, which does not start with
     * /proj, so the result is false. A null base becomes the empty string, which File resolves
     * against the working directory.
     */
    private static boolean isWithinBaseDir(String basePath, File file) {
        try {
            Path base = new File(basePath == null ? "" : basePath).getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds an add-response message that carries the tool contents with an empty value and empty
     * output list. chatId is read from messageObj and menuTask from requestBody, so both objects
     * must be non-null.
     */
    public static ChatMessage buildMcpToolResultMessage(
            List<McpSchema.Content> contents, JSONObject requestBody,
            JSONObject messageObj, String answerId, String agentId) {
        McpToolResultChatMessage chatMessage = new McpToolResultChatMessage();
        chatMessage.setAgentId(agentId);
        chatMessage.setChatId(messageObj.getString("chatId"));
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setOutput(new ArrayList<>());
        chatMessage.setValue("");
        chatMessage.setMenuTask(requestBody.getString("menuTask"));
        chatMessage.setMcpToolResult(contents);
        chatMessage.setAnswerId(answerId);
        return chatMessage;
    }

    /**
     * Reads the nested requestBody.taskParameters fields; the objects and the tool_result and
     * feedback arrays must all be present, or the loops and casts throw.
     */
    public static RequestDottingInfoBuilder getRequestDotInfo(JSONObject messageObj, long startTime, List<String> filePathList,
                                                              String replaceContentLine, Project project) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultArr = taskParameters.getJSONArray("tool_result");
        // Ends up holding only the input of the last feedback entry across all tool results, and
        // stays empty when there are none.
        String inputContent = "";
        for (Object toolResultObj : toolResultArr) {
            JSONObject toolResult = (JSONObject) toolResultObj;
            JSONArray feedbackArr = toolResult.getJSONArray("feedback");
            for (Object feedbackObj : feedbackArr) {
                JSONObject feedback = (JSONObject) feedbackObj;
                JSONObject value = feedback.getJSONObject("value");
                inputContent = value.getString("input");
            }
        }
        String language = taskParameters.getString("language");
        String agentId = requestBody.getString("agentId");
        String menuTask = requestBody.getString("menuTask");
        // The stream process type is used only to derive the card type below.
        ChatStreamProcessType chatStreamProcessType = PostProcessUtil.chatStreamProcessType(project, menuTask, agentId, language, null);

        // Response start, first-token and end times are all read at build time, so only startTime
        // from the caller reflects the real start. modelOutput is the list's toString form, e.g.
        // [svc/A.java]. The Boolean casts need the JSON values to be booleans or absent.
        RequestDottingInfoBuilder requestDottingInfo = RequestDottingInfoBuilder
                .builder().mode(messageObj.getString("mode")).agentId(agentId).chatId(messageObj.getString("chatId"))
                .requestId(messageObj.getString("requestId"))
                .language(language).inputContent(inputContent).gpt(PromptGPTsUtil.getNameFromAgentId(agentId))
                .startTime(startTime).respStartTime(System.currentTimeMillis()).requestStatus(RequestStatusType.SUCCESS)
                .firstTokenTime(System.currentTimeMillis()).triggerChatTime(ChatMessageManager.getInstance(project).getTriggerTime())
                .cardType(ChatMessageServiceImpl.getCardType(menuTask, chatStreamProcessType))
                .projectLevelPrompt((String) taskParameters.get("projectLevelPrompt"))
                .w3Search((Boolean) taskParameters.get("W3_Search"))
                .intentRecognition((Boolean) taskParameters.get("is_intent_recognition"))
                .modelOutput(filePathList.toString())
                .outputLines(replaceContentLine).build();
        requestDottingInfo.setRespEndTime(System.currentTimeMillis());
        return requestDottingInfo;
    }

    /**
     * Expects result to be a JSON array whose first element has a text field holding another JSON
     * object with call_tool and files. Any tool other than write-to-file returns the no-files
     * message without writing or tracking anything.
     */
    public static String getResultFromCallTool(JSONObject messageObj, String result, Project project) {
        long startTime = System.currentTimeMillis();
        // A missing inline flag is treated as false.
        boolean inline = messageObj.getBoolean("inline") != null ? messageObj.getBoolean("inline") : false;
        Object obj = JSONArray.parse(result);
        JSONArray jsonArray = (JSONArray) obj;
        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
        String text = jsonObject.getString("text");
        JSONObject resultObj = JSONObject.parseObject(text);
        String callTool = resultObj.getString("call_tool");
        JSONArray filesArray = resultObj.getJSONArray("files");
        // failFiles keeps bare file names for the returned message, while filePathList keeps
        // relative paths for tracking.
        List<String> failFiles = new ArrayList<>();
        List<String> filePathList = new ArrayList<>();

        if (Objects.equals(callTool, ToolsType.WRITE_TO_FILE.getToolName())) {
            // Cleared by containment, directory-creation and write failures; files skipped for
            // empty content or a missing top-level directory leave it true.
            boolean allFilesWritten = true;
            List<JSONObject> diffInfos = new ArrayList<>();
            for (Object filesObj : filesArray) {
                JSONObject files = (JSONObject) filesObj;
                String content = files.getString("content");
                if (StringUtils.isEmpty(content)) {
                    // 记录警告或错误，因为内容为空，我们跳过当前循环项
                    log.warn("Content is empty for file: {}", files.getString("file_path"));
                    continue;
                }
                String filePath = files.getString("file_path"); // relative path
                // Pattern.quote is needed because the Windows separator is a backslash, a regex
                // metacharacter. For svc/src/A.java the first segment is svc, which must already
                // be a directory under the project base.
                String rootService = filePath.split(Pattern.quote(File.separator))[0];
                // 检查 rootService 是否存在于项目根目录下
                File rootServiceDir = new File(project.getBasePath(), rootService);
                if (!rootServiceDir.isDirectory()) {
                    log.warn("Root service directory does not exist or is not a directory: {}", rootService);
                    continue;
                }
                File file = new File(project.getBasePath() + File.separator + filePath);
                // Runs after the top-level check because that check alone does not stop ".."
                // segments further along the path.
                if (!isWithinBaseDir(project.getBasePath(), file)) {
                    log.warn("File path is outside the project directory: {}", filePath);
                    failFiles.add(file.getName());
                    allFilesWritten = false;
                    continue;
                }
                // 获取文件的父目录
                File parentDir = file.getParentFile();
                // 如果父目录不存在，则创建它
                if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                    log.error("Failed to create directory: {}", parentDir.getName());
                    allFilesWritten = false;
                    continue;
                }
                // Existing content is read before the overwrite so the diff compares old and new
                // text; a new file diffs against the empty string.
                String originFileContent = "";
                if (file.exists()) {
                    originFileContent = FileUtils.readFileContent(file);
                }
                // Non-HTML files get the escaped angle brackets turned back into literal ones;
                // HTML files keep the entities.
                if (!filePath.endsWith(".html")) {
                    content = content.replace("&lt;", "<").replace("&gt;", ">");
                }
                // Opens with append set to false, so an existing file is truncated and fully
                // replaced, encoded as UTF-8.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {
                    filePathList.add(filePath);
                    writer.write(content);
                    List<JSONObject> diffInfo = DiffView.getDiffInfo(originFileContent, content);
                    if (!diffInfo.isEmpty()) {
                        filePathList.add(filePath);
                    }
                    diffInfos.addAll(diffInfo);
                    // Opening the file is deferred to the UI thread; refreshAndFindFileByPath
                    // makes the just-written file known to the IDE's virtual file system first.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath() + File.separator + filePath);
                        if (virtualFile != null && virtualFile.exists()) {
                            // 文件存在，可以安全地打开它
                            FileEditorManager.getInstance(project).openFile(virtualFile, true);
                        }
                    });
                } catch (IOException e) {
                    log.error("Error writing to file: {}", filePath, e);
                    failFiles.add(file.getName());
                    allFilesWritten = false;
                }
            }
            log.info("Initiate MCP tool request tracking.");
            // The diffs from all files are serialised together to compute the replaced-line
            // summary used by both tracking records.
            String diffInfoStr = JSONObject.toJSONString(diffInfos);
            String replaceContentLine = DottingUtil.getReplaceContentLine(diffInfoStr, true);
            RequestDottingInfoBuilder requestDottingInfo = getRequestDotInfo(messageObj, startTime, filePathList, replaceContentLine, project);
            // The request record is stored and sent before the accept event below, which refers to
            // the same requestId.
            DottingService.getInstance(project).setRequestInfo(requestDottingInfo, inline);
            ChatMessageService.getInstance().dotChatRequest(project, requestDottingInfo, false, inline);
            log.info("Start the MCP tool for management.");
            // An anonymous HashMap subclass whose instance initializer adds one entry, the message
            // type under toolType, which is serialised as the accept record's extra parameters.
            HashMap<Object, Object> extraParams = new HashMap<Object, Object>() {
                private static final long serialVersionUID = -5504121651142392646L;

                {
                    put("toolType", messageObj.getString("type"));
                }
            };
            // The chatId is used as the session id, and the accept record reuses the same
            // replaced-line summary and path list as the request record.
            AcceptInfo acceptInfo = AcceptInfo.builder().requestId(messageObj.getString("requestId")).sessionId(messageObj.getString("chatId"))
                    .acceptType(AcceptType.EXECUTE.name()).acceptLines(replaceContentLine)
                    .acceptContent(filePathList.toString()).extraParams(JSON.toJSONString(extraParams)).build();
            DottingService.getInstance(project).dotAccept(acceptInfo);
            if (allFilesWritten) {
                return "All files are written successfully.";
            } else {
                // Lists bare file names separated by commas, e.g. "Failed to write some
                // files:A.java,B.java".
                String failFilesMessage = String.join(",", failFiles);
                return "Failed to write some files:" + failFilesMessage;
            }
        }
        return "No files were written.";
    }
}

package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.model.CommitInfo;
import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.model.SymbolInfo;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.CommitInfoUtil;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.action.CodeProblemIntentionAction;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeFixTaskParams;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.settings.configurable.CodeElfConfigurable;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.snap.chat.util.SideBarConfigTemplateUtils;
import com.huawei.snap.chat.util.SymbolsSearchUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理chat界面的消息
 *
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);
    private Project myProject;
    public AnActionEvent currentActionEvent;

    public PsiElement currentPromptPsiElement;
    public CodeFixTaskParams currentCodeFixTaskParams;


    /**
     * 获取默认展示的符号列表
     */
    private void getDefaultDisplaySymbol() {
        ApplicationManager.getApplication().invokeLater(() -> {
            List<SymbolInfo> symbolList = SymbolsSearchUtil.getDefaultSymbolList(myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", symbolList);
            jsonObject.put("total", symbolList.size());
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_SYMBOL.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));
            getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 按名称搜索符号
     *
     * @param value 分页及搜索参数
     */
    private void searchSymbolList(String value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            Integer pageNum = detail.getInteger("pageNum");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            String searchType = detail.getString("searchType");
            Pair<Integer, List<SymbolInfo>> searchResult = SymbolsSearchUtil.getSymbolInfoByName(pageNum, pageSize,
                    keyword, searchType, myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SYMBOL_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));
            getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 跳转到符号所在位置
     *
     * @param value 文件路径及跳转位置
     */
    private void jumpToSymbol(JSONObject value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = value.getString("absolutePath");
            JSONObject jumpLocation = value.getJSONObject("jumpLocation");
            // Unboxing into int throws if jumpLocation has no "offset".
            int offset = jumpLocation.getInteger("offset");
            SymbolsSearchUtil.navigateToSymbol(offset, absolutePath, myProject);
        });
    }

    /**
     * 搜索提交记录
     *
     * @param value 分页及搜索参数
     */
    private void searchCommit(String value) {
        // Commit search runs on a pooled thread rather than the UI thread. A missing
        // lastCommitTime unboxes from null into a long here and throws inside the task.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            long lastCommitTime = detail.getLong("lastCommitTime");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            Pair<Integer, List<CommitInfo>> searchResult = CommitInfoUtil.searchCommitList(pageSize, lastCommitTime,
                    keyword, myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_COMMIT_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));
            getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 获取默认文件/文件夹列表
     *
     * @param value 分页参数
     * @param isDirectory 是否为文件夹
     * @param inline 是否是编辑器内联
     */
    private void getDefaultDisplayFiles(String value, boolean isDirectory,boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                // The directory flag selects both the search type here and the reply message type
                // below, so the two must stay in step.
                Pair<Integer, List<FileSearchInfo>> openedFiles = FileContextService.getInstance(myProject)
                        .getCurrentOpenedFilesByOffset(
                                        pageNum, pageSize, isDirectory ? FileSearchType.DIRECTORY : FileSearchType.FILE);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", openedFiles.getSecond());
                jsonObject.put("total", openedFiles.getFirst());
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(isDirectory? ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FOLDERS.getType() : ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FILES.getType());
                chatMessage.setValue(JSON.toJSONString(jsonObject));
                String jsonMessage = JSON.toJSONString(chatMessage);
                // Inline requests are answered through the inline chat channel; all others go to
                // the side panel chat.
                if (inline){
                    InlineChatService.getInstance(myProject).postRawMessage(jsonMessage);
                }else {
                    getInstance(myProject).sendChatMessage(jsonMessage, false, false);
                }
            }catch (Exception e){
                log.error("Failed to get default display files. cause {}\nvalue={}",e.getMessage(),value);

            }
        });

    }

    private void searchFiles(String value, FileSearchType type,boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try{
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                String keyword = detail.getString("keyword");
                // Results arrive through a callback, so the reply is sent whenever the search
                // completes. The surrounding try only catches failures thrown before or during
                // this call.
                FileContextService.getInstance(myProject).searchFilesByOffset(pageNum, pageSize, type,keyword, searchedFiles -> {
                    ChatMessage chatMessage = new ChatMessage();
                    // The switch covers ALL, FILE and DIRECTORY; any other search type leaves the
                    // message type unset.
                    switch (type) {
                        case ALL ->
                                chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES_AND_FOLDERS.getType());
                        case FILE -> chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES.getType());
                        case DIRECTORY -> chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FOLDERS.getType());
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("list", searchedFiles.getSecond());
                    jsonObject.put("total", searchedFiles.getFirst());
                    chatMessage.setValue(JSON.toJSONString(jsonObject));
                    String stringChatMessage = JSON.toJSONString(chatMessage);
                    if (inline){
                        InlineChatService.getInstance(myProject).postRawMessage(stringChatMessage);
                    }else {
                        getInstance(myProject).sendChatMessage(stringChatMessage, false, false);
                    }
                });
            }catch (Exception e){
                log.error("Failed to get search files. cause {}\nvalue={}",e.getMessage(),value);

            }
        });

    }

    /**
     * 检查选中的文件是否超过最大限制
     *
     * @param filePath 文件路径
     * @param inline   是否是编辑器内联
     */
    private void validateFileSize(String filePath, boolean inline) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_FILE_SIZE_RESULT.getType());
            VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(filePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", false);
            } else {
                // Document loading must run under a read action; the read is nested inside the
                // invokeLater task so the result is still produced on the UI thread.
                var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                // A file is accepted only when it has a loadable document of at most 20,000
                // characters; binary files without a document are rejected as well.
                chatMessage.put("value", document != null && (document.getTextLength() <= 20_000));
            }
            String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(myProject).postRawMessage(jsonMessage);
            } else {
                sendChatMessage(jsonMessage, false, false);
            }
        });
    }

    /**
     * 获取选中文件的大小
     * @param filePath 文件路径
     * @param absolutePath 文件绝对路径
     * @param agentId 智能体id
     */
    private void getFileSize(String filePath,String absolutePath, String agentId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FILE_SIZE.getType());
            chatMessage.put("path",filePath);
            VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                chatMessage.put("value", getInputLength(agentId, document));
            }
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private static long getInputLength(String agentId, Document document) {
        long inputLength;
        if (document == null) {
            // -1 marks a file whose document could not be loaded; callers pass it through to the
            // view unchanged.
            inputLength = -1;
        } else {
            if(AgentUtil.isDefaultAgent(agentId)) {
                // The token count is scaled by 0.8 and truncated toward zero; for example 1000
                // tokens gives 800 and 7 tokens gives 5. Both branches currently apply the same
                // factor.
                inputLength = (long) (CalculationTokenUtil.calculationTokens(document.getText()) * 0.8);
            } else {
                inputLength = (long) (CalculationTokenUtil.calculationTokens(document.getText()) * 0.8);
            }
        }
        return inputLength;
    }

    /**
     * 获取选中文件夹的大小
     * @param filePath 文件夹路径
     * @param absolutePath 文件夹绝对路径
     */
    private void getFolderSize(String filePath,String absolutePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FOLDER_SIZE.getType());
            chatMessage.put("path",filePath);
            VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath,myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                List<String> fileTree = ChatMessageUtil.getFileTree(myProject,virtualFile);
                // Like the dropped-folder case, the reported size is the length of the
                // JSON-serialized file tree string, and -1 above means the folder could not be
                // resolved.
                chatMessage.put("value",JSON.toJSONString(fileTree).length());
            }
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 打开 skill 或 rule 文件夹.
     *
     * @param openedFolderType 功能类型
     */
    private void jumpToSkillOrRuleFolder(String openedFolderType) {
        Path folderPath = null;
        if ("openProjectSkillFolder".equals(openedFolderType)) {
            folderPath = SkillProjectService.getProjectSkillPath(myProject);
        } else if ("openUserSkillFolder".equals(openedFolderType)) {
            folderPath = SkillApplicationService.getUserSkillPath();
        } else if ("openProjectRuleFolder".equals(openedFolderType)) {
            // The rule folder is resolved relative to the project base path using the folder path
            // from project expert state.
            folderPath = Paths.get(myProject.getBasePath(), ProjectExpertState.getInstance(myProject).getFolderPath());
        }
        // Unrecognised folder types fall through with a null path and are only logged, so no
        // folder is opened.
        if (folderPath == null) {
            log.info("Unknown folder type: {}", openedFolderType);
            return;
        }
        FileUtils.openInFileExplorer(folderPath.toString());
    }

    private void openRefFile(JSONObject jsonObjectMessage) {
        boolean isRelativePath = jsonObjectMessage.getBooleanValue("isRelativePath");
        String filePath = jsonObjectMessage.getString("filePath");
        String absoluteFilePath = jsonObjectMessage.getString("absolutePath");
        // The incoming startLine is 1-based while OpenFileDescriptor expects 0-based lines; a
        // missing or zero startLine yields -1, which opens the file without moving the caret.
        int line = jsonObjectMessage.getIntValue("startLine") - 1;
        // The path flag picks the lookup: a relative path is resolved against the project,
        // otherwise the absolute path is used. Resolution happens on the calling thread before the
        // UI task is queued.
        var virtualFile = isRelativePath ? FileUtils.getFileByPath(filePath, myProject)
                : com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absoluteFilePath, myProject);
        if (virtualFile == null) {
            log.error("The referenced file to be opened is null.");
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            if (line < 0) {
                // With no target line the file opens without taking focus; with a line it is
                // focused and then navigated to column 0 of that line.
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
            } else {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor = new OpenFileDescriptor(myProject, virtualFile, line, 0);
                descriptor.navigate(true);
            }
        });
    }

    /**
     * 获取侧边栏参数配置项模板
     */
    private void returnPluginConfigTemplate() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // The config template is sent whether or not policy data initialisation produced a
            // response, so the view always receives an answer.
            PolicyCenterService.initPolicyBundleData().ifPresentOrElse(response -> getPluginConfigTemplate(),
                    this::getPluginConfigTemplate);

        });
    }

    public void getPluginConfigTemplate() {
        // 请求隐私政策同意状态
        PrivacyService.getInstance().getPrivate();
        JSONArray sideBarConfigTemplate = SideBarConfigTemplateUtils.readSideBarConfigTemplate();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_PLUGIN_CONFIG_TEMPLATE.getType());
        chatMessage.setValue(JSONObject.toJSONString(sideBarConfigTemplate));
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 获取参数配置项的值
     */
    public void returnPluginConfigValue() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONArray pluginConfigValue = SideBarConfigTemplateUtils.getPluginConfigValue();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_PLUGIN_CONFIG_VALUE.getType());
            chatMessage.setValue(JSONObject.toJSONString(pluginConfigValue));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 发送菜单任务的值
     */
    public void executeMenuTaskValue(Map<String, Object> value) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.EXECUTE_MENU_TASK_VALUE.getType());
        chatMessage.setTaskValue(value);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 旧版本确认框发送prompt消息
     *
     * @param taskValue 任务值
     */
    public void returnSwitchToAskConfirm(String taskValue) {
        try {
            // 参数解析
            Gson gson = new Gson();
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> paramsMap = gson.fromJson(taskValue, mapType);
            TextDetail textDetail = null;
            // Every field is optional; values absent from the task JSON stay null and are passed
            // on as null.
            if (paramsMap.get("textDetail") != null) {
                textDetail = gson.fromJson(gson.toJson(paramsMap.get("textDetail")), TextDetail.class);
            }
            MenuTaskEnum task = null;
            if (paramsMap.get("task") != null) {
                // valueOf throws for an unknown task name; the catch below logs it and no prompt
                // is sent.
                task = MenuTaskEnum.valueOf((String) paramsMap.get("task"));
            }
            ChatMessage chatMessage = null;
            if (paramsMap.get("chatMessage") != null) {
                chatMessage = gson.fromJson(gson.toJson(paramsMap.get("chatMessage")), ChatMessage.class);
            }
            Map<String, Object> serverMessage = null;
            if (paramsMap.get("serverMessage") != null) {
                // This is an unchecked cast; it only holds because Gson maps JSON objects to Map
                // when deserialising into Map<String, Object>.
                serverMessage = (Map<String, Object>) paramsMap.get("serverMessage");
            }
            // 发送prompt消息
            if (currentActionEvent != null) {
                ChatBaseAction.sendPromptMessage(currentActionEvent, textDetail, task, chatMessage, serverMessage);
            }
            if (currentPromptPsiElement != null) {
                GutterMenuActionManager.sendPromptMessage(currentPromptPsiElement, task, chatMessage, serverMessage);
            }
            if (currentCodeFixTaskParams != null) {
                CodeProblemIntentionAction.sendCodeFixMessage(currentCodeFixTaskParams.getPsiFile(),
                        currentCodeFixTaskParams.getTextDetail(), currentCodeFixTaskParams.getTaskParams(),
                        currentCodeFixTaskParams.getTaskEnum());
            }
        } catch (Exception e) {
            // Any failure while parsing or sending is only logged at info level, so a malformed
            // confirmation task does nothing visible to the user.
            log.info("returnSwitchToAskConfirm error = {}", e.getMessage());

        }
    }

    /**
     * 设置侧边栏参数配置项的值
     *
     * @param messageValue 参数配置项模板结构
     */
    private void returnPluginConfigValue(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Updated values are applied for the project and then echoed back to the view using
            // the same message type as the read-only query.
            JSONArray jsonArray = JSONArray.parseArray(messageValue);
            JSONArray pluginConfigValue = SideBarConfigTemplateUtils.updatePluginConfigValue(myProject, jsonArray);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_PLUGIN_CONFIG_VALUE.getType());
            chatMessage.setValue(JSONObject.toJSONString(pluginConfigValue));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }


    /**
     * 切换到旧版本
     */
    private void switchToLegacyVersion() {
        ApplicationManager.getApplication().invokeLater(() -> {
            ShowSettingsUtil.getInstance().showSettingsDialog(myProject, CodeElfConfigurable.class);
        });
    }

    private void validateDroppedFileList(String messageValue) {
        JSONObject filePathObject = JSONObject.parseObject(messageValue);
        if (ObjectUtils.isEmpty(filePathObject)) {
            // ObjectUtils.isEmpty treats both a null parse result and an object with no keys as
            // empty, so blank or "{}" input returns here without posting any reply to the chat
            // view.
            log.info("No file found. messageValue = {}", messageValue);
            return;
        }
        JSONArray filePathArray = filePathObject.getJSONArray("paths");
        String agentId = filePathObject.getString("agentId");
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONArray value = new JSONArray();
            // Each dropped path yields exactly one result object, in the order of the "paths"
            // array, so the view can match results to its entries by position; a missing "paths"
            // key throws here on the UI thread.
            filePathArray.forEach(filePath -> value.add(validateDroppedFile((String) filePath, agentId)));
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_DROPPED_FILE.getType());
            chatMessage.put("value", JSON.toJSONString(value));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private JSONObject validateDroppedFile(String filePath, String agentId) {
        JSONObject value = new JSONObject();
        VirtualFile virtualFile = null;
        try {
            // Dropped paths arrive as URLs; a string without a scheme throws
            // MalformedURLException, is logged, and falls through to the null branch below, which
            // answers with status false and the raw input path.
            virtualFile = VfsUtil.findFileByURL(new URL(filePath));
        }catch (MalformedURLException e){
            log.warn("Failed to parse {}, for {}", filePath ,e.getMessage());
        }
        if (virtualFile == null) {
            value.put("status", false);
            value.put("path", filePath);
            return value;
        }

        // 获取相对文件路径
        String relativePath = com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(virtualFile, myProject);
        value.put("path", relativePath);

        // 文件类型是否为图片
        if (com.huawei.codeelf.common.util.FileUtil.isSupportPictureType(virtualFile)) {
            value.put("status", false);
            value.put("isFolder", false);
            return value;
        }

        // 当前拖动处理是否为文件夹
        if (virtualFile.isDirectory()) {
            value.put("isFolder", true);
            // A blank relative path means the folder dropped is the project root; it is refused
            // and reported under the project name instead of an empty path.
            if (StringUtils.isBlank(relativePath)) {
                value.put("status", false);  // 项目根路径所在文件夹拖入暂不支持
                value.put("path", myProject.getName());
                return value;
            }
            value.put("status", true);
            value.put("absolutePath", virtualFile.getUrl());
            List<String> fileTree = ChatMessageUtil.getFileTree(myProject, virtualFile);
            // Folder length is the character count of the serialized file tree, not the bytes on
            // disk, so it measures the listing size the chat would carry.
            value.put("fileLength", JSON.toJSONString(fileTree).length());
            return value;
        }

        // 当前拖动的不是文件夹
        value.put("isFolder", false);
        var finalVirtualFile = virtualFile;
        var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(finalVirtualFile));
        if (document == null) {
            // Only the code agent accepts files that have no text document, such as supported
            // attachment types; those report their raw byte length instead of an estimated token
            // count.
            if (AgentUtil.isCodeAgent(agentId) && com.huawei.codeelf.common.util.FileUtil.isSupportAttachmentType(virtualFile)) {
                value.put("status", true);
                value.put("absolutePath", virtualFile.getUrl());
                value.put("fileLength", virtualFile.getLength());
                return value;
            }
            log.info("Failed to get the document of VirtualFile, path={}", filePath);
            value.put("status", false);
            return value;
        }
        value.put("status", true);
        value.put("absolutePath", virtualFile.getUrl());
        // Text files report the scaled token estimate from getInputLength, so the value is in
        // tokens rather than characters, unlike the folder branch above.
        value.put("fileLength", getInputLength(agentId, document));
        return value;
    }

}

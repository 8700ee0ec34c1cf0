package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.util.ChatHistoryPersistentState;
import com.huawei.snap.chat.util.EditorUtils;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    private final ConcurrentHashMap<String, QueueMessageInfo> pollTaskIdMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, String> queueSessionTitleCache = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, String> queueSessionTitleFullCache = new ConcurrentHashMap<>();

    private volatile boolean done = true;

    private boolean init = false;

    private boolean refreshing = false;

    private void returnRightClickPasteText(@NotNull Project project) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            // Only plain-text clipboard content is sent back. If the clipboard holds anything
            // else, nothing is sent.
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                String clipboardContent = (String) clipboard.getData(DataFlavor.stringFlavor);
                JSONObject clipboardContentMessage = new JSONObject();
                clipboardContentMessage.put("type", ChatMessagePostType.RETURN_RIGHT_CLICK_PASTE_TEXT.getType());
                clipboardContentMessage.put("value", clipboardContent);
                getInstance(project).sendChatMessage(JSON.toJSONString(clipboardContentMessage), false, false);
            }
        } catch (UnsupportedFlavorException | IOException e) {
            log.error("[RightClickPaste] get clipboard content error :", e);
        }
    }

    private void saveAsImage(String imageContent, String title) {
        // The image arrives as a JSON array of integers. byteValue keeps only the low 8 bits, so
        // 255 becomes (byte) -1.
        List<Integer> imageData = JSONArray.parseArray(imageContent, Integer.class);
        byte[] imageBytes = new byte[imageData.size()];
        for (int i = 0; i < imageData.size(); i++) {
            imageBytes[i] = imageData.get(i).byteValue();
        }
        FileUtils.saveToFile(
            imageBytes, title, "png", I18nBundle.message("conversation.image.export.succeed"), myProject
        );
    }
    private void insertCode(String text, String menuTaskType, String utFilePath, String requestId) {
        // The line count is newlines plus one. For example, "a\nb" counts as 2 lines, and an empty
        // text still counts as 1.
        long insertedContentLength = StringUtils.countMatches(text, "\n") + 1;
        DevelopBehaviorService.getInstance(myProject)
            .updateCodeLines(insertedContentLength, 0, 0, insertedContentLength, 0, 0);
        // 记录采纳接受的代码量
        DevelopBehaviorService.getInstance(myProject).updateTotalModified(text);
        // UT tasks with a target path go through the save dialog. All other inserts go into the
        // current editor.
        if (menuTaskType != null
            && (menuTaskType.equals("ut-generate") || menuTaskType.equals("ut-QA-show"))
            && StringUtil.isNotEmpty(utFilePath)) {
            openNew(text, utFilePath, menuTaskType, requestId);
        } else {
            EditorUtils.insertAndFormatText(myProject, text, utFilePath, menuTaskType, requestId);
        }
    }
    private void openNewFile(
        @NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId
        ) {
        // The UT helpers run only in IntelliJ or CLion, and only with a non-empty path. Every
        // other case goes through the save dialog.
        if (StringUtil.isNotEmpty(utFilePath) && (CommonUtil.isInIntellij() || CommonUtil.isInClion()) && (
            "ut-generate".equals(menuTask) || "ut-QA-show".equals(menuTask))) {
            openNewUT(text, utFilePath);
        } else {
            openNew(text, utFilePath, menuTask, requestId);
        }
    }
    private void openNewUT(@NotNull String text, @NotNull String utFilePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            Optional<String> result = Optional.empty();
            // Java files are only handled in IntelliJ and .cpp files only in CLion. Any other
            // match leaves result empty, so nothing is opened.
            if (CommonUtil.isInIntellij() && utFilePath.endsWith(".java")) {
                result = com.huawei.utcore.java.utils.FileUtil.create(text, utFilePath, myProject);
            }
            if (CommonUtil.isInClion() && utFilePath.endsWith(".cpp")) {
                result = CppFileUtil.create(text, utFilePath, myProject);
            }
            result.ifPresent(path -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
                if (virtualFile == null) {
                    log.error("[{}] virtualFile is null", path);
                    return;
                }
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
                refreshOpenFiles();
            });
        });
    }

    /**
     * Open new
     *
     * @param text Text description
     * @param utFilePath FilePath
     */
    public void openNew(
        @NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId
    ) {
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFileWrapper virtualFileWrapper = null;
            String fileName = StringUtils.EMPTY;
            // The save dialog is shown again each time writing fails with FileNotFoundException,
            // which covers bad names. Any other IOException ends the loop. Cancelling the dialog,
            // which gives a null wrapper, also ends it.
            while (true) {
                Pair<VirtualFileWrapper, String> saveResult = createFileSaveDialog(utFilePath, menuTask);
                virtualFileWrapper = saveResult.first;
                fileName = saveResult.second;
                if (virtualFileWrapper == null) {
                    log.error("virtualFileWrapper is null");
                    return;
                }
                try {
                    com.intellij.openapi.util.io.FileUtil.writeToFile(virtualFileWrapper.getFile(), text);
                } catch (FileNotFoundException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(
                        myProject,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("creat.file.failed.file.name.abnormal.message"),
                        null
                    );
                    continue; // 重新弹出保存文件窗口
                } catch (IOException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(
                        myProject,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("creat.file.failed.error.message"),
                        null
                    );
                    return; // 结束方法执行
                }
                VirtualFile virtualFile = virtualFileWrapper.getVirtualFile();
                if (virtualFile == null) {
                    log.error("[{}] virtualFile is null", fileName);
                    return;
                }
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
                refreshOpenFiles();
                // 添加采纳
                CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(requestId, text, virtualFile, null);
                break; // 退出循环，文件保存成功
            }
        });
    }
    private Pair<VirtualFileWrapper, String> createFileSaveDialog(@Nullable String utFilePath,
        @Nullable String menuTask) {
        FileSaverDescriptor descriptor = new FileSaverDescriptor(
            I18nBundle.message("chat.save.code"), StringUtils.EMPTY
        );
        FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
        VirtualFileWrapper virtualFileWrapper = null;
        String fileName = StringUtils.EMPTY;
        // For UT tasks, the dialog opens in the target folder with the UT file name, and the
        // folder is created first if it is missing. In every other case, a random name like
        // code_<uuid>.txt is suggested.
        if (menuTask != null && (menuTask.equals("ut-generate") || menuTask.equals("ut-QA-show"))
            && StringUtil.isNotEmpty(utFilePath)) {
            Path path = Paths.get(utFilePath);
            fileName = path.getFileName().toString();
            Path parent = path.getParent();
            // 目录不存在则递归创建目录
            if (parent != null && !Files.exists(parent)) {
                try {
                    Files.createDirectories(parent);
                } catch (IOException e) {
                    log.error("UT File Directory Create Failed!");
                    // A failure to create the directory is rethrown unchecked. It is not caught by
                    // the save loop in openNew.
                    throw new RuntimeException(e);
                }
            }
            virtualFileWrapper = dialog.save(parent, fileName);
        } else {
            fileName = String.format("code_%s.txt", UUID.randomUUID());
            virtualFileWrapper = dialog.save(fileName);
        }
        return Pair.create(virtualFileWrapper, fileName);
    }

    /**
     * save markdown
     *
     * @param text text
     */
    public void saveMarkdown(@NotNull String text, String title) {
        // Replaces characters that are not allowed in file names with "_". For example, "a/b:c?"
        // becomes "a_b_c_".
        String fileName = title.replaceAll("[<>:\"/\\\\|?*]", "_");
        FileUtils.saveToFile(
            text, fileName, "md", I18nBundle.message("conversation.export.succeed"), myProject
        );
    }

    private void exportUserQuestions(JSONObject jsonObjectMessage) {
        try {
            String sessionId = jsonObjectMessage.getString("chatId");
            String title = jsonObjectMessage.getString("title");
            String response = CodeAgentKernelService.getInstance(myProject).getAllUserQuestions(sessionId);

            if (StringUtils.isBlank(response)) {
                log.warn("exportUserQuestions: response is empty, sessionId: {}", sessionId);
                return;
            }

            com.alibaba.fastjson.JSONArray messages = com.alibaba.fastjson.JSON.parseArray(response);
            StringBuilder markdown = new StringBuilder();

            for (int i = 0; i < messages.size(); i++) {
                com.alibaba.fastjson.JSONObject message = messages.getJSONObject(i);
                // This assumes every message has an info object. One without it throws, and the
                // outer catch then drops the whole export.
                String agentType = messages.getJSONObject(i).getJSONObject("info").getString("agent");
                com.alibaba.fastjson.JSONArray parts = message.getJSONArray("parts");
                if (parts == null || parts.isEmpty() || agentType == null) {
                    continue;
                }

                // 查找 type 为 "text" 的元素并获取 text 字段
                for (int j = 0; j < parts.size(); j++) {
                    com.alibaba.fastjson.JSONObject part = parts.getJSONObject(j);
                    JSONObject metadata = part.getJSONObject("metadata");
                    // Text parts always count for the "Pangu_Doer_in_CodeArts" agent. For the
                    // "build" agent they count only when metadata marks them as user input. &&
                    // binds before ||, so the metadata check applies only to "build". If
                    // isUserInput is absent, the unboxing throws.
                    if ("text".equalsIgnoreCase(part.getString("type")) &&
                        ("Pangu_Doer_in_CodeArts".equals(agentType)
                            || "build".equals(agentType) && metadata != null && metadata.getBoolean("isUserInput"))) {
                        String text = part.getString("text");
                        if (StringUtils.isNotBlank(text)) {
                            markdown.append(text).append("\n\n");
                        }
                    }
                }
            }
            saveMarkdown(markdown.toString(), title);
        } catch (Exception e) {
            log.error("exportUserQuestions error: {}", e.getMessage(), e);
        }
    }

    private void exportAllSessionContent(JSONObject jsonObjectMessage) {
        try {
            String sessionId = jsonObjectMessage.getString("chatId");
            if (StringUtils.isBlank(sessionId)) {
                log.warn("exportAllSessionContent: chatId is blank");
                return;
            }

            // 获取主会话消息
            String response = CodeAgentKernelService.getInstance(myProject).getAllSessionContent(sessionId);
            if (StringUtils.isBlank(response)) {
                log.warn("exportAllSessionContent: response is empty, sessionId: {}", sessionId);
                return;
            }
            com.alibaba.fastjson.JSONArray messages = new com.alibaba.fastjson.JSONArray();
            // Only a response starting with "[" is parsed. Any other non-blank body is treated as
            // an empty message list rather than an error.
            if (response.startsWith("[")) {
                messages = com.alibaba.fastjson.JSON.parseArray(response);
            }
            log.info("exportAllSessionContent: main session message length: {}", messages.size());

            // 收集所有subagent的sessionId
            java.util.List<String> subagentSessionIds = new java.util.ArrayList<>();
            // Gathers each distinct sub-agent session id from "task" tool parts, keeping the order
            // they first appear in. A list is used, so the duplicate check costs time linear in
            // the number of sub-agents.
            for (int i = 0; i < messages.size(); i++) {
                com.alibaba.fastjson.JSONObject message = messages.getJSONObject(i);
                com.alibaba.fastjson.JSONArray parts = message.getJSONArray("parts");
                if (parts == null || parts.isEmpty()) {
                    continue;
                }

                for (int j = 0; j < parts.size(); j++) {
                    com.alibaba.fastjson.JSONObject part = parts.getJSONObject(j);
                    if ("tool".equalsIgnoreCase(part.getString("type")) &&
                        "task".equalsIgnoreCase(part.getString("tool"))) {
                        JSONObject state = part.getJSONObject("state");
                        if (state != null) {
                            JSONObject metadata = state.getJSONObject("metadata");
                            if (metadata != null) {
                                String subagentSessionId = metadata.getString("sessionId");
                                if (StringUtils.isNotBlank(subagentSessionId)) {
                                    if (!subagentSessionIds.contains(subagentSessionId)) {
                                        subagentSessionIds.add(subagentSessionId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            log.info("exportAllSessionContent: found {} subagents", subagentSessionIds.size());

            // 获取每个subagent的消息
            JSONObject subagentMessagesMap = new JSONObject();
            // Each sub-agent is fetched on its own. When one fails, it is given an empty array, so
            // the export still goes ahead with the rest.
            for (String subagentSessionId : subagentSessionIds) {
                try {
                    String subagentResponse = CodeAgentKernelService.getInstance(myProject).getAllSessionContent(subagentSessionId);
                    com.alibaba.fastjson.JSONArray subagentMessages = new com.alibaba.fastjson.JSONArray();
                    if (StringUtils.isNotBlank(subagentResponse) && subagentResponse.startsWith("[")) {
                        subagentMessages = com.alibaba.fastjson.JSON.parseArray(subagentResponse);
                    }
                    log.info("exportAllSessionContent: subagent {} message length: {}", subagentSessionId, subagentMessages.size());
                    subagentMessagesMap.put(subagentSessionId, subagentMessages);
                } catch (Exception e) {
                    log.error("exportAllSessionContent: failed to get subagent {} messages: {}", subagentSessionId, e.getMessage(), e);
                    subagentMessagesMap.put(subagentSessionId, new com.alibaba.fastjson.JSONArray());
                }
            }

            JSONObject valueObj = new JSONObject();
            valueObj.put("messages", messages);
            valueObj.put("chatId", sessionId);
            valueObj.put("subagentMessages", subagentMessagesMap);

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_ALL_SESSION_CONTENT_FOR_EXPORT.getType());
            chatMessage.setValue(valueObj.toJSONString());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("exportAllSessionContent error: {}", e.getMessage(), e);
        }
    }

    private void postLocalHistoryFile() {
        // requireNonNull fails fast if the persistent state object is missing. A null stateValue
        // just means there is no history, so nothing is sent.
        String historyMapValue = Objects.requireNonNull(ChatHistoryPersistentState.getInstance()
            .getState()).stateValue;
        if (historyMapValue == null) {
            return;
        }
        JSONObject historyMessage = JSONObject.parseObject(historyMapValue);
        Map<String, Object> newChatMap = new HashMap<>();
        historyMessage.keySet().forEach(chatId -> {
            Object messageObject = historyMessage.get(chatId);
            Map entiy = (Map)messageObject;
            // Expired chats are left out of the map sent to the view, but the stored state is not
            // rewritten here. Each entry must be a map with a timestamp, or this line throws.
            if (!isExpired(entiy.get("timestamp").toString())) {
                newChatMap.put(chatId, entiy);
            }
        });
        String updateHistoryMap = JSONObject.toJSONString(newChatMap);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(updateHistoryMap);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
    private void updateLocalHistoryFile(String messageValue) {
        ChatHistoryPersistentState.getInstance().stateValue = messageValue;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(messageValue);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // The tool window is only refreshed once init is false, no work is pending, and a refresh
        // was asked for. The same guard is repeated in the two history methods below.
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void getChatSessionHistory() {
        sendChatHistoryMessage();
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void getChatSessionHistoryByAgent(JSONObject jsonObjectMessage) {
        // The session list is fetched on a pooled thread, not the calling thread. Because of this,
        // the refresh check below may run before the list has been sent.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            sendChatHistoryListByAgent(jsonObjectMessage);
        });
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    public void sendChatHistoryListByAgent(JSONObject jsonObjectMessage) {
        try {
            long start = System.currentTimeMillis();
            JSONArray sessions = new JSONArray();
            Response response = CodeAgentKernelService.getInstance(myProject).getSession(jsonObjectMessage);
            // When the response or its body is missing, sessions stays an empty array, so an empty
            // list is still sent to the chat view.
            if (response != null && response.body() != null) {
                String responseStr = response.body().string();
                sessions = JSON.parseArray(responseStr);
                log.debug("getSessionList sessions: {}", responseStr);
            }
            log.info("getSessionList costTime: {}", System.currentTimeMillis() - start);
            List<JSONObject> result = filterNoSubAgent(sessions);
            updateQueueTaskStatus(result);

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_LIST.getType());
            // The X-Next-Cursor header is passed on as-is for paging. It is null when there was no
            // response, and the list is then empty.
            String xNextCursor = response != null ? response.header("X-Next-Cursor") : null;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", result);
            jsonObject.put("xNextCursor", xNextCursor);
            chatMessage.setValue(jsonObject.toString());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("getSessionList error: {}", e.getMessage());
        }
    }

    private void updateQueueTaskStatus(List<JSONObject> result) {
        Iterator<JSONObject> iterator = result.iterator();
        while (iterator.hasNext()) {
            JSONObject res = iterator.next();
            String sessionId = res.getString("id");
            // A session still in pollTaskIdMap whose queued task is not yet answering is reported
            // as busy, and its title comes from the first queued part. Only that first part is
            // read, and only when the parts array is not empty.
            if (pollTaskIdMap.containsKey(sessionId) && !pollTaskIdMap.get(sessionId).isAnswering()) {
                // 设置状态为busy
                JSONObject status = new JSONObject();
                status.put("type", "busy");
                res.put("status", status);

                QueueMessageInfo sessionHistory = pollTaskIdMap.get(sessionId);
                JSONArray partsArray = sessionHistory.getPartsArray();
                if (!partsArray.isEmpty()) {
                    JSONObject sessionTitle = (JSONObject) partsArray.get(0);
                    String title = sessionTitle.getString("text");
                    if (StringUtils.isNotBlank(title)) {
                        res.put("title", title);
                    }
                }
            } else if (queueSessionTitleCache.containsKey(sessionId)) {
                String title = getInstance(myProject).getQueueSessionTitleCache().get(sessionId);
                // 处理title为New session的情况
                String kernelTitle = res.getString("title");
                if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(kernelTitle) && kernelTitle.startsWith("New session")) {
                    res.put("title", title);
                }
            } else if (queueSessionTitleFullCache.containsKey(sessionId)) {
                String title = getInstance(myProject).getQueueSessionTitleFullCache().get(sessionId);
                // 处理title为New session的情况
                String kernelTitle = res.getString("title");
                if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(kernelTitle) && kernelTitle.startsWith("New session")) {
                    res.put("title", title);
                }
            } else if (StringUtils.isNotBlank(res.getString("title")) && res.getString("title").startsWith("New session")) {
                // 移除标题以"New session"开头的会话
                iterator.remove();
            }
        }
    }
    @NotNull
    public static List<JSONObject> filterNoSubAgent(JSONArray sessions) {
        List<JSONObject> result = new ArrayList<>();
        // An empty input gives an empty mutable list, never null. A null input throws here.
        if (!sessions.isEmpty()) {
            for (int i = 0; i < sessions.size(); i++) {
                JSONObject item = sessions.getJSONObject(i);
                // Any session that has a parentID key is dropped, whatever the value, so only
                // top-level sessions reach the history list. For example, three sessions where one
                // has parentID give a list of two.
                if (item.containsKey("parentID")) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }
}

/*
 * Base for editor chat menu actions. It decides when an action is enabled, reads the selected text
 * or a stored preview TextDetail, and builds two payloads: one shown in the chat window and one
 * sent to the server as a question. The sendPromptMessage overloads first check project trust and
 * the text. On the UI thread they then open the chat tool window and either post both payloads at
 * once, when the ChatMessageManager reports it is initialised, or hand them to setMessages.
 * getServerMessage and getTaskParameters read per-project ChatMessageManager state, such as the
 * webview question, module info and chosen model, to build extra server fields.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ChatBaseAction<T> extends MyAnAction {
    public ChatBaseAction(String text) {
        super(text);
    }

    @Override
    public void beforeActionPerformedUpdate(@NotNull AnActionEvent event) {
        // An untrusted project gets neither a re-check nor a notification.
        if (!TrustedProjects.isTrusted(event.getProject())) {
            return;
        }
        // 当menu显示后再次触发评估流程，更新menu状态
        if (!event.getPresentation().isEnabled()) {
            // A SUPPORTED result means the action has become usable, so nothing is reported. The
            // notification below calls getAvailable a second time, so its text comes from a fresh
            // evaluation.
            final ChatActionAvailableEnum available = ChatAvaliableUtil.getAvailable(event);
            switch (available) {
                case SUPPORTED:
                    return;
                // While chat is still initialising, the tool window is opened and the user is
                // still notified.
                case WAIT_CHAT_INIT:
                    // 显示chat窗口
                    ChatMessageUtil.showChatToolWindow(event.getProject());
                    break;
                default:
                    break;
            }
            // 不可用时提示用户原因
            NotificationUtil.info(event.getProject(),
                    PluginInfoUtils.getPluginName(),
                    ChatAvaliableUtil.getAvailable(event).getDescription(),
                    null);
        }
    }

    /**
     * Returns a mutable map of extra server fields. The isQueue key is only added, never set to
     * false, and only when needQueue is true, VersionUtil.isHc() holds, the queue is enabled and a
     * current model is chosen. Example: needQueue true and entry from the webview, but no stored
     * webview JSON, gives a map holding at most isQueue and no modelId.
     */
    public static Map<String, Object> getServerMessage(@NotNull Project project,
                                                       boolean needQueue) {
        final ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        Map<String, Object> message = new HashMap<>();
        String lastModelId = chatMessageManager.getCurrentSelectModelId();
        if (needQueue
                && VersionUtil.isHc()
                && chatMessageManager.isEnableQueue()
                && StringUtils.isNotBlank(lastModelId)
        ) {
            message.put("isQueue", true);
        }

        // Outside the webview path, modelId is always added, even when the current selection is
        // blank or null.
        if (!chatMessageManager.isEnterFromWebView()) {
            // 非webview进入的，只携带当前选择的模型
            message.put("modelId", lastModelId);
            return message;
        }

        final JSONObject jsonObjectFromWebview = chatMessageManager.getJsonObjectFromWebview();
        if (jsonObjectFromWebview == null) {
            return message;
        }

        // The question array and module info are added only when non-null and non-empty, so empty
        // values leave their keys absent.
        final JSONArray question = chatMessageManager.getQuestion();
        if (question != null && !question.isEmpty()) {
            message.put("value", question);
        }
        final JSONObject moduleInfo = chatMessageManager.getModuleInfo();
        if (moduleInfo != null && !moduleInfo.isEmpty()) {
            message.put("moduleInfo", moduleInfo);
        }

        // The webview's own model id wins over the current selection, which serves only as the
        // fallback.
        String modelId = chatMessageManager.getMyModelId();
        if (StringUtils.isNotBlank(modelId)) {
            message.put("modelId", modelId);
        } else {
            message.put("modelId", lastModelId);
        }

        String taskSource = chatMessageManager.getMyTaskSource();
        if (StringUtils.isNotBlank(taskSource)) {
            message.put("taskSource", taskSource);
        }
        return message;
    }

    /**
     * Wraps the single file context from getContexts under the key contexts.
     */
    public static Map<String, Object> getTaskParameters(@NotNull Project project, @NotNull TextDetail textDetail) {
        final JSONArray contexts = getContexts(project, textDetail);
        return new HashMap<String, Object>(1) {
            {
                put("contexts", contexts);
            }
        };
    }

    /**
     * Builds a one-element array that describes the selection as a workspace file context.
     */
    private static JSONArray getContexts(@NotNull Project project, @NotNull TextDetail textDetail) {
        final JSONObject fileContext = new JSONObject();
        fileContext.put("type", "file");
        fileContext.put("is_from_messages", false);
        // The name is the part after the last '/', so a path that uses other separators stays
        // whole.
        final String[] paths = textDetail.getPosition().getFilePath().split("/");
        fileContext.put("name", paths[paths.length - 1]);
        fileContext.put("path", FileUtil.getRelativeFilePath(textDetail.getPosition().getFilePath(), project));
        fileContext.put("in_workspace", true);
        final JSONObject lineRange = new JSONObject();
        // Both line numbers are stored plus one; a position with start 0 and end 4 is sent as 1 to
        // 5.
        lineRange.put("start", textDetail.getPosition().getStartLine() + 1);
        lineRange.put("end", textDetail.getPosition().getEndLine() + 1);
        fileContext.put("line_range", lineRange);
        fileContext.put("content", textDetail.getCompleteText());

        return new JSONArray(1) {
            {
                add(fileContext);
            }
        };
    }

    /**
     * Passes the enum's type string on to the String-task overload.
     */
    public static void sendPromptMessage(@NotNull AnActionEvent anActionEvent, @Nullable String selectText, MenuTaskEnum menuTaskEnum,
                                         @Nullable ChatMessage chatMessage, @Nullable ChatMessage serverMessage) {
        sendPromptMessage(anActionEvent, selectText, menuTaskEnum.getType(), chatMessage, serverMessage);
    }

    /**
     * Does nothing for an untrusted project or when validateSelectText rejects the text. Null
     * message objects are replaced with empty ones, so the lambda always has both.
     */
    public static void sendPromptMessage(@NotNull AnActionEvent anActionEvent, @Nullable String selectText, String task,
                                         @Nullable ChatMessage chatMessage, @Nullable ChatMessage serverMessage) {
        final Project project = anActionEvent.getProject();
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        if (!validateSelectText(selectText, project)) {
            return;
        }
        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }
        if (serverMessage == null) {
            serverMessage = new ChatMessage();
        }
        final ChatMessage messageToChat = chatMessage;
        final ChatMessage messageToServer = serverMessage;
        // Language and file path are read on the calling thread, before the deferred UI work, so
        // they reflect the editor state at the time of the click.
        final String language = ChatAvaliableUtil.getLanguageByActionEvent(anActionEvent);
        final String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        // 展示chat窗口
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(project);
            final ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            messageToChat.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            messageToChat.setValue(selectText);
            messageToChat.setMenuTask(task);
            messageToChat.setLanguage(language);
            messageToChat.setSlash(chatMessageManager.isSlash());
            // The chat payload takes its agent id from the server payload the caller prepared.
            messageToChat.setAgentId(messageToServer.getAgentId());

            messageToServer.setType(ChatMessageGetType.ADD_QUESTION.getType());
            messageToServer.setValue(selectText);
            messageToServer.setReAnswer(false);
            messageToServer.setMenuTask(task);
            messageToServer.setLanguage(language);
            messageToServer.setMessage(selectText);
            // utSingleClick is true only for the UT task.
            messageToServer.setUtSingleClick(MenuTaskEnum.UT.getType().equals(task));
            // The confidentiality flag comes from kiaRepoCheck on the selected file's path.
            messageToServer.setConfidential(ChatMessageUtil.kiaRepoCheck(project, filePath));
            // Once chat is initialised, module info is attached and both payloads go out now;
            // before that, setMessages receives both as JSON strings instead.
            if (chatMessageManager.isInit()) {
                messageToServer.setModuleInfo(chatMessageManager.getModuleInfo());
                chatMessageManager.sendChatMessage(JSON.toJSONString(messageToChat), false, false);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(messageToServer));
            } else {
                chatMessageManager.setMessages(JSON.toJSONString(messageToChat), JSON.toJSONString(messageToServer));
            }
            // Resets the slash flag and the stored webview JSON after each prompt.
            chatMessageManager.setSlash(false);
            chatMessageManager.setJsonObjectFromWebview(null);
        });
    }

    /**
     * Map-based variant. Its server payload is the caller's map and is modified in place. A null
     * project or an untrusted project stops it early.
     */
    public static void sendPromptMessage(@NotNull AnActionEvent anActionEvent, @Nullable TextDetail textDetail, MenuTaskEnum task,
                                         @Nullable ChatMessage chatMessage, @NotNull Map<String, Object> serverMessage) {
        final Project project = anActionEvent.getProject();
        if (project == null) {
            return;
        }
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        // The length and blank check is skipped for comment, explain and optimise tasks, and also
        // whenever textDetail is null.
        if (!(MenuTaskEnum.CODE_COMMENT == task
                || MenuTaskEnum.EXPLAIN == task
                || MenuTaskEnum.CODE_OPTIMIZE == task)) {
            if (textDetail != null && !validateSelectText(textDetail.getCompleteText(), project)) {
                return;
            }
        }
        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }
        // For UT, ChatAvaliableUtil.setMasterBody runs on the caller's map before the deferred
        // work.
        if (MenuTaskEnum.UT.equals(task)) {
            ChatAvaliableUtil.setMasterBody(serverMessage, anActionEvent);
        }
        final ChatMessage messageToChat = chatMessage;
        final Map<String, Object> messageToServer = serverMessage;
        final String language = ChatAvaliableUtil.getLanguageByActionEvent(anActionEvent);
        final String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        // 展示chat窗口
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(project);
            final ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            messageToChat.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            messageToChat.setMenuTask(task.getType());
            messageToChat.setLanguage(language);
            messageToChat.setSlash(chatMessageManager.isSlash());
            // The agentId entry is cast to String, so a value of another type throws
            // ClassCastException on the UI thread.
            messageToChat.setAgentId((String) messageToServer.get("agentId"));
            messageToChat.setModuleInfo(chatMessageManager.getModuleInfo());
            messageToChat.setQuestion(chatMessageManager.getQuestion());
            if (textDetail != null) {
                final TextPosition textPosition = textDetail.getPosition();
                messageToChat.setFilePath(FileUtil.getRelativeFilePath(textPosition.getFilePath(), project));
                messageToChat.setAbsolutePath(textPosition.getFilePathUrl());
                messageToChat.setValue(textDetail.getCompleteText());
                // The start and end lines are shown plus one, the same offset getContexts applies.
                messageToChat.setStartLine(textPosition.getStartLine() + 1);
                messageToChat.setEndLine(textPosition.getEndLine() + 1);

                // A value already in the map wins over the selection; for example, a webview
                // question set by getServerMessage is not replaced by the selected code.
                if (!messageToServer.containsKey("value")) {
                    messageToServer.put("value", textDetail.getCompleteText());
                }
            }

            messageToServer.put("type", ChatMessageGetType.ADD_QUESTION.getType());
            messageToServer.put("reAnswer", false);
            messageToServer.put("menuTask", task.getType());
            messageToServer.put("language", language);
            messageToServer.put("utSingleClick", MenuTaskEnum.UT.equals(task));
            messageToServer.put("is_confidential", ChatMessageUtil.kiaRepoCheck(project, filePath));
            // Unlike the String overload, this payload also carries the current model's maas type.
            messageToServer.put("maas_type", chatMessageManager.getCurrentSelectModelMaasType());

            if (chatMessageManager.isInit()) {
                messageToServer.put("moduleInfo", chatMessageManager.getModuleInfo());
                chatMessageManager.sendChatMessage(JSON.toJSONString(messageToChat), false, false);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(messageToServer));
            } else {
                chatMessageManager.setMessages(JSON.toJSONString(messageToChat), JSON.toJSONString(messageToServer));
            }
            // Here only the slash flag is reset; the webview JSON is left as it is.
            chatMessageManager.setSlash(false);
        });
    }

    /**
     * Packs the four arguments unchanged into a new map under fixed keys. Null arguments are
     * stored as null values, and nothing is converted.
     */
    public static Map<String, Object> convertPromptParamsToString(@Nullable TextDetail textDetail,
                                                                 MenuTaskEnum task,
                                                                 @Nullable ChatMessage chatMessage,
                                                                 @NotNull Map<String, Object> serverMessage) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("textDetail", textDetail);
        paramsMap.put("task", task);
        paramsMap.put("chatMessage", chatMessage);
        paramsMap.put("serverMessage", serverMessage);
        return paramsMap;
    }

    /**
     * Returns false for an invalid project, for null or blank text, or when
     * ChatMessageUtil.validateTextLength reports the text exceeds MAX_SENDMESSAGE_LENGTH;
     * otherwise it returns true.
     */
    public static boolean validateSelectText(@Nullable String selectText, Project project) {
        if (ProjectUtils.isInvalidProject(project)) {
            return false;
        }
        if (StringUtil.isEmptyOrSpaces(selectText)) {
            return false;
        }
        final boolean isTooLong = ChatMessageUtil.validateTextLength(project, selectText,
                ConstantUtil.MAX_SENDMESSAGE_LENGTH);
        if (isTooLong) {
            return false;
        }
        return true;
    }

    /**
     * 获取当前选中的文本。优先从事件中的editor获取，没有则使用当前选中的文本编辑器。如果都没有editor，则返回""
     */
    protected String getSelectText(@NotNull AnActionEvent anActionEvent) {
        final Project project = anActionEvent.getProject();
        if (project == null) {
            return StringUtils.EMPTY;
        }
        // 获取被选中文本
        Editor editor = anActionEvent.getData(PlatformDataKeys.EDITOR);
        if (editor == null) {
            final FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
            editor = fileEditorManager.getSelectedTextEditor();
        }
        if (editor == null) {
            return StringUtils.EMPTY;
        }
        // An editor with no selection yields null from getSelectedText, not an empty string, so
        // callers must handle both.
        final SelectionModel model = editor.getSelectionModel();
        return model.getSelectedText();
    }

    /**
     * A preview TextDetail stored in the manager takes priority over the editor. Unlike
     * getSelectText, this ignores the event's editor and reads only the selected text editor. It
     * returns null when there is no project or no editor.
     */
    @Nullable
    protected TextDetail getContextTextDetail(@NotNull AnActionEvent anActionEvent) {
        final Project project = anActionEvent.getProject();
        if (project == null) {
            return null;
        }
        final TextDetail previewTextDetail = ChatMessageManager.getInstance(project).getPreviewTextDetail();
        if (previewTextDetail != null) {
            return previewTextDetail;
        }
        final FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        final Editor editor = fileEditorManager.getSelectedTextEditor();
        if (editor == null) {
            return null;
        }
        return SelectUtil.getSelectedTextDetail(editor);
    }

    /**
     * Hidden in the project view popup and disabled without a project. The action is enabled when
     * entry came from the webview or availability is SUPPORTED or WAIT_CHAT_INIT. Any other
     * availability leaves it disabled, and beforeActionPerformedUpdate then reports the reason.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        final Presentation presentation = e.getPresentation();
        if ("ProjectViewPopup".equals(e.getPlace())) {
            presentation.setVisible(false);
            return;
        }
        final Project project = e.getProject();
        if (project == null) {
            presentation.setEnabled(false);
            return;
        }
        // getAvailable may be evaluated twice here, once per enum comparison.
        presentation.setEnabled(ChatMessageManager.getInstance(project).isEnterFromWebView()
                || ChatActionAvailableEnum.SUPPORTED.equals(ChatAvaliableUtil.getAvailable(e))
                || ChatActionAvailableEnum.WAIT_CHAT_INIT.equals(ChatAvaliableUtil.getAvailable(e)));
    }
}

/*
 * Holds the per-project state of an inline chat edit session and connects it to the embedded HTML
 * panel. initPanel builds the panel and opens a message-bus connection that forwards theme changes
 * and re-runs the inline edit action when the file of the last chat is reopened; refreshPanel
 * disposes both before rebuilding them. The diff lists are mutable and shared through their
 * getters: setInitialDiffs reports render output, recordUserBehavior turns the accepted diffs into
 * line counts and vote/accept telemetry, and clearDiffCache empties them all. Every post/update
 * method forwards to the panel only when one exists, so before initPanel they do nothing.
 */
package com.huawei.snap.chat.inline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBusConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looked up as a project service through getInstance; implementing Disposable lets dispose remove
 * a shown panel and drop the message-bus subscriptions.
 */
public class InlineChatService implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(InlineChatService.class);

    /**
     * 当前请求ID，用于上报
     */
    private String requestId;
    /**
     * 上一次输入的prompt
     */
    private String lastInput = "";
    /**
     * 上一次插入内容的文件
     */
    private VirtualFile lastChatOwnerFile;
    /**
     * 上一次插入到代码仓的内容
     */
    private String lastTextToInsert;
    /**
     * 重新生成的代码候选
     */
    private ArrayList<String> regenerates = new ArrayList<>();
    /**
     * 重新生成选择的代码角标，-1表示没有选择
     */
    private int selectedRegenIndex = -1;
    /**
     * 选中的文本信息
     */
    private TextDetail initialText = null;
    /**
     * 生成的代码文本和原始文本的diff信息
     */
    private ArrayList<DiffInfo> initialDiffs = new ArrayList<>();
    /**
     * 当前预览到编辑器中的diff信息
     */
    private ArrayList<DiffInfo> currentDiffs = new ArrayList<>();

    /**
     * 当前项目对象
     */
    private Project project;

    /**
     * 有效accept的diff信息
     */
    private ArrayList<DiffInfo> lastAcceptedDiffs = new ArrayList<>();

    /**
     * 上一次拒绝的diff信息
     */
    private ArrayList<DiffInfo> lastDeclinedDiffs = new ArrayList<>();

    /**
     * Reset to true by clearDiffCache; otherwise changed only through setInitialDiff by callers.
     */
    private boolean isInitialDiff = true;

    private boolean isReplacing = false;

    private MessageBusConnection messageBusConnection;

    /**
     * Defaults to the EditSelection question type string until a caller sets another.
     */
    private String questionType = InlineChatQuestionType.EditSelection.getType();

    private InlineChatHTMLPanel panel;

    /**
     * Starts as "input"; only stored and returned here.
     */
    private String lastWebStatus = "input";

    public InlineChatService(Project project) {
        this.project = project;
    }

    public static InlineChatService getInstance(Project project) {
        return project.getService(InlineChatService.class);
    }

    public boolean isCefBrowserAvailable() {
        // True only when a panel exists and its browser already has a non-blank URL loaded.
        return isPanelAvailable() && StringUtils.isNotBlank(panel.getCefBrowser().getURL());
    }

    /**
     * 判断内嵌面板是否可用
     * @return true:可用
     */
    public boolean isPanelAvailable() {
        return panel != null;
    }

    /**
     * 判断内嵌面板是否处于聚焦状态
     * @return true:聚焦
     */
    public boolean isInlineChatFocused() {
        return isPanelAvailable() && panel.getCefBrowser().getUIComponent().isFocusOwner();
    }

    /**
     * 判断内嵌面板是否在编辑器中显示
     * @return true:显示
     */
    public boolean isInlineChatShown() {
        // Counts as shown when the panel component has been added to a parent container.
        return isPanelAvailable() && panel.getComponent().getParent() != null;
    }

    /**
     * 判断内嵌对话是否正在生成
     * @return true:正在生成中
     */
    public boolean isInlineChatGenerating() {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        ChatInStreamParameters parameters = chatMessageManager.getLastChatInStreamParameters();
        // A null stream parameter set or body gives false, so generation is reported only for an
        // unfinished stream whose task is the inline chat task.
        return !chatMessageManager.isDone()
                && parameters != null
                && parameters.body != null
                && MenuTaskEnum.IN_LINE_CHAT.getType().equals(parameters.body.getTask());
    }

    public void initPanel() {
        this.panel = new InlineChatHTMLPanel(project);
        // Fixed starting size of 610 by 104 at the origin; the background comes from the current
        // editor scheme so the panel matches the editor.
        this.panel.getComponent().setBounds(0, 0, 610, 104);
        this.panel.getComponent().setBackground(EditorColorsManager.getInstance().getSchemeForCurrentUITheme().getDefaultBackground());
        // 监听主题修改的事件
        this.messageBusConnection = ApplicationManager.getApplication().getMessageBus().connect();
        // On a look-and-feel change the new editor theme colour is sent to the web page first,
        // then the Swing background is repainted.
        this.messageBusConnection.subscribe(LafManagerListener.TOPIC, lafManager -> {
            panel.postMessage(ChatMessagePostType.THEME_CHANGE.getType(), UiUtils.getEditorThemeColor());
            log.debug("send themeChanged message success, project: {}, themeColor: {}", project.getName(), UiUtils.getEditorThemeColor());
            // 修改内嵌面板的背景色
            panel.updateBackgroundColor();
        });

        // The project-level connection takes the application connection as its parent disposable,
        // so disposing messageBusConnection also ends this file-editor subscription.
        project.getMessageBus().connect(this.messageBusConnection).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override
            public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
                // 重新打开上次对话所属的文件时，重新触发内嵌编辑动作
                if (null != getLastChatOwnerFile() && file.equals(getLastChatOwnerFile())) {
                    // Runs only when the reopened file equals the recorded owner file; with no
                    // owner file recorded nothing happens.
                    ActionUtil.executeInlineChatAction("code.chat.inline.edit");
                }
            }
        });
    }

    /**
     * Without disposing first, each refresh would leave the old listeners posting to the old
     * panel; a panel that is already disposed is not disposed again.
     */
    public void refreshPanel() {
        // 先销毁之前的Panel和消息订阅
        if (null != this.panel && !this.panel.isDisposed()) {
            this.panel.dispose();
        }
        if (null != this.messageBusConnection) {
            Disposer.dispose(this.messageBusConnection);
        }
        initPanel();
    }

    /**
     * Reports the outcome of an inline edit: totals come from initialDiffs, accepted lines from
     * lastAcceptedDiffs plus, when insertInitialText is false, currentDiffs; both are flattened by
     * calcDiffLines.
     */
    public void recordUserBehavior(boolean insertInitialText, String lastAcceptContent) {
        // 没有插入内容时不埋点
        if (null == this.lastTextToInsert) {
            return;
        }
        // 实际插入到代码库的行
        List<String> totalLines = calcDiffLines(initialDiffs);

        // 根据insertInitialText这个字段，判定是否使用最后的接受的diff
        List<DiffInfo> acceptDiffs = lastAcceptedDiffs;
        // acceptDiffs is the same list object as lastAcceptedDiffs, so this append also changes
        // the field until clearDiffCache empties it.
        if (!insertInitialText) {
            acceptDiffs.addAll(currentDiffs);
        }
        // 插入的行
        List<String> acceptLines = calcDiffLines(acceptDiffs);

        // 上报行数
        DevelopBehaviorService.getInstance(project).updateInlineChatCodeLines(acceptLines);

        // 仓内采纳数据上报
        VoteAnswerData data = new VoteAnswerData();
        data.setResponseId(ChatMessageManager.getInstance(project).getAnswerId());
        data.setFilePath(FileUtil.getRelativeFilePath(project));
        data.setTotalLines(totalLines.size());
        // Lines are joined with "\n", so separators are counted: lines "ab" and "c" give "ab\nc",
        // 4 characters.
        data.setTotalCodeCharacters(String.join("\n", totalLines).length());
        // An empty accepted set is reported as DISLIKE with zero counts; any accepted line makes
        // it LIKE with action INSERT.
        if (acceptLines.isEmpty()) {
            data.setRating("DISLIKE");
            data.setAction(null);
            data.setAcceptLines(0);
            data.setAcceptedCodeCharacters(0);
        } else {
            data.setRating("LIKE");
            data.setAction("INSERT");
            data.setAcceptLines(acceptLines.size());
            data.setAcceptedCodeCharacters(String.join("\n", acceptLines).length());
        }
        DottingService.getInstance(project).postAfterVoteForAnswer(data);
        // Here the request id is the chat manager's answer id, while the CodeHub record below uses
        // this.requestId.
        AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(ChatMessageManager.getInstance(project).getAnswerId())
                .acceptLines(String.valueOf(acceptLines.size()))
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .build();
        // Same empty/non-empty split as the vote above: reject with no content, or accept with
        // content and diff details.
        if (acceptLines.isEmpty()) {
            acceptInfo.setAcceptType(AcceptType.INLINE_EDIT_REJECT.name());
        } else {
            acceptInfo.setAcceptType(AcceptType.INLINE_EDIT_ACCEPT.name());
            acceptInfo.setAcceptContent(lastAcceptContent);
            // extraParams
            JSONObject extraParams = new JSONObject();
            extraParams.put("diffInfo", getExtraDiffInfo(acceptDiffs));
            acceptInfo.setExtraParams(extraParams.toJSONString());
            // The file is whichever one is being edited at report time.
            VirtualFile file = FileUtil.getCurrentEditFile(project);

            // 记录插入代码的内容和diff
            CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(this.requestId, lastAcceptContent, file, getExtraDiffInfo(acceptDiffs));
        }
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * Lists are cleared in place, so references earlier taken from the getters also become empty.
     */
    public void clearDiffCache() {
        // 重置所有diff缓存
        this.setInitialDiff(true);
        this.getInitialDiffs().clear();
        this.getCurrentDiffs().clear();
        this.getLastAcceptedDiffs().clear();
        this.getLastDeclinedDiffs().clear();
    }

    /**
     * 判断当前是否启用了内嵌面板
     */
    public static boolean isEnabled() {
        return VersionUtil.enableInlineChat();
    }

    /**
     * Copies into the existing list instead of swapping the reference, so holders of
     * getCurrentDiffs see the new entries.
     */
    public void setCurrentDiffs(List<DiffInfo> diffInfos) {
        this.currentDiffs.clear();
        this.currentDiffs.addAll(diffInfos);
    }

    /**
     * Also reports render output using requestId and lastTextToInsert, so those should be set
     * before this call.
     */
    public void setInitialDiffs(List<DiffInfo> diffInfos) {
        this.initialDiffs.clear();
        this.initialDiffs.addAll(diffInfos);
        // 生成结果之后，上报chatRenderOutput数据
        DottingService.getInstance(project).updateInlineChatRenderOutput(requestId, lastTextToInsert, this.calcDiffLines(this.initialDiffs).size(), getExtraDiffInfo(this.initialDiffs));
    }

    public ArrayList<String> calcTotalDiffLines() {
        return this.calcDiffLines(this.initialDiffs);
    }

    /**
     * 判断当前代码是否发生修改，如果没修改对其进行提示
     * @param responseCode 原始返回代码
     * @param project 当前项目对象
     */
    public void checkResponseCode(String responseCode, Project project) {
        // A blank response never shows the no-change tip.
        if (StringUtils.isBlank(responseCode)) {
            return;
        }
        // 相等不隐藏Tips
        boolean isEquals = responseCode.equals(initialText.getCompleteText());
        // 不相等时去除末尾的换行后再比较
        if (!isEquals) {
            // Only one trailing line break is removed: "a\r\n" and "a\n" both become "a", but
            // "a\n\n" becomes "a\n" and still differs from "a".
            if (responseCode.endsWith("\r\n")) {
                // 去除末尾的回车换行
                responseCode = responseCode.substring(0, responseCode.length() - 2);
            } else if (responseCode.endsWith("\n") || responseCode.endsWith("\r")) {
                // 去除末尾的单个换行或回车
                responseCode = responseCode.substring(0, responseCode.length() - 1);
            }
            isEquals = responseCode.equals(initialText.getCompleteText());
        }

        // 代码仓内代码和原始代码内容相同，发送到webview进行提示
        if (isEquals) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.SHOW_NO_DIFF_TIPS.getType());

            postRawMessage(JSON.toJSONString(chatMessage));
        }
    }

    /**
     * Added and updated diffs contribute their right side, deleted ones their left side, other
     * change types nothing. split("\n") drops trailing empty parts: "a\nb\n" gives 2 lines, while
     * an empty side still gives 1 empty line.
     */
    public ArrayList<String> calcDiffLines(List<DiffInfo> diffInfos) {
        ArrayList<String> diffLines = new ArrayList<>();
        diffInfos.forEach(diff -> {
            switch (diff.getChangeType()) {
                case ADDED:
                case UPDATED:
                    diffLines.addAll(Arrays.asList(diff.getRight().split("\n")));
                    break;
                case DELETED:
                    diffLines.addAll(Arrays.asList(diff.getLeft().split("\n")));
                    break;
                default:
                    break;
            }
        });
        return diffLines;
    }

    /**
     * Clears the diff state, removes any diff rendering from the selected editor, then inserts
     * text again; the project parameter is used here instead of the field.
     */
    public void resetSelectedText(String text, Project project) {
        this.clearDiffCache();
        // 获取当前选中的编辑器
        Editor selectedTextEditor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (null != selectedTextEditor) {
            // 移除编辑器中的diff展示
            InlineChatHtml.removeDiff(selectedTextEditor);
        }
        // 重新插入原始文本
        InlineChatHtml.insertTextFormatted(text, project, true);
    }

    /**
     * 获取diff信息对应的额外参数
     * 参数格式：
     * MODIFY:
     * {"modified": true, count: count(after), before: {}, after: {}}
     * DELETE:
     * {"removed": true, count: count(value), value: {}}
     * ADD:
     * {"added": true, count: count(value), value: {}}
     * @param diffInfos diff信息
     */
    public List<JSONObject> getExtraDiffInfo(List<DiffInfo> diffInfos) {
        // Null or empty input gives an empty list.
        List<JSONObject> extraDiffInfos = new ArrayList<>();
        if (null == diffInfos || diffInfos.isEmpty()) {
            return extraDiffInfos;
        }
        // One object per diff in order; a change type outside the three cases still adds an empty
        // object, so the result size always equals the input size.
        diffInfos.forEach(diffInfo -> {
            JSONObject extraDiffInfo = new JSONObject();
            switch (diffInfo.getChangeType()) {
                case DELETED:
                    String value = diffInfo.getLeft();
                    extraDiffInfo.put("removed", true);
                    // For a value of "x\ny" the count is 2.
                    extraDiffInfo.put("count", value.split("\n").length);
                    extraDiffInfo.put("value", value);
                    break;
                case UPDATED:
                    String before = diffInfo.getLeft();
                    String after = diffInfo.getRight();
                    extraDiffInfo.put("modified", true);
                    // For updates the count is taken from the new text only.
                    extraDiffInfo.put("count", after.split("\n").length);
                    extraDiffInfo.put("before", before);
                    extraDiffInfo.put("after", after);
                    break;
                case ADDED:
                    value = diffInfo.getRight();
                    extraDiffInfo.put("added", true);
                    extraDiffInfo.put("count", value.split("\n").length);
                    extraDiffInfo.put("value", value);
                    break;
                default:
                    break;
            }
            extraDiffInfos.add(extraDiffInfo);
        });
        return extraDiffInfos;
    }

    /**
     * 设置extraParams参数
     * @param extraParams extraParams参数
     * @param inlineChatQuestionType 内嵌面板问题类型，用于dot统计的区分
     */
    public void addExtraParams(JSONObject extraParams, String inlineChatQuestionType) {
        // Replaces any existing sceneMapping entry; the question type goes into both cardtype and
        // tertiary.
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("cardtype", inlineChatQuestionType);
        sceneMapping.put("tertiary", inlineChatQuestionType);
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "code-completion");
        sceneMapping.put("secondary", "inline-chat");
        sceneMapping.put("source", "云计算BU/云服务产品部/数字化平台部/软件开发生产线开发部");
        extraParams.put("sceneMapping", sceneMapping);
    }

    /**
     * 发送原始消息给web端
     * @param message message
     */
    public void postRawMessage(String message) {
        // Does nothing before initPanel has created a panel.
        if (isPanelAvailable()) {
            panel.postRawMessage(message);
        }
    }

    /**
     * 发送自定义消息给web端
     * @param type postType
     */
    public void postMessage(String type) {
        if (isPanelAvailable()) {
            panel.postMessage(type);
        }
    }

    /**
     * 发送自定义消息给web端
     * @param type postType
     * @param value data
     */
    public void postMessage(String type, String value) {
        if (isPanelAvailable()) {
            panel.postMessage(type, value);
        }
    }

    /**
     * 发送自定义消息给web端
     * @param type postType
     * @param value data
     */
    public void postMessage(String type, Object value) {
        if (isPanelAvailable()) {
            panel.postMessage(type, value);
        }
    }

    /**
     * 更新web端的分页信息
     * @param show 是否显示pagination
     * @param total 总数
     * @param current 当前索引
     */
    public void updatePagination(boolean show, int total, int current) {
        if (isPanelAvailable()) {
            panel.updatePagination(show, total, current);
        }
    }

    /**
     * 在web端展示生成的结果
     */
    public void showResults() {
        if (isPanelAvailable()) {
            // The web page treats the "generateFinish" message as the signal to show results.
            panel.postMessage("generateFinish");
        }
    }

    public void updateBackgroundColor() {
        // Has no null check, so it must only be called after initPanel.
        panel.updateBackgroundColor();
    }

    @Override
    public void dispose() {
        // 移除正在展示的基础内嵌面板
        if (isInlineChatShown()) {
            // Removal is attempted only while the panel has a parent, i.e. is shown in an editor.
            panel.removeFromEditor(panel.getEditor());
        }
        // 取消消息订阅
        if (null != this.messageBusConnection) {
            // Disposing this connection also ends the child file-editor subscription made in
            // initPanel.
            Disposer.dispose(this.messageBusConnection);
        }
    }

    public void setPanel(InlineChatHTMLPanel panel) {
        this.panel = panel;
    }

    public InlineChatHTMLPanel getPanel() {
        return panel;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getLastInput() {
        return lastInput;
    }

    public void setLastInput(String lastInput) {
        this.lastInput = lastInput;
    }

    public VirtualFile getLastChatOwnerFile() {
        return lastChatOwnerFile;
    }

    public void setLastChatOwnerFile(VirtualFile lastChatOwnerFile) {
        this.lastChatOwnerFile = lastChatOwnerFile;
    }

    public String getLastTextToInsert() {
        return lastTextToInsert;
    }

    public void setLastTextToInsert(String lastTextToInsert) {
        this.lastTextToInsert = lastTextToInsert;
    }

    public ArrayList<String> getRegenerates() {
        return regenerates;
    }

    public void setRegenerates(ArrayList<String> regenerates) {
        this.regenerates = regenerates;
    }

    public int getSelectedRegenIndex() {
        return selectedRegenIndex;
    }

    public void setSelectedRegenIndex(int selectedRegenIndex) {
        this.selectedRegenIndex = selectedRegenIndex;
    }

    public TextDetail getInitialText() {
        return initialText;
    }

    public void setInitialText(TextDetail initialText) {
        this.initialText = initialText;
    }

    public ArrayList<DiffInfo> getInitialDiffs() {
        return initialDiffs;
    }

    public ArrayList<DiffInfo> getCurrentDiffs() {
        return currentDiffs;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public ArrayList<DiffInfo> getLastAcceptedDiffs() {
        return lastAcceptedDiffs;
    }

    public ArrayList<DiffInfo> getLastDeclinedDiffs() {
        return lastDeclinedDiffs;
    }

    public boolean isInitialDiff() {
        return isInitialDiff;
    }

    public void setInitialDiff(boolean initialDiff) {
        isInitialDiff = initialDiff;
    }

    public boolean isReplacing() {
        return isReplacing;
    }

    public void setReplacing(boolean replacing) {
        isReplacing = replacing;
    }

    public MessageBusConnection getMessageBusConnection() {
        return messageBusConnection;
    }

    public void setMessageBusConnection(MessageBusConnection messageBusConnection) {
        this.messageBusConnection = messageBusConnection;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getLastWebStatus() {
        return lastWebStatus;
    }

    public void setLastWebStatus(String lastWebStatus) {
        this.lastWebStatus = lastWebStatus;
    }
}

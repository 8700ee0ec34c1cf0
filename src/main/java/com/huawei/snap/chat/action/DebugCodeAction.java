/*
 * Adds an editor action that asks the chat to debug the selected code, shown only when the version
 * checks and the beta code-debug setting allow it. When run from the editor, actionPerformed reads
 * the selection, its file paths and its line range, and stores the selection in the project's
 * ChatMessageManager. When run from the web view it sends empty fields instead.
 * sendDebugCodeMessage then checks text lengths, builds a debug-card chat message from manager
 * state and delivers it on the UI thread. Other code can call the public overload to send a
 * ready-made CodeDebugModel.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.model.chatmessage.CodeDebugChatMessage;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * code debug action
 *
 */
public class DebugCodeAction extends ChatBaseAction {
    private static final Logger log = LoggerFactory.getLogger(DebugCodeAction.class);

    /**
     * DebugCodeAction
     */
    DebugCodeAction() {
        super(I18nBundle.message("debug.code.action.text"));
    }

    /**
     * code debugging is only supported in hcs
     *
     * @return boolean
     */
    public static boolean isSupport() {
        // Both checks must pass: the build must report isHcs, and PluginInfoUtils must not report
        // the DevEco variant.
        return VersionUtil.isHcs() && !PluginInfoUtils.isDevEcoVersion();
    }

    /**
     * is enable
     *
     * @return boolean
     */
    public static boolean isEnable() {
        // Even where the feature is supported, it stays off until the beta code-debug switch is
        // set in the persisted settings.
        return isSupport() && CodeElfPersistentState.getInstance().betaCodeDebugSwitch;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // When the feature is disabled the action is hidden rather than greyed out; otherwise the
        // base class decides its presentation.
        if (isEnable()) {
            super.update(e);
        } else {
            e.getPresentation().setVisible(false);
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        // These defaults are sent unchanged when the action comes from the web view, because only
        // the editor branch fills them.
        String selectText = "";
        String filePath = "";
        String absolutePath = "";
        Integer startLine = null;
        Integer endLine = null;
        boolean isEnterFromWebView = ChatMessageManager.getInstance(project).isEnterFromWebView();
        if (!isEnterFromWebView) {
            // Without a usable editor selection the action does nothing.
            TextDetail textDetail = SelectUtil.getSelectedTextDetail(event.getData(CommonDataKeys.EDITOR));
            if (textDetail == null) {
                return;
            }
            selectText = textDetail.getCompleteText();
            absolutePath = textDetail.getPosition().getFilePathUrl();
            filePath = FileUtil.getRelativeFilePath(absolutePath, project);
            startLine = textDetail.getPosition().getStartLine() + 1;
            endLine = textDetail.getPosition().getEndLine() + 1;
            // The selection becomes the manager's preview, and any earlier web view JSON is
            // cleared.
            ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
        // The debug log is sent empty. The web view flag also decides whether module info is
        // attached.
        this.sendDebugCodeMessage(project,
            new CodeDebugModel(selectText, "", language, false, filePath, startLine, endLine, absolutePath),
            isEnterFromWebView);
    }

    private static void sendDebugCodeMessage(Project project, CodeDebugModel codeDebugModel,
        boolean needModuleInfo) {
        // A null model is logged and dropped, with nothing shown to the user.
        if (codeDebugModel == null) {
            log.error("codeDebugModel is null");
            return;
        }
        // validateTextLength returns true when the text is over its limit. The non-short-circuit
        // |= runs both checks, so code and log are each validated against their own maximum.
        boolean isTooLong = ChatMessageUtil.validateTextLength(project, codeDebugModel.getDebugCode(),
            ConstantUtil.MAX_SENDMESSAGE_LENGTH);
        isTooLong |= ChatMessageUtil.validateTextLength(project, codeDebugModel.getDebugLog(),
            ConstantUtil.MAX_DEBUG_LOG_LENGTH);
        if (isTooLong) {
            return;
        }
        // The card carries the manager's current slash flag, agent id and question at the moment
        // of sending.
        CodeDebugChatMessage messageToChat = new CodeDebugChatMessage();
        messageToChat.setType(ChatMessagePostType.SHOW_DEBUG_CARD.getType());
        messageToChat.setCodeDebugModel(codeDebugModel);
        messageToChat.setSlash(ChatMessageManager.getInstance(project).isSlash());
        messageToChat.setAgentId(ChatMessageManager.getInstance(project).getMyAgentId());
        messageToChat.setQuestion(ChatMessageManager.getInstance(project).getQuestion());
        if (needModuleInfo) {
            messageToChat.setModuleInfo(ChatMessageManager.getInstance(project).getModuleInfo());
        }
        // The remaining steps run later on the UI thread: the tool window is opened and the
        // confidential flag is computed from the model's file path.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(project);
            messageToChat.setConfidential(ChatMessageUtil.kiaRepoCheck(project, codeDebugModel.getFilePath()));
            // If the manager reports done, the message is sent at once; otherwise it is passed to
            // setMessages.
            if (ChatMessageManager.getInstance(project).isDone()) {
                ChatMessageManager.getInstance(project)
                    .sendChatMessage(JSON.toJSONString(messageToChat), false, false);
            } else {
                ChatMessageManager.getInstance(project)
                    .setMessages(JSON.toJSONString(messageToChat), null);
            }
        });
    }

    /**
     * send debug code message
     *
     * @param project project
     * @param codeDebugModel codeDebugModel
     */
    public static void sendDebugCodeMessage(Project project, CodeDebugModel codeDebugModel) {
        // External callers never attach module info.
        sendDebugCodeMessage(project, codeDebugModel, false);
    }
}

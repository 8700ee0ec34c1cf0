/*
 * Project-view context action that adds selected non-picture files to the chat context. update()
 * decides visibility and caches the project and filtered file list in fields, which
 * actionPerformed later reads, so update must have run first. actionPerformed checks each file
 * against a limit that depends on the current agent, sends accepted files as
 * CONTEXT_ADD_FILE_TO_CHAT JSON messages and warns once if any were skipped. Subclasses override
 * isSupport and isFolder to change which entries qualify and how they are flagged.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddFileToChatAction extends MyAnAction {
    /**
     * Both fields are written by update and read by actionPerformed and by subclass overrides.
     */
    Project project;
    List<VirtualFile> virtualFiles;

    AddFileToChatAction() {
        super(I18nBundle.message("add.file.to.chat"));
    }

    AddFileToChatAction(String text) {
        super(text);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Outside the project-view popup the action is hidden and the cached fields are left as
        // they were.
        if (!"ProjectViewPopup".equals(e.getPlace())) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        project = e.getProject();
        if (project == null) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        VirtualFile[] files = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(e.getDataContext());
        if (files == null || files.length == 0) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        // Picture files are dropped and the isSupport hook decides the rest; an empty result hides
        // the action.
        virtualFiles = Arrays.stream(files)
                        .filter(f -> f != null && !FileUtil.isSupportPictureType(f) && isSupport(f))
                        .collect(Collectors.toList());
        e.getPresentation().setEnabledAndVisible(!virtualFiles.isEmpty());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Uses the project cached by update, not the one from this event.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        String currentAgentId = ChatMessageManager.getInstance(project)
                .getCurrentAgentId();
        int maxContentFileSize = ChatMessageManager.getInstance(project).getMaxContentFileSize();
        boolean isDefaultAgent = AgentUtil.isDefaultAgent(currentAgentId);
        boolean isCodeAgent = AgentUtil.isCodeAgent(currentAgentId);
        // The default agent compares a token count against the truncate length; every other agent
        // compares character length against the max content file size.
        long maxInput = isDefaultAgent
                ? ChatMessageManager.getInstance(project).getMaxTruncateLength() : maxContentFileSize;
        int skipped = 0;
        for (VirtualFile file : virtualFiles) {
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
            // A file with no text document can still be added by a code agent if it is a supported
            // attachment type; otherwise it counts as skipped.
            if (document == null) {
                if (isCodeAgent && FileUtil.isSupportAttachmentType(file)) {
                    addFileToChat(file);
                } else {
                    skipped++;
                }
                continue;
            }
            // A code agent adds every text file without a token check. Another agent that is not
            // the default one is limited by the text length against the max content file size; with
            // no agent chosen yet the file is skipped.
            boolean isWithinLimit = isDefaultAgent
                    ? CalculationTokenUtil.calculationTokens(document.getText()) <= maxInput
                    : StringUtils.isNotEmpty(currentAgentId) && document.getTextLength() <= maxInput;
            // Example: with the default agent and a truncate length of 4000, a file of 5000 tokens
            // fails the limit and is skipped.
            if (isWithinLimit || isCodeAgent) {
                addFileToChat(file);
            } else {
                skipped++;
            }
        }

        // One warning covers all skipped files; the default agent gets the token-limit text,
        // others get the size-limit text with maxContentFileSize.
        if (skipped > 0) {
            String msg = isDefaultAgent
                    ? I18nBundle.message("select.text.token.limit")
                    : I18nBundle.message("add.file.to.chat.reach.limit", maxContentFileSize);
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), msg, null);
        }
    }

    /**
     * The base rule accepts any non-directory entry.
     */
    boolean isSupport(VirtualFile virtualFile) {
        return virtualFile != null && !virtualFile.isDirectory();
    }

    /**
     * Hook that subclasses override to send entries flagged as folders.
     */
    boolean isFolder() {
        return false;
    }

    /**
     * Builds a JSON value with the project-relative path, folder flag, file URL and text length,
     * wraps it with the add-file message type and posts it to the chat.
     */
    void addFileToChat(VirtualFile file) {
        JSONObject valueObject = new JSONObject();
        valueObject.put("filePath", FileUtil.getRelativeFilePath(file, project));
        valueObject.put("isFolder", isFolder());
        valueObject.put("absolutePath", file.getUrl());
        // Stays -1 for folders and for files without a text document.
        int fileLength = -1;
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
        if (!isFolder() && document != null) {
            fileLength = document.getTextLength();
        }
        valueObject.put("fileLength", fileLength);
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("type", ChatMessagePostType.CONTEXT_ADD_FILE_TO_CHAT.getType());
        chatMessage.put("value", valueObject);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
}

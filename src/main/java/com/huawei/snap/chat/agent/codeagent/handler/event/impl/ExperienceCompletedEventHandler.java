/*
 * On an experience.task.completed event whose properties mark completed as true, shows an IDE info
 * notification with two actions. The first only dismisses the balloon; the second opens the file
 * named by filePath in the editor and then dismisses it. Events without completed set to true
 * produce no notification.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.skills.SkillSetting;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperienceCompletedEventHandler extends SessionEventHandler{
    private static final Logger log = LoggerFactory.getLogger(ExperienceCompletedEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        // Obtained from properties
        JSONObject properties = jsonRes.getJSONObject("properties");
        // If the event has no properties object, onTaskCompleted throws on the first lookup, and
        // handle reports that as a failure.
        onTaskCompleted(properties, kernelService.getProject());
    }

    public void onTaskCompleted(JSONObject properties, Project project){
        List<NotificationAction> listener = new ArrayList<>();
        // getBooleanValue yields false when the key is absent or null, so a payload without
        // "completed" returns early and the unboxing below never meets null.
        Boolean completed = properties.getBooleanValue("completed");
        if(!completed){
            return;
        }
        // Captured for the action callback, which may fire much later. The path is resolved only
        // then, and the editor opens only if the file exists at that moment.
        final String filePath = properties.getString("filePath");
        listener.add(new NotificationAction(I18nBundle.message("check.back.later")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                Balloon balloon = notification.getBalloon();
                if (balloon != null && !balloon.isDisposed()) {
                    balloon.hide(true);
                }
            }
        });
        listener.add(new NotificationAction(I18nBundle.message("experience.reflection.task")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // The lookup and file open are posted with invokeLater while the balloon is hidden
                // right away, so the balloon can close before the file opens.
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                    if(fileByPath != null && fileByPath.exists()) {
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        SkillSetting.refreshOpenFiles();
                    }
                });
                Balloon balloon = notification.getBalloon();
                if (balloon != null && !balloon.isDisposed()) {
                    balloon.hide(true);
                }
            }
        });
        NotificationUtil.infos(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("experience.reflection.task.complete"), listener);
    }

    @Override
    public Set<String> getEventType() {
        return Set.of("experience.task.completed");
    }
}

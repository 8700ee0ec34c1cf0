package com.huawei.snap.chat.skills;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Skill X中心服务接口
 * 提供查询和下载SkillX中心Skills的功能
 */
public interface SkillXCenterService {

    /**
     * 获取Skill X中心服务实例
     *
     * @return SkillXCenterService实例
     */
    static @NotNull SkillXCenterService getInstance() {
        // This is an application-level service, so one instance is shared by all projects; the
        // project is passed in on each call instead.
        return ApplicationManager.getApplication().getService(SkillXCenterService.class);
    }

    /**
     * 查询并下载SkillX中心中的Skills
     *
     * @param project 当前项目
     * @param keyword 查询关键词
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @throws IOException 当下载过程中发生IO错误时抛出
     */
    void queryAndDownloadSkill(Project project, String keyword, int pageNum, int pageSize) throws IOException;
}

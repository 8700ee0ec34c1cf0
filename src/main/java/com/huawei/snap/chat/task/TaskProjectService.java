/*
 * Project service that works out and creates the folder for project-level tasks:
 * getProjectTaskPath builds base path, then the project-level root name, then agents, and init
 * creates every missing folder along that path.
 */
package com.huawei.snap.chat.task;

import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 项目级 task（子 agent）目录的服务：&lt;项目&gt;/&lt;项目级根目录&gt;/agents
 */
public class TaskProjectService {
    private static final Logger log = LoggerFactory.getLogger(TaskProjectService.class);

    private final Project project;

    public TaskProjectService(Project project) {
        this.project = project;
    }

    public static TaskProjectService getInstance(Project project) {
        return project.getService(TaskProjectService.class);
    }

    /**
     * 初始化项目级 task 目录（不存在时创建）
     *
     * @throws IOException 目录创建失败
     */
    public void init() throws IOException {
        Path taskPath = getProjectTaskPath(project);
        // Null means no project or a project without a base path; init then only logs a warning
        // and creates nothing.
        if (taskPath == null) {
            log.warn("Invalid project or base path");
            return;
        }
        // createDirectories also makes missing parents; the existence check skips it when the
        // folder is already there.
        if (Files.notExists(taskPath)) {
            Files.createDirectories(taskPath);
        }
        log.info("init project tasks dir succeed: {}", taskPath);
    }

    /**
     * 项目级 task 目录
     *
     * @param project 项目
     * @return 目录，项目无根路径时为 null
     */
    public static Path getProjectTaskPath(Project project) {
        if (project == null || project.getBasePath() == null) {
            return null;
        }
        return Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve("agents");
    }
}

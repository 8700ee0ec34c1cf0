/*
 * A per-project service that owns one TaskTool, created with the service, and passes every call to
 * it. initTask has that tool load the definitions for this project. The description, prompt, tools
 * and skills getters then read from the same tool, keyed by the subagent type string. Callers
 * reach the service through getInstance, which asks the project for its registered instance.
 */
package com.huawei.snap.chat.task;

import com.huawei.snap.chat.agent.codeagent.tools.TaskTool;
import com.intellij.openapi.project.Project;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [专家能力-task能力]：加载项目级、用户级与系统内置的子 agent 定义，并提供 Task 工具描述与子 agent 的提示词、工具和技能
 */
public class TaskService {
    private static final Logger log = LoggerFactory.getLogger(TaskService.class);

    private final Project project;

    private final TaskTool taskTool;

    public TaskService(Project project) {
        this.project = project;
        this.taskTool = new TaskTool();
    }

    public static TaskService getInstance(Project project) {
        // Each project has its own instance, so task definitions loaded for one project stay
        // separate from another's.
        return project.getService(TaskService.class);
    }

    /**
     * 加载（或重新加载）子 agent 定义
     */
    public void initTask() {
        taskTool.initializeTasks(project);
        log.info("init tasks succeed, project name = {}", project.getName());
    }

    /**
     * Task 工具描述，列出可用的子 agent
     *
     * @return 描述
     */
    public Optional<String> getTaskToolDescription() {
        // When the tool has no description (null), this gives an empty Optional rather than null.
        return Optional.ofNullable(taskTool.description());
    }

    public TaskTool getTaskTool() {
        return taskTool;
    }

    public String getSubagentPrompt(String subagentType) {
        return taskTool.getSubagentPrompt(subagentType);
    }

    public String getSubagentTools(String subagentType) {
        return taskTool.getSubagentTools(subagentType);
    }

    public String getSubagentSkills(String subagentType) {
        return taskTool.getSubagentSkills(subagentType);
    }
}

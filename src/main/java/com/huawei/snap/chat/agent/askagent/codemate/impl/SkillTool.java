/*
 * Exposes enabled skills as an agent tool that looks up a skill by name and runs it. Its
 * description text comes from SkillProjectService when the tool is built. On execution it gathers
 * the global skill cache together with the skills cached for the current project. It checks that a
 * skill with the requested name exists and is switched on, and either runs it through
 * SkillProjectService or reports that no such skill exists. Either outcome is sent to the chat UI
 * as an event and also returned as the tool result.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.DefaultToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.Skill;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the other tools it does not override parameter validation, so any name, including an
 * empty one, reaches execution.
 */
public class SkillTool extends BaseDeclarativeTool<SkillTool.Params, ToolResult>
    implements MapParamsSupport<SkillTool.Params> {

    public static final String NAME = "Skill";

    private final Path workspaceRoot;
    private final Project project;

    /**
     * The description is read once at construction; skills added later are not reflected in it
     * until a new tool is created.
     */
    public SkillTool(@NotNull Path workspaceRoot, @Nullable Project project) {
        super(
            NAME,
            NAME,
            SkillProjectService.getInstance(project).getSkillToolDescription().orElse(""),
            ToolKind.OTHER,
            createSchema()
        );
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        return new SkillToolInvocation(params, workspaceRoot, project);
    }

    /**
     * Declares a single required string parameter, skill_name.
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();

        Map<String, Object> skillProperties = new LinkedHashMap<>();
        skillProperties.put("type", "string");
        skillProperties.put("description", "The skill name (no arguments). E.g., \"pdf\" or \"xlsx\"");
        properties.put("skill_name", skillProperties);

        schema.put("properties", properties);
        schema.put("required", List.of("skill_name"));

        return schema;
    }

    /**
     * 参数类
     */
    @Data
    public static class Params {
        @JsonProperty("skill_name")
        private String skillName;

        /**
         * String.valueOf never yields null: a missing key gives "" and a key mapped to null gives
         * the text "null", so the Map.of calls later receive a non-null name.
         */
        public static Params fromMap(Map<String, Object> map) {
            Params params = new Params();
            params.setSkillName(String.valueOf(map.getOrDefault("skill_name", "")));
            return params;
        }
    }

    /**
     * Performs one skill lookup and run per invocation, reading the static caches in
     * SkillApplicationService each time it executes.
     */
    private static class SkillToolInvocation extends BaseToolInvocation<Params, ToolResult> {

        private final Path workspaceRoot;
        private final Project project;

        SkillToolInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, NAME, NAME);
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            return doExecute(token, null);
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            // The skill name is sent under the key "Skill", the value of NAME, rather than a
            // generic key.
            if (eventCallback != null) {
                eventCallback.sendEvent("status", Map.of(
                    "status", "started",
                    "tool_name", NAME,
                    NAME, params.getSkillName()
                    ));
            }

            String skillName = params.getSkillName();

            // 合并系统级 + 项目级 skill
            List<Skill> skillList = new ArrayList<>(new ArrayList<>(SkillApplicationService.skillCache.values()));

            Map<Project, Map<String, Skill>> projectSkillCache = SkillApplicationService.projectSkillCache;
            // Project skills are added only when the project cache and this project's entry are
            // both non-empty; otherwise only global skills are searched.
            if (projectSkillCache != null && !projectSkillCache.isEmpty()) {
                Map<String, Skill> projectSkillsMap = projectSkillCache.get(project);
                if (projectSkillsMap != null && !projectSkillsMap.isEmpty()) {
                    List<Skill> projectSkills = new ArrayList<>(projectSkillCache.get(project).values());
                    skillList.addAll(projectSkills);
                }
            }

            // 通过Skill名称和开启状态判断Skill是否存在且开启
            boolean hasSkillAndOpen = skillList.stream().filter(Objects::nonNull)
                .anyMatch(skill -> StringUtils.equals(skillName, skill.getName()) && skill.isOpen());

            Map<String, Object> map = new HashMap<>();
            // The not-found case is still reported as a normal result with an explanatory message,
            // not as an error result.
            if (!hasSkillAndOpen) {
                map = Map.of("name", NAME,
                    "protocol_version", "V3",
                    NAME, skillName,
                    "content_object", "There has no skill named:" + skillName
                    );
            } else {
                // Only reached for an existing, open skill; its returned text becomes the
                // content_object.
                String skillResult = SkillProjectService.getInstance(project).executeSkillTool(skillName);

                map = Map.of(
                    "name", NAME,
                    "protocol_version", "V3",
                    NAME, skillName,
                    "content_object", skillResult
                );
            }

            // The same map is sent to the UI and used as both the model-facing and the display
            // content of the result.
            new DefaultToolEventCallback(project).sendEvent(ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), map);
            return ToolResult.builder().llmContent(map).displayContent(map).name(NAME).build();
        }

    }

}

package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.utcore.common.utils.Constant;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * listSkills tool, which returns the skills available for a project language.
 */
public class ListSkillsTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(ListSkillsTool.class);

    /**
     * Prompt fragment for list skills tool result.
     */
    private static final String LIST_SKILL_PROMPT_RESULT = "- Current project language\uff1a %s\n"
            + "- You are recommended to use the skills wrapped within <available_skills></available_skills>"
            + "\n\n<available_skills>\n%s\n</available_skills>";

    /**
     * Entry point for the code agent to get skills based on language.
     * @param messageObj The message information of the model request.
     * @param project Current project.
     * @param toolResult Parameters of the tool to be invoked, containing language.
     * @return Formatted list of skills based on language.
     */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        JSONObject toolArguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(toolArguments)) {
            return "";
        }
        String language = toolArguments.getString("language");
        // A null language is passed on unchanged and appears as "null" in the prompt.
        String skillListPrompt = String.format(LIST_SKILL_PROMPT_RESULT, language, String.join("\n",
                SkillProjectService.getInstance(project).executeListSkills(language)));
        log.debug("execute listSkills, language: {}, response: {}", language, skillListPrompt);
        ChatMessage outputMessage = new ChatMessage();
        outputMessage.setType("addListSkillsOutput");
        // The view receives only skill names as JSON, while the model gets the full listing in the
        // returned prompt.
        outputMessage.setValue(
                Constant.GSON.toJson(SkillProjectService.getInstance(project).executeListSkillsName(language)));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(outputMessage), false, false);
        // Unlike the asynchronous tools, the result here is returned directly as the tool output.
        return skillListPrompt;
    }
}

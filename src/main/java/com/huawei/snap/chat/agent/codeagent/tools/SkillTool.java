/*
 * Runs a named skill for the code agent: reads skill_name from the call's arguments object, has
 * the project's SkillProjectService execute it and returns its response, or an error text.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.intellij.openapi.project.Project;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SkillTool extends CodeAgentBaseToolAbs {

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject arguments) {
        // The parameter holds the whole call; a missing or non-object arguments entry returns the
        // invalid-arguments text with that call.
        if (arguments.get("arguments") instanceof JSONObject) {
            JSONObject argumentsObj = (JSONObject) arguments.get("arguments");
            String skillName = argumentsObj.getString("skill_name");
            String response = SkillProjectService.getInstance(project).executeSkillTool(skillName);
            // A null response means no such skill, e.g. "lint" gives "Skill lint not exist.".
            if (null == response) {
                return String.format("Skill %s not exist.", skillName);
            }
            log.debug("execute skill, skill_name: {}, response: {}", skillName, response);
            return response;
        }
        return "arguments is invalid: " + arguments.toJSONString();
    }
}

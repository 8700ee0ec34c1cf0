package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Agent 工具必须参数
 */
public class CodeAgentToolsArguments {

    /**
     * 工具必须参数
     */
    private static final Map<String, List<String>> TOOL_REQUIRE_ARGUMENTS_MAP = Arrays.stream(CodeAgentToolTypeEnum.values())
            .collect(Collectors.toMap(CodeAgentToolTypeEnum::getToolName, CodeAgentToolTypeEnum::getToolRequireAragmentList));

    private static final List<String> TODOS_FIELDS = Arrays.asList("content", "status");

    /**
     * 不存在必须参数， 返回缺失参数名称， 存在返回空对象
     */
    public static Map<String, String> missingArguments(String toolName, Map<String, Object> arguments) {
        // No tool name or no arguments at all gives an empty map, read as nothing missing; so an
        // empty arguments map is never flagged.
        if (StringUtils.isEmpty(toolName) || ObjectUtils.isEmpty(arguments)) {
            return new HashMap<>();
        }

        // 查找匹配的工具类型
        List<String> matchedTool = findMatchingTool(toolName);
        // Names absent from the enum, such as any known only through mcpSever, are not validated.
        if (matchedTool == null) {
            return new HashMap<>();
        }

        return getMissingArguments(matchedTool, arguments, toolName);
    }

    /**
     * 查找匹配的工具类型
     */
    private static List<String> findMatchingTool(String toolName) {
        if (TOOL_REQUIRE_ARGUMENTS_MAP.containsKey(toolName)) {
            return TOOL_REQUIRE_ARGUMENTS_MAP.get(toolName);
        }
        return null;
    }

    /**
     * 获取缺失的参数
     */
    private static Map<String, String> getMissingArguments(
            List<String> tool,
            Map<String, Object> arguments,
            String toolName) {
        Map<String, String> missArgumentsMap = new HashMap<>();
        List<String> missingArguments = new ArrayList<>();

        if (CodeAgentToolTypeEnum.TODO_WRITE.getToolName().equalsIgnoreCase(toolName)) {
            Object todos = arguments.get("todos");
            JSONArray todosArray;

            if (todos instanceof String strTodos) {
                todosArray = JSONArray.parseArray(strTodos);
            } else {
                // Non-string values, such as an already parsed list, are re-serialized and parsed
                // so both forms end up as a JSONArray.
                todosArray = JSONArray.parseArray(JSON.toJSONString(todos));
            }

            if (Objects.isNull(todosArray)) {
                missingArguments.add("todos");
            } else {
                for (Object todoObject : todosArray) {
                    if (!(todoObject instanceof JSONObject todo)) {
                        continue;
                    }

                    for (String requiredField : TODOS_FIELDS) {
                        if (!todo.containsKey(requiredField) && !missingArguments.contains(requiredField)) {
                            missingArguments.add(requiredField);
                        }
                    }
                }
            }
        } else {
            for (String requiredArgument : tool) {
                if (!arguments.containsKey(requiredArgument)) {
                    missingArguments.add(requiredArgument);
                }
            }
        }

        if (missingArguments.isEmpty()) {
            return missArgumentsMap;
        }
        // Two entries: arguments, the comma-joined missing names in the order found, and toolName
        // as passed in.
        missArgumentsMap.put("arguments", String.join(",", missingArguments));
        missArgumentsMap.put("toolName", toolName);
        return missArgumentsMap;
    }

    /**
     * Exact, case-sensitive match against enum tool names first, then against the project's
     * CodeAgentService mcpSever keys.
     */
    public static boolean isToolSupport(String toolName, Project myProject) {
        return TOOL_REQUIRE_ARGUMENTS_MAP.containsKey(toolName) ||
                CodeAgentService.getInstance(myProject).mcpSever.containsKey(toolName);
    }

}

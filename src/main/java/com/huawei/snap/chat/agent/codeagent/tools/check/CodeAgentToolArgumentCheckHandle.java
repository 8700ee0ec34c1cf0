/*
 * Validates the tool calls in a CodeAgent request before they run, as one AgentModeHandler. The
 * constructor registers codeAgentCheck under the "CodeAgent" key of agentValidationMap, so the
 * base class can pick the check by mode. The check walks requestBody.taskParameters.tool_result
 * and stops at the first unsupported tool, the first call with missing required arguments, or the
 * first exception while reading a call. In each of those cases it stores model-facing error text
 * in resultMsg and returns false; otherwise it returns true.
 */
package com.huawei.snap.chat.agent.codeagent.tools.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolsArguments;
import com.huawei.snap.chat.tool.check.AgentModeHandler;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentToolArgumentCheckHandle extends AgentModeHandler {

    private static final Logger log= LoggerFactory.getLogger(CodeAgentToolArgumentCheckHandle.class);

    /**
     * The first %s takes the tool name and the second takes the missing-parameter text.
     */
    private static final String RESPONSE_CONTENT_EXAMPLE="""
            The %s tool execution failed with the following error:
            <error>
                Missing value for required parameter %s. Please retry with complete response.
            </error>
            """;

    /**
     * The %s takes the name of the rejected tool.
     */
    private static final String ILLEGAL_TOOL_CONTENT_EXAMPLE="""
            <tool_call_error>
               The %s tool you are attempting to invoke is not included in the predefined permitted tools list. Only One tool per invocation and use tools exclusively from the provided permitted tools list.
            </tool_call_error>
            """;

    private static final String TOOLS_PARSE_ERROR="""
            Failed to parse current tool parameters. Please re-invoke the tool according to the parameter format.
            """;

    protected CodeAgentToolArgumentCheckHandle() {
        agentValidationMap = new HashMap<>();
        agentValidationMap.put("CodeAgent", (BiFunction<JSONObject, Project, Boolean>) this::codeAgentCheck);
    }

    /**
     * requestBody, taskParameters and tool_result are read outside the try block, so if any of
     * them is absent the caller gets a NullPointerException rather than TOOLS_PARSE_ERROR.
     */
    private boolean codeAgentCheck(JSONObject jsonObject, Project myProject) {
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");

        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");

        for(Object toolResultObj:toolResultList){
            // Entries that are not JSON objects are skipped without producing an error.
            if(!(toolResultObj instanceof  JSONObject)){
                continue;
            }

            JSONObject tool=(JSONObject) toolResultObj;
            try {
                //判断是否存在非法工具
                String toolName=tool.getString("name");
                if(!CodeAgentToolsArguments.isToolSupport(toolName,myProject)){
                    resultMsg = buildIllegalToolMessage(toolName);
                    return false;
                }

                // 检验工具参数
                Map<String, Object> arguments=tool.getObject("arguments", Map.class);
                // buildErrorMessage reads the keys "toolName" and "arguments" from this map. A
                // null or empty map means nothing is missing, and the loop moves on to the next
                // call.
                Map<String,String> missingArgumentMap= CodeAgentToolsArguments.missingArguments(toolName, arguments);
                if(!MapUtils.isNotEmpty(missingArgumentMap)){
                    continue;
                }
                // The missing-argument map is also stored as a JSON string on the incoming object
                // under missing_arguments, so it remains visible to the caller after this check
                // returns.
                jsonObject.put("missing_arguments", JSON.toJSONString(missingArgumentMap));
                HashMap<String,String> missingArgumentsMap = JSON.parseObject(jsonObject.getString("missing_arguments"), HashMap.class);
                resultMsg = buildErrorMessage(missingArgumentsMap);
                return false;
            } catch (Exception e) {
                //参数解析失败时，返回解析错误提示
                log.error("codeAgent parse tool arguments error, error msg is {}, error stack is {}", e.getMessage(), e);
                // Any exception while checking a call, including one from the support or argument
                // lookups, becomes this generic retry prompt.
                resultMsg = TOOLS_PARSE_ERROR;
                return false;
            }
        }

        // This result is also returned when tool_result is empty.
        return true;
    }

    /**
     * 构建缺失工具参数的错误提示准备用于拼凑反馈结果
     */
    private String buildErrorMessage(Map<String, String> missArgumentsMap) {
        // For example, {"toolName":"read_file","arguments":"path"} yields "The read_file tool
        // execution failed ... Missing value for required parameter path."; an absent key is
        // formatted as "null".
        String arguments = missArgumentsMap.get("arguments");
        String toolName = missArgumentsMap.get("toolName");
        return String.format(RESPONSE_CONTENT_EXAMPLE, toolName, arguments);
    }

    private String buildIllegalToolMessage(String toolName){
        return String.format(ILLEGAL_TOOL_CONTENT_EXAMPLE, toolName);
    }
}

/*
 * Decides which agent tools each chat mode allows. The constants group tool names into
 * always-available, edit and command sets. isModelSupport checks a tool call against the mode. The
 * two checkWriteIsSupport overloads check a write using either raw message text or an argument
 * map. Ask mode permits only the always-available tools. Code mode adds edit and command tools,
 * architect mode adds edit tools only for .md paths, and unrecognised modes allow everything.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum ModelSupportToolsEnum {

    /**
     * Names must be lower case, because isModelSupport lowercases the tool name before looking it
     * up.
     */
    ALWAYS_AVAILABLE_TOOLS("all",
            List.of("read_file", "search_files", "list_files", "codebase_search", "use_mcp_tool",
                    "ask_followup_question", "attempt_completion", "switch_mode",
                    "update_todo_list", "open_function")
    ),
    EDIT_TOOLS("edit",List.of("replace_in_file","write_to_file")),
    COMMAND_TOOLS("command",List.of("execute_command"));

    /**
     * DOTALL with the lazy group captures the first <path> element even when it spans lines.
     */
    private static final Pattern PATH_REG = Pattern.compile("<path>(.*?)</path>", Pattern.DOTALL);

    private final String style;
    private final List<String> tools;

    ModelSupportToolsEnum(String style, List<String> tools) {
        this.style = style;
        this.tools = tools;
    }

    public String getStyle() {
        return style;
    }

    public List<String> getTools() {
        return tools;
    }

    /**
     * toolName and currentMode must be non-null. Example: write_to_file in mode Architect with
     * path docs/a.md gives true, and with path a.java gives false.
     */
    public static boolean isModelSupport(String toolName,String currentMode, JSONObject arguments) {
        String normalizedTool = toolName.toLowerCase(Locale.ROOT);

        if(isAlwaysAvailableTool(normalizedTool)) {
            return true;
        }

        switch (currentMode.toLowerCase(Locale.ROOT)) {
            case "ask":
                return false;
            case "code":
                return isCodeModeTool(normalizedTool);
            case "architect":
                return isArchitectModeTool(normalizedTool,arguments);
            // Modes other than ask, code and architect allow any tool.
            default:
                return true;
        }
    }

    /**
     * A blank mode allows the write and ask refuses it. Architect allows it when the text has no
     * replace_in_file or write_to_file call, has no <path> element, or names a .md path.
     */
    public static boolean checkWriteIsSupport(String currentMode, String msg) {
        if(StringUtils.isBlank(currentMode)) {
            return true;
        }
        switch (currentMode.toLowerCase(Locale.ROOT)) {
            case "ask":
                return false;
            case "architect":
                return checkArchitectMsg(msg);
            default:
                return true;
        }
    }

    private static boolean checkArchitectMsg(String msg) {
        Map<String,String> msgMap = parseDiff(msg);
        return msgMap.isEmpty() || isArchitectModeTool(msgMap);
    }

    /**
     * In architect mode the map's path entry is checked directly, so a map without a path is
     * refused.
     */
    public static boolean checkWriteIsSupport(String currentMode, Map msg) {
        if(StringUtils.isBlank(currentMode)) {
            return true;
        }
        switch (currentMode.toLowerCase(Locale.ROOT)) {
            case "ask":
                return false;
            case "architect":
                return isArchitectModeTool(msg);
            default:
                return true;
        }
    }

    private static boolean isAlwaysAvailableTool(String toolName) {
        return ALWAYS_AVAILABLE_TOOLS.getTools().contains(toolName);
    }

    private static boolean isCodeModeTool(String toolName) {
        return EDIT_TOOLS.getTools().contains(toolName) ||
                COMMAND_TOOLS.getTools().contains(toolName);
    }

    private static boolean isArchitectModeTool(String toolName,JSONObject arguments) {
        return EDIT_TOOLS.getTools().contains(toolName) && isMarkdownFile(arguments);
    }

    /**
     * Copies the map into a JSONObject so that the same markdown check serves both overloads.
     */
    private static boolean isArchitectModeTool(Map<String,String> arguments) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putAll(arguments);
        return isMarkdownFile(jsonObject);
    }

    private static boolean isMarkdownFile(JSONObject arguments) {
        if (Objects.isNull(arguments)) {
            return false;
        }
        String path = arguments.getString("path");
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        // Needs a dot after the first character, so .md alone (dotIndex 0) fails. README.MD passes
        // because the extension is lowercased.
        int dotIndex = path.lastIndexOf('.');
        return dotIndex > 0 && ".md".equals(path.substring(dotIndex).toLowerCase(Locale.ROOT));
    }

    // Extracts the target path from a write/replace tool call in raw message text
    private static Map<String, String> parseDiff(String arguments) {
        Map<String, String> result = new HashMap<>();

        // Text naming neither tool yields an empty map, which checkArchitectMsg treats as allowed.
        if (!arguments.contains("replace_in_file") && !arguments.contains("write_to_file")) {
            return result;
        }

        Matcher matcher = PATH_REG.matcher(arguments);
        if(matcher.find()) {
            result.put("path",matcher.group(1));
        }

        return result;
    }
}

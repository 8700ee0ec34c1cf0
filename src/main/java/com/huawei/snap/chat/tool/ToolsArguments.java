/*
 * Declares the built-in tools' required argument keys and an example call for each, and checks a
 * parsed tool call against them. missingArguments resolves the tool by name through
 * findMatchingTool. getMissingArguments then compares the required keys with the supplied map and,
 * when some are absent, returns their names with the tool name and example text so a caller can
 * report them. read_file is checked per entry of a nested file array; every other tool is checked
 * at the top level. Keys that appear in an example but not in the required list are not checked.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 内置tools所需参数
 */
public enum ToolsArguments {

    /**
     * Each constant holds the lookup name, the keys that must be present and the example text
     * returned when any is missing; a name with upper-case letters could never match, because
     * findMatchingTool lowercases the input before an exact comparison.
     */
    WRITE_TO_FILE("write_to_file",
            List.of("path", "content"),
            """
                    # Example: Requesting to write to frontend-config.json
                    <write_to_file>
                        <path>frontend-config.json</path>
                        <content>
                            {
                              "apiEndpoint": "https://api.example.com",
                              "theme": {
                                "primaryColor": "#007bff",
                                "secondaryColor": "#6c757d",
                                "fontFamily": "Arial, sans-serif"
                              },
                              "features": {
                                "darkMode": true,
                                "notifications": true,
                                "analytics": false
                              },
                              "version": "1.0.0"
                            }
                        </content>
                    </write_to_file>
                    """),

    /**
     * Only path is required, and getMissingArguments checks it inside every element of the file
     * array rather than in the top-level arguments; line_range in the example is not checked.
     */
    READ_FILE("read_file",
            List.of("path"),
            """
                    # Examples:
                    
                    1. Reading a single file:
                    <read_file>
                    <args>
                      < file>
                        <path>src/app.ts</path>
                        <line_range>1-1000</line_range>
                      < /file>
                    </args>
                    </read_file>
                    
                    2. Reading multiple files (within the 5-file limit):
                    <read_file>
                    <args>
                      < file>
                        <path>src/app.ts</path>
                        <line_range>1-50</line_range>
                        <line_range>100-150</line_range>
                      < /file>
                      < file>
                        <path>src/utils.ts</path>
                        <line_range>10-20</line_range>
                      < /file>
                    </args>
                    </read_file>
                    
                    3. Reading an entire file:
                    <read_file>
                    <args>
                      < file>
                        <path>config.json</path>
                        <line_range>10-20</line_range>
                      < /file>
                    </args>
                    </read_file>
                    """),

    /**
     * Both path and diff must be present as keys, but the content of diff is not inspected here;
     * the escaped quotes in the example keep the text block from closing early.
     */
    REPLACE_IN_FILE("replace_in_file",
            List.of("path", "diff"),
            """
                    # Example:
                    <replace_in_file>
                        <path>File path here</path>
                        <diff>
                        Search and replace blocks here
                        </diff>
                    </replace_in_file>
                    Example:
                        Original file:
                    
                        ```
                        def calculate_total(items):
                            total = 0
                            for item in items:
                                total += item
                            return total
                        ```
                    
                        Search/Replace content:
                    
                        ```
                        <<<<<<< SEARCH
                        def calculate_total(items):
                            total = 0
                            for item in items:
                                total += item
                            return total
                        =======
                        def calculate_total(items):
                            \"""Calculate total with 10% markup\"""
                            return sum(item * 1.1 for item in items)
                        ```
                    """),

    /**
     * file_pattern appears in the example, but only path and regex are required.
     */
    SEARCH_FILES("search_files",
            List.of("path", "regex"),
            """
                    # Example: Requesting to search for all .ts files in the current directory
                    <search_files>
                        <path>.</path>
                        <regex>.*</regex>
                        <file_pattern>*.ts</file_pattern>
                    </search_files>
                    """),

    /**
     * recursive is optional; only path is checked.
     */
    LIST_FILES("list_files",
            List.of("path"),
            """
                    # Example: Requesting to list all files in the current directory
                    <list_files>
                        <path>.</path>
                        <recursive>false</recursive>
                    </list_files>
                    """),

    /**
     * options is shown but not required; only question is checked.
     */
    ASK_FOLLOWUP_QUESTION("ask_followup_question",
            List.of("question"),
            """
                    # Example: Requesting to ask the user for the path to the frontend-config.json file
                    <ask_followup_question>
                        <question>What is the path to the frontend-config.json file?</question>
                        <options>
                        ["./src/frontend-config.json","./config/frontend-config.json","./frontend-config.json"]
                        </options>
                    </ask_followup_question>

                    Example: Asking a question with mode switching options
                    <ask_followup_question>
                        <question>How would you like to proceed with this task?</question>
                        <options>
                        ["Start implementing the solution", "Plan the architecture first", "Continue with more details"]
                        </options>
                    </ask_followup_question>
                    """),

    ATTEMPT_COMPLETION("attempt_completion",
            List.of("result"),
            """
                    # Example: Requesting to attempt completion with a result
                    <attempt_completion>
                        <result> I've updated the CSS </result>
                    </attempt_completion>
                    """),

    /**
     * Both keys are required, so a call carrying only mode_slug reports arguments reason.
     */
    SWITCH_MODE("switch_mode",
            List.of("mode_slug", "reason"),
            """
                    # Example: Requesting to switch to code mode
                    <switch_mode>
                        <mode_slug>code</mode_slug>
                        <reason>Need to make code changes</reason>
                    </switch_mode>
                    """),

    /**
     * The \s escape keeps a trailing space after Example:, which a text block would otherwise
     * strip.
     */
    UPDATE_TODO_LIST("update_todo_list",
            List.of("todos"),
            """
                    # Example:\s
                    <update_todo_list>
                        <todos>
                            [x] Analyze requirements
                            [x] Design architecture
                            [-] Implement core logic
                            [ ] Write tests
                            [ ] Update documentation
                        </todos>
                    </update_todo_list>
                    
                    *After completing "Implement core logic" and starting "Write tests":*
                    <update_todo_list>
                        <todos>
                            [x] Analyze requirements
                            [x] Design architecture
                            [x] Implement core logic
                            [-] Write tests
                            [ ] Update documentation
                            [ ] Add performance benchmarks
                        </todos>
                    </update_todo_list>
                    """),

    /**
     * Only query is required; path is optional.
     */
    CODEBASE_SEARCH("codebase_search",
            List.of("query"),
            """
                    # Example:
                    <codebase_search>
                        <query>User login and password hashing</query>
                        <path>/path/to/directory</path>
                    </codebase_search>
                    """),

    OPEN_FUNCTION("open_function",
            List.of("path", "function_signature"),
            """
                    Example:
                    <open_function>
                        <path>relative file path</path>
                        <function_signature>method signature 1//method signature 2</function_signature>
                    </open_function>
                    """),

    /**
     * cwd in the second example is optional; only command is checked.
     */
    EXECUTE_COMMAND("execute_command",
            List.of("command"),
            """
                    # Example: Requesting to execute npm run dev
                    <execute_command>
                        <command>npm run dev</command>
                    </execute_command>
                    Example: Requesting to execute ls in a specific directory if directed
                    <execute_command>
                        <command>ls -la</command>
                        <cwd>/home/user/projects</cwd>
                    </execute_command>
                    """);

    /**
     * 工具
     */
    private final String style;

    /**
     * 参数
     */
    private final List<String> arguments;

    /**
     * 正确样例
     */
    private final String example;

    ToolsArguments(String style, List<String> arguments, String example) {
        this.style = style;
        this.arguments = arguments;
        this.example = example;
    }

    /**
     * The name is both the lookup key and the toolName value in a non-empty result.
     */
    public String getStyle() {
        return style;
    }

    /**
     * The list comes from List.of, so it is unmodifiable and can be handed out directly.
     */
    public List<String> getArguments() {
        return arguments;
    }

    public String getExample() {
        return example;
    }

    /**
     * Returns an empty map when nothing is missing, when the name is empty or the arguments are
     * null, or when the name matches no tool; a non-empty map always has the keys arguments, toolName and
     * example.
     */
    public static Map<String, String> missingArguments(String toolName, Map<String, Object> arguments) {
        // An empty result means only that nothing is reported, not that the tool exists or that
        // the call is complete.
        if (StringUtils.isEmpty(toolName) || arguments == null) {
            return new HashMap<>();
        }
        ToolsArguments matchedTool = findMatchingTool(toolName);
        if (matchedTool == null) {
            return new HashMap<>();
        }
        // An empty map is swapped for a new JSONObject because the read_file branch casts the
        // arguments to JSONObject; for read_file, a non-empty map must already be a JSONObject.
        return getMissingArguments(matchedTool, arguments.isEmpty() ? new JSONObject() : arguments);
    }

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the default locale; the linear
     * scan of values() then needs an exact match, so Read_File and READ_FILE both resolve to
     * READ_FILE, and an unknown name gives null.
     */
    private static ToolsArguments findMatchingTool(String toolName) {
        String lowerCaseToolName = toolName.toLowerCase(Locale.ROOT);
        for (ToolsArguments tool : values()) {
            if (tool.getStyle().equals(lowerCaseToolName)) {
                return tool;
            }
        }
        return null;
    }

    private static Map<String, String> getMissingArguments(ToolsArguments tool, Map<String, Object> arguments) {
        Map<String, String> missArgumentsMap = new HashMap<>();
        List<String> missingArguments = new ArrayList<>();
        // The read_file branch is chosen by comparing the tool's name with the name ToolsType
        // gives READ_FILE, ignoring case.
        if (ToolsType.READ_FILE.getToolName().equalsIgnoreCase(tool.style)) {
            JSONArray fileArray = ((JSONObject) ((Object) arguments)).getJSONArray("file");
            // A missing file array is reported as the key file alone, without checking path.
            if (Objects.isNull(fileArray)) {
                missingArguments.add("file");
            } else {
                // Each element must be a JSONObject, and a missing key is added once per element,
                // so two entries without path give arguments path,path; an empty array reports
                // nothing.
                fileArray.forEach(readFileArguments -> {
                    JSONObject args = (JSONObject) readFileArguments;
                    for (String requiredArgument : tool.getArguments()) {
                        if (!args.containsKey(requiredArgument)) {
                            missingArguments.add(requiredArgument);
                        }
                    }
                });
            }

        } else {
            // Presence of the key is all that is checked, so a key mapped to null still counts as
            // present.
            for (String requiredArgument : tool.getArguments()) {
                if (!arguments.containsKey(requiredArgument)) {
                    missingArguments.add(requiredArgument);
                }
            }
        }

        // Returning the still-empty map makes a complete call look the same as the early returns
        // in missingArguments.
        if (missingArguments.isEmpty()) {
            return missArgumentsMap;
        }
        // Keys are joined in declared order: replace_in_file called with neither key gives
        // arguments path,diff, toolName replace_in_file and that tool's example text.
        missArgumentsMap.put("arguments", String.join(",", missingArguments));
        missArgumentsMap.put("toolName", tool.getStyle());
        missArgumentsMap.put("example", tool.getExample());
        return missArgumentsMap;
    }
}

/*
 * Catalogues tools by their tag name, each with the argument names it must receive and an example
 * text of a correct call, and reports which required arguments a given call lacks.
 * missingArguments finds the entry by lowercased name, then checks only for key presence: for
 * read_file it checks each object in the "file" array, and for every other tool it checks the
 * argument map itself. The result is empty when nothing is missing or nothing can be checked;
 * otherwise it carries the comma-joined missing names, the tool name and that tool's example.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum ToolsArguments {
    /**
     * 字段说明：
     * style: 工具的名称（如 write_to_file, read_file）
     * arguments: 该工具所需的参数名称列表
     * example: 该工具的使用示例说明
     */

    WRITE_TO_FILE(
            "write_to_file",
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
                    """
    ),

    /**
     * Only "path" is required, and it is checked inside each element of the "file" array rather
     * than at the top level; line_range in the example is not checked.
     */
    READ_FILE(
            "read_file",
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
                   """
    ),

    /**
     * Requires path and diff; the example shows the SEARCH and ======= block layout that goes
     * inside the diff tag.
     */
    REPLACE_IN_FILE(
            "replace_in_file",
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
                           \"\"\"Calculate total with 10% markup\"\"\"
                           return sum(item * 1.1 for item in items)
                       ```
                   """
    ),

    /**
     * file_pattern appears in the example but is not among the required names, so only path and
     * regex are checked.
     */
    SEARCH_FILES(
            "search_files",
            List.of("path", "regex"),
            """
                    # Example: Requesting to search for all .ts files in the current directory
                    <search_files>
                        <path>.</path>
                        <regex>.*</regex>
                        <file_pattern>*.ts</file_pattern>
                    </search_files>
                    """
    ),

    /**
     * recursive appears in the example but is optional; only path is checked.
     */
    LIST_FILES(
            "list_files",
            List.of("path"),
            """
                    # Example: Requesting to list all files in the current directory
                    <list_files>
                        <path>.</path>
                        <recursive>false</recursive>
                    </list_files>
                    """
    ),

    /**
     * options appears in the examples but is optional; only question is checked.
     */
    ASK_FOLLOWUP_QUESTION(
            "ask_followup_question",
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
                """
    ),

    ATTEMPT_COMPLETION(
            "attempt_completion",
            List.of("result"),
            """
                    # Example: Requesting to attempt completion with a result
                    <attempt_completion>
                        <result> I've updated the CSS </result>
                    </attempt_completion>
                    """
    ),

    /**
     * Both mode_slug and reason must be present.
     */
    SWITCH_MODE(
            "switch_mode",
            List.of("mode_slug", "reason"),
            """
                    # Example: Requesting to switch to code mode
                    <switch_mode>
                        <mode_slug>code</mode_slug>
                        <reason>Need to make code changes</reason>
                    </switch_mode>
                    """
    ),

    UPDATE_TODO_LIST(
            "update_todo_list",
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
                    """
    ),
    /**
     * path appears in the example but is optional; only query is checked.
     */
    CODEBASE_SEARCH(
            "codebase_search",
            List.of("query"),
            """
                    # Example:
                    <codebase_search>
                        <query>User login and password hashing</query>
                        <path>/path/to/directory</path>
                    </codebase_search>
                    """
    ),

    /**
     * Both path and function_signature must be present; the example separates several signatures
     * with a double slash.
     */
    OPEN_FUNCTION(
            "open_function",
            List.of("path", "function_signature"),
            """
                    Example:
                    <open_function>
                        <path>relative file path</path>
                        <function_signature>method signature 1//method signature 2</function_signature>
                    </open_function>
                    """
    ),

    /**
     * cwd appears in the example but is optional; only command is checked.
     */
    EXECUTE_COMMAND(
            "execute_command",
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
                     """
    );

    private final String style;
    private final List<String> arguments;
    private final String example;

    ToolsArguments(String style, List<String> arguments, String example) {
        this.style = style;
        this.arguments = arguments;
        this.example = example;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Built with List.of, so the returned list cannot be modified by callers.
     */
    public List<String> getArguments() {
        return arguments;
    }

    public String getExample() {
        return example;
    }

    /**
     * 判断缺少的必要参数
     *
     * @param toolName  工具名
     * @param arguments 参数
     * @return 缺少的必要参数
     */
    public static Map<String, String> missingArguments(String toolName, Map<String, Object> arguments) {
        // A null or empty name or a null argument map yields an empty result, the same as "nothing
        // missing", so callers cannot tell the two apart.
        if (StringUtils.isEmpty(toolName) || arguments == null) {
            return new HashMap<>();
        }
        ToolsArguments matchedTool = findMatchingTool(toolName);
        if (matchedTool == null) {
            // Names that match no constant also give an empty map.
            return new HashMap<>();
        }
        // An empty map is replaced by a fresh JSONObject so that the read_file branch, which casts
        // the map to JSONObject, receives one; read_file then reports "file" as missing.
        return getMissingArguments(matchedTool, arguments.isEmpty() ? new JSONObject() : arguments);
    }

    private static ToolsArguments findMatchingTool(String toolName) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so "LIST_FILES" becomes
        // list_files even under a Turkish locale; the match against style is then exact.
        String lowerCaseToolName = toolName.toLowerCase(Locale.ROOT);
        for (ToolsArguments tool : ToolsArguments.values()) {
            if (tool.getStyle().equals(lowerCaseToolName)) {
                return tool;
            }
        }
        return null;
    }

    private static Map<String, String> getMissingArguments(ToolsArguments tool, Map<String, Object> arguments) {
        // Stays empty unless at least one required argument is missing.
        Map<String, String> missArgumentsMap = new HashMap<>();
        // 获取必须参数中缺失的字段
        List<String> missingArguments = new ArrayList<>();
        // readFile的arguments 是数组
        if (ToolsType.READ_FILE.getToolName().equalsIgnoreCase(tool.style)) {
            // read_file arguments must arrive as a fastjson JSONObject; the cast through Object
            // lets the compiler accept it, and it succeeds at run time only for a JSONObject.
            JSONObject ojbArguments = (JSONObject) (Object) arguments;
            JSONArray fileArray = ojbArguments.getJSONArray("file");
            // readFile时必须的字段是数组，首先判断是否为空
            if (Objects.isNull(fileArray)) {
                // A missing array is reported as the single name "file" instead of the per-entry
                // names.
                missingArguments.add("file");
            } else {
                for (Object readFileArguments : fileArray
                ) {
                    // Each element must be a JSONObject, and required names are checked per
                    // element, so two entries that both lack path produce "path,path".
                    JSONObject jsonObject = (JSONObject) readFileArguments;
                    for (String requiredArgument : tool.getArguments()) {
                        if (!jsonObject.containsKey(requiredArgument)) {
                            missingArguments.add(requiredArgument);
                        }
                    }
                }
            }

        } else {
            // Only key presence is checked; a key mapped to null or an empty string counts as
            // supplied.
            for (String requiredArgument : tool.getArguments()) {
                if (!arguments.containsKey(requiredArgument)) {
                    missingArguments.add(requiredArgument);
                }
            }
        }

        // 有缺失参数时返回缺失参数、工具名和示例
        if (!missingArguments.isEmpty()) {
            // Missing names are joined with commas in check order; write_to_file called with only
            // path gives {arguments=content, toolName=write_to_file, example=its example text}.
            missArgumentsMap.put("arguments", String.join(",", missingArguments));
            missArgumentsMap.put("toolName", tool.style);
            missArgumentsMap.put("example", tool.example);
        }
        // An empty map here means every required argument was present.
        return missArgumentsMap;
    }

}

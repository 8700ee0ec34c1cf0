/*
 * Registers subagent definitions read from files and dispatches the tool call that launches one of
 * them. initializeTasks scans project, user-home and per-IDE system agent directories, parses each
 * file into a Task and keeps the first Task seen for each name in TASK_LIST. description folds
 * those Tasks into the tool prompt, and the getSubagent* methods look up prompt text, tools and
 * skills by name. execute checks the requested subagent_type against the TaskTool held by the
 * project's TaskService, marks the request body either with an error tool result or with subagent
 * settings, and in both cases sends it to the model through CodeAgentService. Until
 * initializeTasks has run, every lookup by name returns an empty string.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.tools.task.SubagentSource;
import com.huawei.snap.chat.agent.codeagent.tools.task.SubagentTemplateParser;
import com.huawei.snap.chat.agent.codeagent.util.BuildToolResultUtil;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.task.TaskService;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(TaskTool.class);
    /**
     * Receives a comma-joined list of the known agent names through its single %s. With one loaded
     * agent "reviewer", the list becomes "reviewer,Explore".
     */
    private static final String NOT_EXIST_SUBAGENT_TYPE = "Error: Unrecognized agent type requested." + "The system currently supports only the following sub-agent: %s." + "Please revise your request and specify a valid agent type.";
    /**
     * These four keys are looked up in the metadata map that SubagentTemplateParser returns; name
     * and description are required by convertSubagent, while tools and skills may be absent.
     */
    public static final String TASK_TITLE_NAME = "name";
    public static final String TASK_TITLE_DESCRIPTION = "description";
    public static final String TASK_TITLE_TOOL = "tools";
    public static final String TASK_TITLE_SKILL = "skills";
    /**
     * Held by each TaskTool instance, so each project's TaskService keeps its own agents.
     * initializeTasks replaces its whole content, and description and the getSubagent* lookups
     * read it; execute reads the one of its project's TaskService. Reads are keyed by the agent
     * name exactly as parsed from the file.
     */
    private final Map<String, Task> TASK_LIST = new ConcurrentHashMap<>();

    /**
     * description passes this text through String.format, so its one %s receives the per-agent
     * lines and every literal percent sign must be doubled. The "n %% i" in the example code is
     * rendered as "n % i".
     */
    public static final String TASK_PROMPT = "Launch a new agent to handle complex, multi-step tasks autonomously. \n" + "\n" + "The Task tool launches specialized agents (subprocesses) that autonomously handle complex tasks. Each agent type has specific capabilities and tools available to it.\n" + "\n" + "Available agent types and the tools they have access to:\n"
            + "- Explore: Fast agent specialized for exploring codebases. Use this when you need to quickly find files by patterns (eg. \"src/components/**/*.tsx\"), search code for keywords (eg. \"API endpoints\"), or answer questions about the codebase (eg. \"how do API endpoints work?\"). When calling this agent, specify the desired thoroughness level: \"quick\" for basic searches, \"medium\" for moderate exploration, or \"very thorough\" for comprehensive analysis across multiple locations and naming conventions. (Tools: All tools)\n" + "%s\n"
            + "\n" + "When using the Task tool, you must specify a subagent_type parameter to select which agent type to use.\n" + "\n" + "When NOT to use the Task tool:\n" + "- If you want to read a specific file path, use the Read or Glob tool instead of the Task tool, to find the match more quickly\n"
            + "- If you are searching for a specific class definition like \"class Foo\", use the Glob tool instead, to find the match more quickly\n" + "- If you are searching for code within a specific file or set of 2-3 files, use the Read tool instead of the Task tool, to find the match more quickly\n"
            + "- Other tasks that are not related to the agent descriptions above\n" + "\n" + "\n" + "Usage notes:\n"
            + "- When the agent is done, it will return a single message back to you. The result returned by the agent is not visible to the user. To show the user the result, you should send a text message back to the user with a concise summary of the result.\n"
            + "- Each agent invocation is stateless. You will not be able to send additional messages to the agent, nor will the agent be able to communicate with you outside of its final report. Therefore, your prompt should contain a highly detailed task description for the agent to perform autonomously and you should specify exactly what information the agent should return back to you in its final and only message to you.\n"
            + "- Agents with \"access to current context\" can see the full conversation history before the tool call. When using these agents, you can write concise prompts that reference earlier context (e.g., \"investigate the error discussed above\") instead of repeating information. The agent will receive all prior messages and understand the context.\n"
            + "- The agent's outputs should generally be trusted\n" + "- Clearly tell the agent whether you expect it to write code or just to do research (search, file reads, web fetches, etc.), since it is not aware of the user's intent\n"
            + "- If the agent description mentions that it should be used proactively, then you should try your best to use it without the user having to ask for it first. Use your judgement.\n"
            + "\n" + "Example usage:\n" + "\n" + "<example_agent_descriptions>\n" + "\"code-reviewer\": use this agent after you are done writing a signficant piece of code\n" + "\"greeting-responder\": use this agent when to respond to user greetings with a friendly joke\n" + "</example_agent_description>\n"
            + "\n" + "<example>\n" + "user: \"Please write a function that checks if a number is prime\"\n" + "assistant: Sure let me write a function that checks if a number is prime\n" + "assistant: First let me use the Write tool to write a function that checks if a number is prime\n" + "assistant: I'm going to use the Write tool to write the following code:\n"
            + "<code>\n" + "function isPrime(n) {\n" + "  if (n <= 1) return false\n" + "  for (let i = 2; i * i <= n; i++) {\n" + "    if (n %% i === 0) return false\n" + "  }\n" + "  return true\n" + "}\n" + "</code>\n" + "<commentary>\n"
            + "Since a significant piece of code was written and the task was completed, now use the code-reviewer agent to review the code\n" + "</commentary>\n" + "assistant: Now let me use the code-reviewer agent to review the code\n" + "assistant: Uses the Task tool to launch the code-reviewer agent \n" + "</example>\n" + "\n"
            + "<example>\n" + "user: \"Hello\"\n" + "<commentary>\n" + "Since the user is greeting, use the greeting-responder agent to respond with a friendly joke\n" + "</commentary>\n" + "assistant: \"I'm going to use the Task tool to launch the greeting-responder agent\"\n" + "</example>\n";
    /**
     * Appended after a blank line to every known subagent's own content by getSubagentPrompt, so
     * each subagent receives the same closing instructions whatever its file says.
     */
    String END_TAG_TEMPLATE = "如果你想要结束对话或者认为任务已经完结, 必须在最后一条assistant消息最后添独立的一行, 该行只有一个 `\uD83C\uDFAF` 字符作为标记通知我.\n" + "[ERROR] 严禁以下行为：\n" + "❌ 单独返回 \uD83C\uDFAF；\n" + "❌ 在无总结的情况下输出 \uD83C\uDFAF；\n" + "❌ 未调用工具却声称任务完成。\n"
            + "⚠️ 违反上述任一规则将被视为 [ERROR] —— 请始终确保：总结 + \uD83C\uDFAF = 合法终止，否则继续使用工具推进\n" + "\n" + "<example>\n" + "    - user: 你好\n" + "    - assistant: \"你好, 我是智能编码助手.\\n\uD83C\uDFAF\"\n" + "</example>\n" + "\n" + "<example>\n" + "    - user: 今天是星期几\n"
            + "    - assistant: 让我调用Bash工具计算今天是星期几 Bash(cmd='date +%A')\n" + "    - tool: 周二\n" + "    - assistant: \"今天是周二. \\n\uD83C\uDFAF\"\n" + "</example>\n";

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }

    /**
     * The request must carry requestBody with a taskParameters object, and the tool must carry
     * arguments; a missing one fails with an exception before anything is sent.
     */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject tool) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONObject arguments = tool.getJSONObject("arguments");
        String chatId = messageObj.getString("chatId");
        String prompt = arguments.getString("prompt");
        String subAgentType = arguments.getString("subagent_type");
        String toolCallId = tool.getString("id");
        String responseMessageId = messageObj.getString("responseMessageId");
        // 优先从指定路径拿取
        Map<String, String> toolsPromptPath = CodeAgentService.TOOLS_PROMPT_PATH;
        // Names are checked against the TaskTool owned by the project's TaskService, not against
        // this instance, so the list loaded for that project decides which agents are valid.
        TaskTool projectTasks = TaskService.getInstance(project).getTaskTool();
        // A name is accepted if either CodeAgentService.TOOLS_PROMPT_PATH or the loaded TASK_LIST
        // knows it. A name found only in TOOLS_PROMPT_PATH gets an empty subAgent_prompt, because
        // getSubagentPrompt finds no Task for it.
        if (!toolsPromptPath.containsKey(subAgentType) && !projectTasks.TASK_LIST.containsKey(subAgentType)) {
            JSONArray resultArray = new JSONArray();
            // The name "Explore" is added by hand because it is described in TASK_PROMPT rather
            // than loaded from a file. With loaded agents "a" and "b", the message lists
            // "a,b,Explore" in the map's iteration order.
            List<String> taskList = new ArrayList<>(projectTasks.TASK_LIST.keySet());
            taskList.add("Explore");
            String errorMsg = String.format(NOT_EXIST_SUBAGENT_TYPE, String.join(",", taskList));
            AgentToolResult agentToolResult = BuildToolResultUtil.buildAgentToolExcResult(tool, errorMsg);
            resultArray.add(agentToolResult);
            // The error goes back as a tool result inside the same model request, instead of being
            // returned from this method, which returns an empty string in both branches.
            taskParameters.put("tool_result", resultArray);
        } else {
            taskParameters.put("isSubAgent", Boolean.TRUE);
            taskParameters.put("subAgent_type", subAgentType);
            taskParameters.put("subAgent_prompt", projectTasks.getSubagentPrompt(subAgentType));
            requestBody.put("value", prompt);
            // A fresh trace id becomes the subagent's context, and it is cached under the current
            // context id together with the tool call id and the original arguments.
            String contextId = CodeAgentService.getInstance(project).getContextId();
            String subContextId = TsBotServiceUtil.getNewTraceId();
            CodeAgentService.getInstance(project).saveSubAgentCache(contextId, subContextId, toolCallId, arguments);
            // Drops any tool_result carried in from the incoming parameters, so only the error
            // branch sends one.
            taskParameters.remove("tool_result");
        }
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("responseMessageId", responseMessageId);
        CodeAgentService.getInstance(project).sendModelRequest(project, requestBody, chatId);
        return "";
    }

    /**
     * Builds the new set in a separate map first and swaps it in at the end, so agents whose files
     * were removed disappear after a reload.
     */
    public void initializeTasks(Project project) {
        if (project == null) {
            log.warn("Project is null, cannot initialize Tasks");
            return;
        }

        Map<String, Task> newTasks = new HashMap<>();

        // 按优先级顺序加载：Project > User
        //依次加载项目级的，用户级的，系统内置的

        List<Path> taskPaths = getProjectTaskPaths(project);
        if (taskPaths.isEmpty()) {
            log.info("No Project task files found");
        } else {
            for (Path path : taskPaths) {
                Task task = convertSubagent(path, SubagentSource.PROJECT);
                if (task != null) {
                    // putIfAbsent keeps the first Task for a name: a "reviewer" defined in both
                    // the project and user directories keeps the project version. Within one
                    // directory, the order of Files.walk decides which duplicate wins.
                    newTasks.putIfAbsent(task.getName(), task);
                }
            }
        }

        taskPaths = getUserTaskPaths();
        if (taskPaths.isEmpty()) {
            log.info("No User task files found");
        } else {
            for (Path path : taskPaths) {
                Task task = convertSubagent(path, SubagentSource.USER);
                if (task != null) {
                    newTasks.putIfAbsent(task.getName(), task);
                }
            }
        }

        // 添加系统task到list
        taskPaths = getSystemTaskPaths();
        if (taskPaths.isEmpty()) {
            log.info("No System task files found");
        } else {
            for (Path path : taskPaths) {
                // System files are converted with the USER source, so they become Tasks of type
                // "user"; they lose any name clash to project and user files because they load
                // last.
                Task task = convertSubagent(path, SubagentSource.USER);
                if (task != null) {
                    newTasks.putIfAbsent(task.getName(), task);
                }
            }
        }

        // Between clear and putAll the shared map briefly holds fewer entries than before or after
        // the reload.
        TASK_LIST.clear();
        TASK_LIST.putAll(newTasks);
    }

    private List<Path> getProjectTaskPaths(Project project) {
        List<Path> taskPaths = new ArrayList<>();
        if (project == null || project.getBasePath() == null) {
            log.warn("Invalid project or base path");
            return Collections.emptyList();
        }
        Path canonicalPath = Path.of(project.getBasePath());
        // The directory is the project base path, then the project-level root name from
        // VersionUtil, then "agents".
        Path taskDir = canonicalPath.resolve(VersionUtil.getProjectLevelRootName()).resolve("agents");
        log.info("project task dir: {}", taskDir.toAbsolutePath());
        if (!Files.exists(taskDir) || !Files.isDirectory(taskDir)) {
            log.warn("Task directory does not exist or is not a directory");
            return Collections.emptyList();
        }
        // Files.walk descends into subdirectories and every regular file is taken regardless of
        // extension. If walking fails with an IOException, the error is logged and the list
        // gathered so far is returned.
        try (Stream<Path> paths = Files.walk(taskDir)) {
            paths.filter(Files::isRegularFile).forEach(taskPaths::add);
        } catch (IOException e) {
            log.error("Error finding task files: {}", e.getMessage());
        }
        return taskPaths;
    }

    private List<Path> getUserTaskPaths() {
        List<Path> taskPaths = new ArrayList<>();
        String userHome = System.getProperty("user.home");
        Path canonicalPath = Path.of(userHome);
        // The same directory layout as the project scan, but rooted at the JVM's user.home with
        // the user-level root name.
        Path taskDir = canonicalPath.resolve(VersionUtil.getUserLevelRootName()).resolve("agents");
        log.info("user task dir: {}", taskDir.toAbsolutePath());
        if (!Files.exists(taskDir) || !Files.isDirectory(taskDir)) {
            log.warn("Task directory does not exist or is not a directory");
            return Collections.emptyList();
        }
        try (Stream<Path> paths = Files.walk(taskDir)) {
            paths.filter(Files::isRegularFile).forEach(taskPaths::add);
        } catch (IOException e) {
            log.error("Error finding task files: {}", e.getMessage());
        }
        return taskPaths;
    }

    private List<Path> getSystemTaskPaths() {
        List<Path> taskPaths = new ArrayList<>();
        Path canonicalPath = Path.of(System.getProperty("user.home"));
        // 通过主框架版本确定内置的system task target path
        Path taskDir = canonicalPath.resolve(VersionUtil.getUserLevelRootName()).resolve("cache").resolve("system").resolve(PluginInfoUtils.getIdeNameVersion().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", "")).resolve("agents");
        log.info("system task dir: {}", taskDir.toAbsolutePath());
        if (!Files.exists(taskDir) || !Files.isDirectory(taskDir)) {
            log.warn("System task directory does not exist or is not a directory");
            return Collections.emptyList();
        }
        try (Stream<Path> paths = Files.walk(taskDir)) {
            paths.filter(Files::isRegularFile).forEach(taskPaths::add);
        } catch (IOException e) {
            log.error("Error finding task files in system task dir: {}", e.getMessage());
        }
        return taskPaths;
    }

    /**
     * Returns null when the file lacks a name or a description, or cannot be read; each caller
     * skips null. A missing tools, skills or subagent_prompt entry leaves that Task field null.
     */
    public Task convertSubagent(Path path, SubagentSource source) {
        try {
            Map<String, String> subagentMetadata = SubagentTemplateParser.parseWithRegex(path.toAbsolutePath().toString());
            if (subagentMetadata.containsKey(TASK_TITLE_NAME) && subagentMetadata.containsKey(TASK_TITLE_DESCRIPTION)) {
                // A null source throws a NullPointerException here, which the IOException handler
                // does not catch. Any source other than USER produces a project Task.
                if (Objects.requireNonNull(source) == SubagentSource.USER) {
                    return Task.userTask(subagentMetadata.get(TASK_TITLE_NAME), subagentMetadata.get(TASK_TITLE_DESCRIPTION), subagentMetadata.get(TASK_TITLE_TOOL), subagentMetadata.get(TASK_TITLE_SKILL), subagentMetadata.get("subagent_prompt"));
                }
                return Task.projectTask(subagentMetadata.get(TASK_TITLE_NAME), subagentMetadata.get(TASK_TITLE_DESCRIPTION), subagentMetadata.get(TASK_TITLE_TOOL), subagentMetadata.get(TASK_TITLE_SKILL), subagentMetadata.get("subagent_prompt"));
            } else {
                log.error("Invalid subagent metadata in file: {}", path);
                return null;
            }
        } catch (IOException e) {
            log.error("Error loading subagent file: {}", path, e);
            return null;
        }
    }

    /**
     * Each loaded Task adds a line such as "- reviewer: Reviews code (Tools: Read,Grep)". A Task
     * without tools shows "(Tools: null)", and lines follow the map's iteration order rather than
     * load order.
     */
    public String description() {

        String prompt = TASK_PROMPT;
        if (TASK_LIST.isEmpty()) {
            // With no loaded agents, the placeholder becomes an empty string, leaving only a blank
            // line after the Explore entry.
            return String.format(prompt, "");
        }

        String taskDescription = TASK_LIST.values().stream()
                .map(task -> String.format("- %s: %s (Tools: %s)", task.getName(),
                        task.getDescription(), task.getTools()))
                .collect(Collectors.joining("\n"));

        return String.format(prompt, taskDescription);
    }

    /**
     * TASK_LIST is a ConcurrentHashMap, so get with a null name throws a NullPointerException
     * instead of returning the empty string; the same holds for the tools and skills lookups.
     */
    public String getSubagentPrompt(String subagentType) {
        Task task = TASK_LIST.get(subagentType);
        if (task == null) {
            return "";
        }
        // A Task parsed without a subagent_prompt has null content, which string concatenation
        // renders as the text "null" ahead of the template.
        return task.content + System.lineSeparator() + END_TAG_TEMPLATE;
    }

    /**
     * Returns the raw tools string from the agent file, or an empty string for an unknown agent or
     * one that declared no tools.
     */
    public String getSubagentTools(String subagentType) {
        Task task = TASK_LIST.get(subagentType);
        if (task == null) {
            return "";
        }
        if (task.tools != null) {
            return task.tools;
        }
        return "";
    }

    /**
     * Like getSubagentTools, this yields an empty string rather than null, so callers need no null
     * check.
     */
    public String getSubagentSkills(String subagentType) {
        Task task = TASK_LIST.get(subagentType);
        if (task == null) {
            return "";
        }
        if (task.skills != null) {
            return task.skills;
        }
        return "";
    }


    /**
     * Immutable record of one agent file. Only the two factories create it, and they differ only
     * in type ("project" or "user"); both set location to "managed". The enclosing class reads
     * content, tools and skills directly rather than through the getters.
     */
    public static class Task {
        private final String name;
        private final String description;
        private final String tools;
        private final String skills;
        private final String content;
        private final String type;
        private final String location;

        private Task(String name, String description, String tools, String skills, String content, String type, String location) {
            this.name = name;
            this.description = description;
            this.tools = tools;
            this.skills = skills;
            this.content = content;
            this.type = type;
            this.location = location;
        }

        public static Task projectTask(String name, String description, String tools, String skills, String content) {
            // Used by convertSubagent for every source that is not USER.
            return new Task(name, description, tools, skills, content, "project", "managed");
        }

        public static Task userTask(String name, String description, String tools, String skills, String content) {
            // Used for both user-home and system agent files.
            return new Task(name, description, tools, skills, content, "user", "managed");
        }

        // Getters
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getTools() {
            return tools;
        }

        public String getSkills() {
            return skills;
        }

        public String getContent() {
            return content;
        }

        public String getType() {
            return type;
        }

        public String getLocation() {
            return location;
        }
    }
}

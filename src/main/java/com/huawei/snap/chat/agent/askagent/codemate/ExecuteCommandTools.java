/*
 * Runs shell commands that an agent tool call asks for in an IDE terminal, then returns their
 * output to the model as a tool result in a follow-up request. execute checks each tool_result
 * entry against a prefix list and, for commands that pass, wraps the command between two echoed
 * UUID markers on the UI thread. It then attaches a buffer listener that streams the captured
 * output to the chat and sends the final result once the end marker appears or the time limit
 * passes. The fields widget and currentListener track the latest command's terminal so that
 * stopWidgetAndListener can detach and close it, either after an ask-agent result or on the user's
 * kill choice handled by commandAfterDealFun.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.jediterm.terminal.model.TerminalLine;
import com.jediterm.terminal.model.TerminalModelListener;
import com.jediterm.terminal.model.TerminalTextBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.terminal.ShellTerminalWidget;
import org.jetbrains.plugins.terminal.TerminalView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令执行工具类
 */
public class ExecuteCommandTools implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ExecuteCommandTools.class);
    private final Project project;
    /**
     * Terminal of the most recently started command; each invokeLater task overwrites it, so with
     * several commands in one request only the last one is tracked.
     */
    private ShellTerminalWidget widget;
    /**
     * Listener attached to widget's text buffer; cleared whenever it is removed so
     * stopWidgetAndListener does not remove it twice.
     */
    private TerminalModelListener currentListener;
    /**
     * 600000 ms, checked only inside modelChanged, so the timeout can fire only when the terminal
     * buffer changes after the limit has passed.
     */
    private static final long timeoutMillis = 10 * 60 * 1000;  // 10 min
    /**
     * A command runs only if every piece produced by splitting on shell separators starts with one
     * of these prefixes; for example "git status && ls -la" gives "git status" and "ls -la", and
     * both pass.
     */
    private static final List<String> COMMAND_START_LIST = Arrays.asList("python", "pip", "source", "deactivate", "pylint", "autopep8", "pytest", "pdoc", "jupyter", "uv", "uvx",
        "javac", "java", "mvn", "gradle", "jar", "jdb",
        "npm ", "npx", "sphinx-build", "webpack", "mocha",
        "git",
        "node",
        "ls", "pwd", "dir",
        "pnpm",
        "docker",
        "cd", "copy", "echo", "where",
        "docker",
        "go", "mkdir", "conda",
        "cat", "type"
    );
    private static final List<String> Allow_List = Arrays.asList("python", "pip", "source", "deactivate", "pylint", "autopep8", "pytest", "pdoc", "jupyter", "uv", "uvx",
        "javac", "java", "mvn", "gradle", "jar", "jdb",
        "npm ", "npx", "sphinx-build", "webpack", "mocha");
    private static final List<String> Deny_List = Arrays.asList("rm", "");
    /**
     * Filled with the rejected command and the prefix list, then sent to the model as that
     * command's tool output.
     */
    private static final String COMMAND_IS_NOT_SAFETY = "The current command '%s' is unsupport. Only commands starting with the following can be used: %s. and will no longer proceed with this command, awaiting new instructions from the user.";

    /**
     * The %s receives the project base path, and commandAfterDealFun appends the last terminal
     * command content after the trailing colon.
     */
    private static final String CONTINUE_MSG = "Command is still running in terminal from '%s'.,You will be updated on the terminal status "
        + "and new output in the future.\nHere's the output so far:";

    private static final String ABORT_MSG = "Process terminated by signal  SIGKILL, Output:";

    private static final String PROCEED_WHILE_RUNNING = "proceedWhileRunning";

    public ExecuteCommandTools(Project project) {
        this.project = project;
    }

    private static MergingUpdateQueue queue = new MergingUpdateQueue("TerminalOutputQueue", 100, true, null);
    /**
     * Static, so one shared widget is reused across instances and projects by
     * getOrCreateTerminalWidget and replaced by createNewTerminal.
     */
    private static ShellTerminalWidget terminalWidget;
    private static final String TAB_NAME = "My Terminal";

    /**
     * getInstance
     *
     * @param project project
     * @return ExecuteCommandTools
     */
    public static ExecuteCommandTools getInstance(@NotNull Project project) {
        // Resolves the project-level service instance, so the class must be registered as a
        // project service.
        return project.getService(ExecuteCommandTools.class);
    }

    /**
     * The permission, preview and rollback hooks required by BashTool do nothing for this tool.
     */
    @Override
    public void getPermissions() {

    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project) {
    }

    @Override
    public void rollback() {

    }


    @Override
    public void execute(JSONObject messageObj, Project project) {
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        // The top level must carry "arguments", although the command text itself is read from each
        // tool_result entry.
        if (messageObj != null && messageObj.containsKey("arguments")) {

            // requestBody is not null-checked, so messageObj must contain it.
            JSONObject requestBody = messageObj.getJSONObject("requestBody");
            String agentId = requestBody.getString("agentId");
            // 判断当前智能体是否为 ask 智能体
            boolean codeAgent = AgentUtil.isAskAgent(project, agentId);

            if (codeAgent) {
                // For the ask agent these operations answer a prompt about an already running
                // command instead of starting a new one.
                if (PROCEED_WHILE_RUNNING.equals(messageObj.getString("operation"))) {
                    commandAfterDealFun(messageObj, project, PROCEED_WHILE_RUNNING);
                    return;
                } else if ("killCommand".equals(messageObj.getString("operation"))) {
                    commandAfterDealFun(messageObj, project, "killCommand");
                    return;
                }
            }

            ChatMessageManager.getInstance(project).setToolFlag(true);

            if (ProjectUtils.isInvalidProject(project)) {
                return;
            }

            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            if (taskParameters == null) {
                return;
            }
            // tool_result is iterated without a null check, and each entry must hold
            // arguments.command.
            JSONArray toolResults = taskParameters.getJSONArray("tool_result");
            // Collects one AgentToolResult per finished command; all listeners from this call
            // share it, so each later send also carries the earlier results.
            JSONArray objects = new JSONArray();

            // 给当前后台执行命令的请求添加的标记
            requestBody.put("currentMode", messageObj.getString("currentMode"));

            for (Object object : toolResults) {
                JSONObject toolResult = (JSONObject) object;
                JSONObject arguments = toolResult.getJSONObject("arguments");
                String command = arguments.getString("command");

                // Any backtick or "$(" rejects the command outright; otherwise it is split on &&,
                // ||, ;, &, |, CR and LF, with && matched first so it yields no empty piece. "ls |
                // grep x" fails because "grep x" matches no prefix, and "ls;;pwd" fails on the
                // empty middle piece.
                boolean isNotSafeCommand = command.contains("`") || command.contains("$(")
                    || Arrays.stream(command.split("&&|\\|\\||[;&|\\r\\n]")).map(String::trim)
                        .anyMatch(part -> COMMAND_START_LIST.stream().noneMatch(part::startsWith));
                // 如果当前命令判断为不安全命令，直接返回，不执行
                if (isNotSafeCommand) {
                    // A rejected command is never executed; its refusal text goes to the model as
                    // the result, and the loop moves on to the next entry.
                    String isNotSafeCommandRes = String.format(COMMAND_IS_NOT_SAFETY, command, COMMAND_START_LIST);
                    sendExeResult(project, toolResult, isNotSafeCommandRes, objects, taskParameters, requestBody);
                    continue;
                }

                // One message per command, whose value is overwritten and re-sent on every buffer
                // change.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());

                // Terminal widgets are created and driven on the UI thread, so the whole run is
                // deferred there.
                ApplicationManager.getApplication().invokeLater(() -> {
                    try {
                        // The ask agent gets a fresh terminal tab for each command, while other
                        // agents reuse an existing terminal.
                        ShellTerminalWidget cmdWidget = codeAgent ? createNewTerminal(project) : getOrCreateTerminalWidget(project);
                        widget = cmdWidget;
                        TerminalTextBuffer buffer = cmdWidget.getTerminalTextBuffer();

                        // Random UUIDs make the markers unique, so marker lines left over from
                        // earlier commands in a reused terminal are not mistaken for this run's
                        // markers.
                        String startMarker = "start_execution_" + UUID.randomUUID();
                        String startCommand = "echo \"" + startMarker + "\"";

                        String endMarker = "end_execution_" + UUID.randomUUID();
                        String endCommand = "echo \"" + endMarker + "\"";


                        // 执行命令
                        cmdWidget.executeCommand(startCommand);
                        // The three lines are sent separately to the same shell, so the end-marker
                        // echo runs only after the command returns and its printed line signals
                        // completion.
                        cmdWidget.executeCommand(command);
                        cmdWidget.executeCommand(endCommand);
                        long startTime = System.currentTimeMillis();

                        // Invoked on every change of the terminal model; it re-reads the whole
                        // buffer each time rather than tracking a delta.
                        TerminalModelListener listener = new TerminalModelListener() {
                            @Override
                            public void modelChanged() {
                                long currentTime = System.currentTimeMillis();
                                long elapsedMillis = currentTime - startTime;
                                // On timeout the elapsed-time message is sent as the result, and
                                // then the listener is detached and the terminal is closed.
                                if (elapsedMillis >= timeoutMillis) {
                                    String timeoutMessage = String.format(Locale.ROOT,
                                        "Command execution timed out after %d minutes. Command: %s",
                                        timeoutMillis / (60 * 1000), command);
                                    log.warn("Command execution timeout: {}", timeoutMessage);
                                    // The fields are pointed at this command's terminal and
                                    // listener so that sendExeResult and stopWidgetAndListener act
                                    // on them.
                                    widget = cmdWidget;
                                    currentListener = this;
                                    sendExeResult(project, toolResult, timeoutMessage, objects, taskParameters, requestBody);
                                    if (widget != null && buffer != null) {
                                        buffer.removeModelListener(this);
                                    }
                                    currentListener = null;
                                    stopWidgetAndListener();
                                }

                                String fixedLines = buffer.getScreenLines();
                                // Special space characters are mapped to plain spaces so that
                                // trimmed marker lines compare equal to the markers.
                                String currentLines = fixedLines.replaceAll("　", " ")
                                    .replaceAll("\u00A0", " ") // 替代非断行空格
                                    .replaceAll("\u2000", " ") // 替代特定Unicode空格
                                    .replaceAll("\uE000", " ");

                                // Only the printed marker matches, because the echoed command line
                                // still contains "echo " after quotes are removed; -1 means the
                                // command has not finished.
                                int endIndex = Arrays.stream(currentLines.split("\n"))
                                    .map(line -> line.trim().replace("\"", ""))
                                    .collect(Collectors.toList()).indexOf(endMarker);

                                AtomicBoolean isProcess = new AtomicBoolean(false);
                                String[] outStrings = currentLines.split("\n");
                                StringBuilder newOutString = new StringBuilder();
                                for (String outString : outStrings) {
                                    if (outString.contains("start_execution")) {
                                        isProcess.set(true);
                                    }
                                    if (outString.contains("end_execution")) {
                                        isProcess.set(false);
                                    }
                                    if (isProcess.get() && !outString.contains("start_execution")) {
                                        newOutString.append(outString + "\n");
                                    }
                                }

                                String allOutput1 = buffer.getHistoryBuffer().getLines()
                                    .replaceAll("　", " ")  // 替代全角空格
                                    .replaceAll("\u00A0", " ") // 替代非断行空格
                                    .replaceAll("\u2000", " ") // 替代特定Unicode空格
                                    .replaceAll("\uE000", " ");
                                String allOutput2 = buffer.getScreenLines()
                                    .replaceAll("　", " ")  // 替代全角空格
                                    .replaceAll("\u00A0", " ") // 替代非断行空格
                                    .replaceAll("\u2000", " ") // 替代特定Unicode空格
                                    .replaceAll("\uE000", " ");

                                String allOutput3 = allOutput1 + "\n" + allOutput2;
                                getCommandOutput(allOutput3, startMarker, endMarker);

                                // Output so far is taken from scrollback plus visible screen,
                                // between the markers.
                                String allOutput4 = buffer.getHistoryBuffer().getLines() + "\n" + buffer.getScreenLines();
                                String excResult4 = getCommandOutput(allOutput4, startMarker, endMarker);

                                // The private-use character is stripped from both the display
                                // value and the command result.
                                chatMessage.setValue(excResult4.replaceAll("\uE000", ""));
                                chatMessage.setCmdResult(excResult4.replaceAll("\uE000", ""));

                                // Each buffer change pushes an updated snapshot of the output to
                                // the chat view.
                                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);

                                if (endIndex != -1) {
                                    // On completion the full buffer is read again to build the
                                    // result sent to the model.
                                    String allOutput = buffer.getHistoryBuffer().getLines() + buffer.getScreenLines();
                                    String excResult = getCommandOutput(allOutput, startMarker, endMarker);
                                    log.info("meet end marker, obtain command execution result:\n {}", excResult);

                                    // 构建执行结果并发送给模型
                                    widget = cmdWidget;
                                    currentListener = this;
                                    sendExeResult(project, toolResult, excResult, objects, taskParameters, requestBody);

                                    // Detaching here stops further streaming updates and prevents
                                    // the result from being sent again.
                                    buffer.removeModelListener(this);
                                    currentListener = null;
                                }
                            }
                        };

                        // 添加监听器并保存引用
                        currentListener = listener;
                        // Attached after the commands are sent; output printed earlier is still
                        // captured because every callback reads the whole buffer.
                        buffer.addModelListener(listener);

                    } catch (IOException e) {
                        // The failure is only logged, and no tool result is sent for this command.
                        log.error("execute command error due to: {}", e.getMessage());
                    }
                });
            }
        } else {
            log.debug("execute command tool, no arguments");
        }
    }

    /**
     * Builds either a still-running note or the SIGKILL text (closing the terminal first), appends
     * the last command content, and stores it as the result of the first tool call. The request
     * then has taskParameters serialized as a JSON string.
     */
    private void commandAfterDealFun(JSONObject messageObj, Project project, String type) {
        // 用户选择继续运行或终止命令后的处理
        String excResult;
        if (PROCEED_WHILE_RUNNING.equals(type)) {
            excResult = String.format(CONTINUE_MSG, project.getBasePath());
        } else {
            stopWidgetAndListener();
            excResult = ABORT_MSG;
        }

        excResult += TerminalContextUtil.getLastCommandContent(project);

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0); // 取第一个工具调用
        if (Objects.isNull(toolResult)) {
            return;
        }

        // 更新请求
        toolResult.put("result", excResult);
        // tool_result is narrowed to that single entry.
        taskJsonObj.put("tool_result", List.of(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Detaches before closing, and nulls both fields so that a repeated call does nothing.
     */
    private void stopWidgetAndListener() {
        // 移除监听器并关闭终端
        if (currentListener != null && widget != null) {
            widget.getTerminalTextBuffer().removeModelListener(currentListener);
            currentListener = null;
        }
        if (widget != null) {
            try {
                // A failure while closing is logged, and widget is still cleared afterwards.
                widget.close();
            } catch (Exception e) {
                log.error("Failed to destroy widget: {}", e.getMessage());
            }
            widget = null;
        }
    }

    /**
     * Appends the result to objects and writes them into taskParameters. For code and ask agents,
     * initToolResult then narrows tool_result to the newest entry and a success value is added;
     * for the ask agent the terminal is also closed before the request is sent.
     */
    private void sendExeResult(Project project, JSONObject toolResult, String excResult, JSONArray objects, JSONObject taskParameters, JSONObject requestBody) {
        AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, excResult);
        objects.add(agentToolResult);
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);

        String agentId = requestBody.getString("agentId");
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            initToolResult(requestBody, objects);
            requestBody.put("value", buildExecuteSuccessValue(ToolsType.EXECUTE_COMMAND.getToolName()));
            if (AgentUtil.isAskAgent(project, agentId)) {
                stopWidgetAndListener();
            }
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Capture starts after the first line containing startMarker and stops at the first line equal
     * to endMarker once trimmed and unquoted; lines containing endMarker, such as its echo
     * command, are skipped. From "$ echo "start_X"", "$ mvn -v", "Apache Maven", "$ echo "end_Y"",
     * "end_Y" it keeps "$ mvn -v" and "Apache Maven".
     */
    private String getCommandOutput(String commandLog, String startMarker, String endMarker) {
        List<String> result = new ArrayList<>();
        boolean capture = false;

        String[] lines = commandLog.split("\n");
        for (String line : lines) {
            if (line.contains(startMarker)) {
                capture = true;
                continue;
            }
            if (line.trim().replace("\"", "").equals(endMarker)) {
                break;
            }
            if (capture && !line.contains(endMarker)) {
                result.add(line);
            }
        }

        // Beyond 100 lines, the first 20 and last 80 are kept; for 250 lines that gives 20, a note
        // saying 150 lines were omitted, and the last 80.
        if (result.size() > 100) {
            List<String> trimmedResult = new ArrayList<>();
            trimmedResult.addAll(result.subList(0, 20));
            trimmedResult.add("... (omitted " + (result.size() - 100) + " lines) ...");
            trimmedResult.addAll(result.subList(result.size() - 80, result.size()));
            return String.join("\n", trimmedResult).trim();
        }

        return String.join("\n", result).trim();
    }

    /**
     * Prefers the cached static widget while it is still open, then the first existing terminal
     * widget, and only otherwise opens a new tab at the project base path.
     */
    private ShellTerminalWidget getOrCreateTerminalWidget(Project project) {
        TerminalView terminalView = TerminalView.getInstance(project);
        Set<JBTerminalWidget> widgets = terminalView.getWidgets();
        if (terminalWidget != null && widgets.contains(terminalWidget)) {
            return terminalWidget;
        }
        if (!widgets.isEmpty()) {
            terminalWidget = (ShellTerminalWidget) widgets.iterator().next();
            return terminalWidget;
        }
        terminalWidget = terminalView.createLocalShellWidget(project.getBasePath(), TAB_NAME);
        return terminalWidget;
    }


    /**
     * Always opens a new tab and replaces the shared static widget with it.
     */
    private ShellTerminalWidget createNewTerminal(Project project) {
        TerminalView terminalView = TerminalView.getInstance(project);
        terminalWidget = terminalView.createLocalShellWidget(project.getBasePath(), TAB_NAME);
        return terminalWidget;
    }

    /**
     * Reads back tool_result, which sendExeResult has just set to objects, and keeps only its last
     * entry. That entry's result is set from the newest element of objects, and taskParameters is
     * stored as a JSON string.
     */
    private void initToolResult(JSONObject requestBody, JSONArray objects) {
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(toolResults.size() - 1); // 取最后一个工具调用
        if (Objects.isNull(toolResult)) {
            return;
        }
        // objects must be non-empty here, and sendExeResult guarantees that by adding to it first.
        toolResult.put("result", objects.getJSONObject(objects.size() - 1).getString("result"));
        taskJsonObj.put("tool_result", Arrays.asList(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
    }

    /**
     * 获取输出行
     */
    private List<String> getOutputLines(TerminalTextBuffer buffer, int initLinesCount, int screenLinesCount) {
        // Reads buffer lines from index 0 through screenLinesCount minus initLinesCount inclusive;
        // for 10 and 13 that is indices 0 to 3, four lines.
        List<String> outputLines = new ArrayList<>();
        // 遍历可能新增的行
        for (int i = 0; i <= screenLinesCount - initLinesCount; i++) {
            TerminalLine line = buffer.getLine(i);
            String text = line.getText().trim();
            // 过滤掉空行和命令提示符行
            if (StringUtils.isNotBlank(text) && !text.contains(">")) {
                outputLines.add(text);
            }
        }
        return outputLines;
    }
}

/*
 * Runs shell commands from agent tool calls in an IDE terminal and sends the captured output back
 * to the model. The execute method either handles a follow-up operation (keep running or kill) or
 * checks each requested command against an allowed prefix list. It then schedules the command on
 * the UI thread between two unique echo markers. A text-buffer listener waits for the printed end
 * marker, cuts the output between the markers and passes it to sendExeResult, which builds the
 * request body and calls sendModelRequest. The instance fields widget and currentListener hold the
 * active terminal and listener, so the later keep-running and kill operations can detach or close
 * them.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.terminal.ShellTerminalWidget;
import org.jetbrains.plugins.terminal.TerminalView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Execute cmd tool
 */
public class ExecuteCommandTool implements BashTool {

    private static final Logger log = LoggerFactory.getLogger(ExecuteCommandTool.class);

    private final Project project;

    /**
     * Terminal used by the most recent command; stopWidgetAndListener closes it and sets it to
     * null.
     */
    private ShellTerminalWidget widget;

    /**
     * Listener waiting for the current command's end marker; removeListener needs both this and
     * widget to be non-null before it detaches it.
     */
    private TerminalModelListener currentListener;

    public ExecuteCommandTool(Project project) {
        this.project = project;
    }

    /**
     * A command is allowed only when every segment begins with one of these prefixes, compared
     * with startsWith, so "pytest -q" passes through the "pytest" entry.
     */
    private static final List<String> COMMAND_START_LIST = Arrays.asList("python", "pip", "source",
            "deactivate", "pylint", "autopep8", "pytest", "pdoc", "jupyter", "uv",
            "uvx", "javac", "java", "mvn", "gradle", "jar", "jdb", "npm ", "npx",
            "sphinx-build", "webpack", "mocha");

    /**
     * Format arguments are the rejected command text and the allowed prefix list.
     */
    private static final String COMMAND_IS_NOT_SAFETY = "The current command '%s' is unsafe. " +
            "Only commands starting with the following can be used: %s";

    /**
     * Filled with the project base path; commandAfterDealFun then appends the last terminal
     * command content.
     */
    private static final String CONTINUE_MSG = "Command is still running in terminal from '%s'.," +
            "You will be updated on the terminal status and new output in the future.\n" +
            "Here's the output so far:";

    /**
     * Sent for the killCommand operation after the terminal has been closed, followed by the last
     * terminal command content.
     */
    private static final String ABORT_MSG = "Process terminated by signal  SIGKILL, Output:";

    private static final String PROCEED_WHILE_RUNNING = "proceedWhileRunning";

    private static MergingUpdateQueue queue = new MergingUpdateQueue("TerminalOutputQueue", 100, true, null);

    /**
     * Static, so one cached terminal is shared by all instances; both widget-lookup methods update
     * it.
     */
    private static ShellTerminalWidget terminalWidget;

    private static final String TAB_NAME = "My Terminal";


    /**
     * Returns the project-level service instance rather than building a new tool, so the widget
     * and listener state persist between calls.
     */
    public static ExecuteCommandTool getInstance(@NotNull Project project) {
        return project.getService(ExecuteCommandTool.class);
    }

    /**
     * Handles one tool-call message: the message must carry an "arguments" key, and code or ask
     * agents may ask instead to keep or kill the running command. Otherwise each entry of
     * taskParameters.tool_result is checked and run asynchronously, and results are sent as each
     * command finishes.
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        if (messageObj == null || !messageObj.containsKey("arguments")) {
            log.debug("execute command tool, no arguments");
            return;
        }

        // The request body is read without a null check, so a message without "requestBody" fails
        // here.
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // Follow-up operations are recognised only for code or ask agents; for other agents the
        // operation field is ignored and the message is treated as a new command.
        boolean codeAgent = AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId);
        if (codeAgent) {
            if (PROCEED_WHILE_RUNNING.equals(messageObj.getString("operation"))) {
                commandAfterDealFun(messageObj, project, PROCEED_WHILE_RUNNING);
                return;
            } else if ("killCommand".equals(messageObj.getString("operation"))) {
                commandAfterDealFun(messageObj, project, "killCommand");
                return;
            }
        }
        // Sets the tool flag on the chat manager before any command starts.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        if (taskParameters == null) {
            return;
        }
        // Shared by every command in this message: each finished command adds its result here, so
        // later requests also carry the earlier results.
        JSONArray objects = new JSONArray();
        JSONArray toolResults = taskParameters.getJSONArray("tool_result");
        // Copies the caller's mode into the body that is sent back to the model.
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        for (Object object : toolResults) {
            JSONObject toolResult = (JSONObject) object;
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String command = arguments.getString("command");

            // 校验命令前缀是否在白名单中
            boolean isNotSafeCommand = StringUtils.containsAny(command, "`", "$(")
                    || Arrays.stream(command.split("&&|\\|\\||[;&|\\r\\n]")).map(String::trim)
                        .anyMatch(part -> COMMAND_START_LIST.stream().noneMatch(part::startsWith));

            // A command is unsafe if it contains a backtick or "$(", or if any segment left after
            // splitting on &&, ||, ;, &, |, CR or LF does not start with an allowed prefix. For
            // example, "mvn test && rm x" splits into "mvn test" and "rm x", and the second
            // segment fails. Code agents skip this rejection, and their commands run anyway.
            if (isNotSafeCommand && !AgentUtil.isCodeAgent(agentId)) {
                String isNotSafeCommandRes = String.format(COMMAND_IS_NOT_SAFETY, command, COMMAND_START_LIST);
                sendExeResult(project, toolResult, isNotSafeCommandRes, objects, taskParameters, requestBody);
                continue;
            }

            // 在 IDE 终端中执行命令
            ApplicationManager.getApplication().invokeLater(() -> {
                // Runs on the UI thread, so the loop only schedules the command and returns before
                // any output exists.
                try {
                    // 执行命令并获取输出
                    widget = codeAgent ? createNewTerminal(project) : getOrCreateTerminalWidget(project);
                    // Code and ask agents get a fresh terminal tab each time, while other agents
                    // reuse the cached one.
                    TerminalTextBuffer buffer = widget.getTerminalTextBuffer();

                    // 使用唯一字符串标记命令开始和结束
                    String startMarker = "start_execution_" + UUID.randomUUID();
                    // Each marker embeds a random UUID, so the command's own output cannot contain
                    // it by accident.
                    String startCommand = "echo \"" + startMarker + "\"";
                    String endMarker = "end_execution_" + UUID.randomUUID();
                    String endCommand = "echo \"" + endMarker + "\"";

                    // 执行带标记的命令
                    widget.executeCommand(startCommand);
                    // All three lines are sent in order, so the end marker is printed only after
                    // the command finishes.
                    widget.executeCommand(command);
                    widget.executeCommand(endCommand);

                    // Listens for changes to the buffer; it fires on every model change, so the
                    // check it runs must stay cheap and must ignore the echoed commands.
                    TerminalModelListener listener = new TerminalModelListener() {
                        @Override
                        public void modelChanged() {
                            // Only the visible screen is scanned for the end marker, because the
                            // marker is printed last and appears at the bottom.
                            String currentLines = buffer.getScreenLines();
                            if (hasMarkerOutput(currentLines, endMarker)) {
                                // 通过指定字符串标记获取执行结果
                                String allOutput = buffer.getHistoryBuffer().getLines() + buffer.getScreenLines();
                                String excResult = getCommandOutput(allOutput, startMarker, endMarker);
                                log.info("meet end marker, obtain command execution result:\n {}", excResult);
                                sendExeResult(project, toolResult, excResult, objects, taskParameters, requestBody);
                                // The listener detaches itself after the first match, so each
                                // command reports its result once.
                                buffer.removeModelListener(this);
                                currentListener = null;
                            }
                        }
                    };
                    // Stored so that a later keep-running or kill operation can detach this
                    // listener before the end marker appears.
                    currentListener = listener;
                    buffer.addModelListener(listener);
                } catch (IOException e) {
                    log.error("execute command error due to: {}", e.getMessage());
                }
            });
        }

    }

    /**
     * Responds to a follow-up operation: proceedWhileRunning only detaches the listener and leaves
     * the process running, while any other type closes the terminal. The status text plus the last
     * terminal command content becomes the result of the first tool_result entry.
     */
    private void commandAfterDealFun(JSONObject messageObj, Project project, String type) {
        String excResult;
        if (PROCEED_WHILE_RUNNING.equals(type)) {
            removeListener();
            excResult = String.format(CONTINUE_MSG, project.getBasePath());
        } else {
            stopWidgetAndListener();
            excResult = ABORT_MSG;
        }

        // The appended terminal text gives the model the output seen so far in either case.
        excResult += TerminalContextUtil.getLastCommandContent(project);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        // If there is no tool_result entry, nothing is sent to the model.
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        // Only the first entry is kept; taskParameters is stored as a JSON string, not as an
        // object.
        toolResult.put("result", excResult);
        taskJsonObj.put("tool_result", List.of(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Detaches the listener first, because removeListener needs widget to still be set, and then
     * closes the terminal. A close failure is logged, and widget is cleared either way.
     */
    private void stopWidgetAndListener() {
        removeListener();
        if (widget != null) {
            try {
                widget.close();
            } catch (Exception e) {
                log.error("Failed to destroy widget: {}", e.getMessage());
            }
            widget = null;
        }
    }

    /**
     * Does nothing unless both a listener and a widget are present, so calling it twice is
     * harmless.
     */
    private void removeListener() {
        if (currentListener != null && widget != null) {
            widget.getTerminalTextBuffer().removeModelListener(currentListener);
            currentListener = null;
        }
    }

    /**
     * Appends one command's result to the shared array and sends the whole request body.
     */
    private void sendExeResult(Project project, JSONObject toolResult, String excResult, JSONArray objects,
                               JSONObject taskParameters, JSONObject requestBody) {
        AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, excResult);
        // Every call adds to the same array, so with two commands the second request carries both
        // results.
        objects.add(agentToolResult);
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);

        String agentId = requestBody.getString("agentId");
        // For code or ask agents the list is reduced to the first entry, the success value is set
        // and the terminal is closed after each result.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            initToolResult(requestBody, objects);
            requestBody.put("value", buildExecuteSuccessValue(ToolsType.EXECUTE_COMMAND.getToolName()));
            stopWidgetAndListener();
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Extracts command output between start and end marker for a local shell terminal.
     */
    private String getCommandOutput(String commandLog, String startMarker, String endMarker) {

        // Lines are collected only after a start-marker line; the marker lines themselves are
        // never added.
        List<String> result = new ArrayList<>();
        boolean capture = false;
        // Echoed end command lines contain the marker too and must be skipped without stopping the
        // capture.
        String endCommand = "echo \"" + endMarker + "\"";

        String[] lines = commandLog.split("\n");

        // Both the echoed start command and its printed output contain startMarker; either one
        // turns capture on.
        for (String line : lines) {
            if (line.contains(startMarker)) {
                capture = true;
            } else if (line.contains(endMarker)) {
                // Only the printed end marker, a line without the echo command text, ends the
                // scan.
                if (!line.contains(endCommand)) {
                    break;
                }
            } else if (capture) {
                result.add(line);
            }
        }

        // Output longer than 100 lines keeps the first 20 and last 80 lines. For example, 250
        // lines become 20 lines, a note "omitted 150 lines" and 80 lines.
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
     * Returns true only when a line contains the marker without the echo command around it,
     * meaning the shell has printed the marker rather than merely echoed the typed line.
     */
    private static boolean hasMarkerOutput(String text, String marker) {
        String markerCommand = "echo \"" + marker + "\"";
        for (String line : text.split("\n")) {
            if (line.contains(marker) && !line.contains(markerCommand)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the cached terminal while it is still open in the terminal view. Otherwise it takes
     * the first open widget, which the cast requires to be a shell widget, and creates a tab at
     * the project base path only when none is open.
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

        terminalWidget = terminalView
                .createLocalShellWidget(project.getBasePath(), TAB_NAME);
        return terminalWidget;
    }

    private ShellTerminalWidget createNewTerminal(Project project) {
        TerminalView terminalView = TerminalView.getInstance(project);
        // Also replaces the shared cached terminal, so later reuse picks up this tab.
        terminalWidget = terminalView
                .createLocalShellWidget(project.getBasePath(), TAB_NAME);
        return terminalWidget;
    }

    /**
     * Init tool result
     *
     * @param requestBody the request body
     * @param objects     the objects
     */
    private void initToolResult(JSONObject requestBody, JSONArray objects) {
        // 初始化taskParameter的ToolResult
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        // Copies the result of the first accumulated entry into the first original tool_result
        // entry and drops any other entries.
        toolResult.put("result", objects.getJSONObject(0).getString("result"));
        taskJsonObj.put("tool_result", Arrays.asList(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
    }

    /**
     * Get output lines from a terminal buffer, filtering out empty lines and lines containing ">".
     *
     * @param buffer              the terminal text buffer
     * @param initLinesCount      initial number of lines before the command
     * @param screenLinesCount    number of screen lines to check
     * @return list of filtered output lines
     */
    private List<String> getOutputLines(TerminalTextBuffer buffer, int initLinesCount, int screenLinesCount) {
        List<String> outputLines = new ArrayList<>();
        // Reads buffer lines from index 0 up to and including screenLinesCount minus
        // initLinesCount; for example, 8 and 5 read indices 0 through 3.
        for (int i = 0; i <= screenLinesCount - initLinesCount; i++) {
            TerminalLine line = buffer.getLine(i);
            String text = line.getText().trim();
            // Lines that are blank or contain ">" after trimming are dropped.
            if (StringUtils.isNotBlank(text) && !text.contains(">")) {
                outputLines.add(text);
            }
        }
        return outputLines;
    }
}

/*
 * Runs an allowlisted shell command for the chat agent in a new IntelliJ terminal tab and returns
 * its captured output as a tool result. The calling thread checks the project, the command and the
 * terminal engine, then queues terminal creation on the event dispatch thread. That thread types a
 * start echo, the command and an end echo, and a buffer listener watches for the end marker.
 * Meanwhile the caller polls a shared completion flag every half second until the listener
 * finishes, the user cancels, or six minutes pass. Partial output is streamed to the chat as
 * "running" messages, and a last message reports "finish" or "cancel".
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.core.ValidationResult;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.terminal.JBTerminalWidget;
import com.jediterm.terminal.model.TerminalModelListener;
import com.jediterm.terminal.model.TerminalTextBuffer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.ShellTerminalWidget;
import org.jetbrains.plugins.terminal.TerminalOptionsProvider;
import org.jetbrains.plugins.terminal.TerminalView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One tool object per project is kept in INSTANCE_MAP by getInstance; each call to the tool builds
 * a fresh ExecuteCommandInvocation.
 */
@Service
public class ExecuteCommandTool extends BaseDeclarativeTool<ExecuteCommandTool.Params, ToolResult>
        implements MapParamsSupport<ExecuteCommandTool.Params> {
    private static final Logger log = LoggerFactory.getLogger(ExecuteCommandTool.class);
    private final Project project;
    private final Path workspaceRoot;
    private ShellTerminalWidget widget;
    private TerminalModelListener currentListener;
    /**
     * Keyed by project; computeIfAbsent in getInstance fills it, so repeated lookups for the same
     * project return the same tool.
     */
    private static final Map<Project, ExecuteCommandTool> INSTANCE_MAP = new ConcurrentHashMap<>();
    /**
     * Holds the terminal widget of the most recent command per project, overwritten by each new
     * command; the wait-loop timeout and stopWidgetAndListener read it to find the widget to
     * close.
     */
    private static final Map<Project, ShellTerminalWidget> TERMINAL_SESSION_REGISTRY = new ConcurrentHashMap<>();
    /**
     * 1000 * 60 * 6 = 360000 ms, the six minutes named in the timeout messages; the long suffix
     * keeps the product in long arithmetic.
     */
    private static final long TIMEOUTMILLIS = 1000 * 60 * 6L;
    public static final String NAME = "execute_command";
    // current command start list
    private static final List<String> COMMAND_START_LIST = Arrays.asList("python", "pip", "source", "deactivate",
        "pylint", "autopep8", "pytest", "pdoc", "jupyter", "uv", "uvx", "javac", "java", "mvn", "gradle", "jar", "jdb",
        "npm ", "npx", "sphinx-build", "webpack", "mocha", "git", "node", "ls", "pwd", "dir", "pnpm", "docker", "cd",
        "copy", "echo", "where", "docker", "go", "mkdir", "conda");
    /**
     * First %s receives the rejected command and second %s the allowlist's toString, so the model
     * sees exactly which prefixes it may use.
     */
    private static final String COMMAND_IS_NOT_SAFETY = "The current command '%s' "
        + "is unsupport. Only commands starting with the following can be used: %s."
        + " and will no longer proceed with this command, awaiting new instructions from the user.";
    private static final String TERMINAL_REWORKED_NOT_SUPPORT = "The current IDE version's Terminal engine does not "
        + "support the execute_command tool. Inform the user to bypass this issue by setting the IDE settings - Tools"
        + " - Terminal - Terminal Engine to Classic mode.";
    private static final String TERMINAL_experimental_NOT_SUPPORT = "The current IDE version's experimental Terminal"
        + " does not support the execute_command tool. Inform the user to bypass this issue by setting the IDE settings"
        + " - Tools - Terminal - Enable New Terminal to not chosen.";
    /**
     * The '%s' placeholder takes the source of the run, and the text ends with a colon so output
     * can be appended after it.
     */
    private static final String CONTINUE_MSG = "Command is still running in terminal from '%s'.,You will be updated on"
        + " the terminal status and new output in the future.\n" + "Here's the output so far:";
    private static final String ABORT_MSG = "Process terminated by signal  SIGKILL, Output:";
    private static final String PROCEED_WHILE_RUNNING = "proceedWhileRunning";
    private ShellTerminalWidget terminalWidget;
    private static final String TAB_NAME = "My Terminal";

    /**
     * LinkedHashMap keeps the two schema keys in insertion order when the map is handed to the
     * base tool.
     */
    private static Map<String, Object> createSchema() {
        final Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("cmd", "object");
        schema.put("path", "object");
        return schema;
    }

    /**
     * Constructs a ExecuteCommandTool instance.
     *
     * @param workspaceRoot the root path of the workspace
     * @param project       the IntelliJ project instance
     */
    public ExecuteCommandTool(
            @NonInjectable @NotNull Path workspaceRoot, @Nullable Project project) {
        // Registers the tool under NAME with kind EXECUTE, so callers look it up as
        // "execute_command".
        super(NAME, "executeCommand", "execute command and return command content.\n",
            ToolKind.EXECUTE, createSchema());
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    /**
     * Gets or creates a singleton instance of ExecuteCommandTool for the specified project.
     *
     * @param project the IntelliJ project instance
     * @return the singleton instance
     */
    public static ExecuteCommandTool getInstance(@NotNull Project project) {
        // computeIfAbsent creates at most one tool per project key, rooting its workspace at the
        // project's base directory.
        return INSTANCE_MAP.computeIfAbsent(project,
                p -> new ExecuteCommandTool(p.getBaseDir().toNioPath(), p));
    }

    /**
     * Scans line by line: a line containing startMarker turns capture on, and the echoed command
     * line for the end marker is skipped. The first other line holding endMarker, which is the
     * printed echo output, stops the scan, and lines in between are kept. If the project has no
     * output, the result is an empty string.
     */
    private static String getCommandOutput(String commandLog, String startMarker, String endMarker) {
        List<String> result = new ArrayList<>();
        boolean capture = false;
        String[] lines = commandLog.split("\n");
        for (String line : lines) {
            if (line.contains(startMarker)) {
                capture = true;
            } else if (line.contains(endMarker)) {
                if (!line.contains("echo \"" + endMarker + "\"")) {
                    break;
                }
            } else if (capture) {
                result.add(line);
            }
        }
        // Output over 100 lines is cut to the first 20 and last 80, keeping the tail where errors
        // usually land; for 150 captured lines the middle reads "... (omitted 50 lines) ...".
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
     * Each call opens a brand new local shell tab named TAB_NAME, started in the project's base
     * path rather than the cwd parameter.
     */
    private static ShellTerminalWidget createNewTerminal(Project project) {
        TerminalView terminalView = TerminalView.getInstance(project);
        return terminalView.createLocalShellWidget(
            project.getBasePath(), TAB_NAME);
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        // Every invocation gets the tool's workspace root and project, so all commands for one
        // project share them.
        return new ExecuteCommandInvocation(params, workspaceRoot, project);
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    /**
     * Parameters for the execute_command operation.
     */
    @Data
    public static class Params {
        /**
         * The JSON names match the keys read by fromMap, so both the JSON and map routes fill the
         * same fields.
         */
        @JsonProperty("command")
        private String command;
        @JsonProperty("cwd")
        private String cwd;
        @JsonProperty("chatId")
        private String chatId;

        /**
         * Missing keys become empty strings, which validateParams and doExecuteCommand then reject
         * for the command. The casts mean a non-String value under any of the three keys throws
         * ClassCastException.
         */
        public static Params fromMap(Map<String, Object> map) {
            Params params = new Params();
            final String cmd = (String) map.getOrDefault("command", "");
            final String cwd = (String) map.getOrDefault("cwd", "");
            final String chatId = (String) map.getOrDefault("chatId", "");
            params.setCommand(cmd);
            params.setCwd(cwd);
            params.setChatId(chatId);
            return params;
        }
    }

    /**
     * Inner class, so it shares currentListener and the static registries with the enclosing tool
     * instance.
     */
    private class ExecuteCommandInvocation extends BaseToolInvocation<ExecuteCommandTool.Params, ToolResult> {
        private final Path workspaceRoot;
        private final Project project;

        ExecuteCommandInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, NAME, "ExecuteCommand");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        /**
         * Sends a "started" status event before doing any work, carrying the command under the
         * "file_path" key; a null callback simply skips the event.
         */
        @Override
        protected ToolResult doExecute(
                CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            if (eventCallback != null) {
                eventCallback.sendEvent(
                        "status", Map.of("status", "started", "tool_name", NAME, "file_path", params.getCommand()));
            }
            return doExecuteCommand(token, eventCallback);
        }

        /**
         * Blocks the calling thread until the command ends, is cancelled, or times out. The
         * terminal work is queued with invokeLater, so this must not run on the event dispatch
         * thread, or the queued work could never start while the loop below spins.
         */
        private ToolResult doExecuteCommand(CancellationToken token, ToolEventCallback eventCallback) {
            if (ProjectUtils.isInvalidProject(project)) {
                return ToolResult.error("project is invalidate ", NAME, ToolErrorType.PROJECT_IS_INVALIDATE);
            }
            if (params.command == null || params.command.isEmpty()) {
                return ToolResult.error("cmd is nul or empty ", NAME, ToolErrorType.COMMAND_NOT_EXIST);
            }
            // Sets the chat manager's tool flag before any of the later checks that may still
            // return an error.
            ChatMessageManager.getInstance(project).setToolFlag(true);
            String command = params.command;
            // Rejects any backtick or "$(" outright, then splits on &&, || and single ; & | CR LF
            // and trims each segment. Every segment must start with an allowlist entry: "git
            // status && npm install" passes, while "ls; rm x" fails on "rm x". An empty middle
            // segment, as in "ls;;pwd", matches no entry and also causes rejection.
            boolean isNotSafeCommand = command.contains("`") || command.contains("$(")
                || Arrays.stream(command.split("&&|\\|\\||[;&|\\r\\n]")).map(String::trim)
                    .anyMatch(part -> COMMAND_START_LIST.stream().noneMatch(part::startsWith));
            if (isNotSafeCommand) {
                String isNotSafeCommandRes = String.format(COMMAND_IS_NOT_SAFETY, command, COMMAND_START_LIST);
                return ToolResult.error(isNotSafeCommandRes, NAME, ToolErrorType.COMMAND_NOT_ALLOWED);
            }
            // One ChatMessage is reused for every running, finish and cancel update of this
            // command.
            final ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            // 使用数组包装结果，以便在回调中修改
            final ToolResult[] resultHolder = {null};
            final AtomicBoolean[] completed = {new AtomicBoolean(false)};
            final AtomicBoolean[] isTerminated = {new AtomicBoolean(false)};
            // Keeps the latest non-empty output so a cancellation can still report what was
            // printed before it.
            AtomicReference<String> excResultCmdHolder = new AtomicReference<>("");
            // Only the three-digit branch of the build matters: builds 242 through 250 with the
            // new-UI registry flag on are refused.
            int mainVersion = getVersion();
            // experimental的终端
            boolean terminalExperimentViaRegistry = isTerminalExperimentViaRegistry();
            if (mainVersion > 241 && mainVersion < 251 && terminalExperimentViaRegistry) {
                return ToolResult.error(
                        TERMINAL_experimental_NOT_SUPPORT, NAME, ToolErrorType.TERMINAL_NOT_ALLOWED);
            }
            // The engine name is compared lowercased against "reworked" only on build 251;
            // "UNKNOWN" from a missing engine never matches, so execution goes ahead.
            String terminalEngineType = getTerminalEngineType();
            // 重构后的终端
            if (mainVersion == 251 && "reworked".equals(terminalEngineType.toLowerCase(Locale.ENGLISH))) {
                return ToolResult.error(
                        TERMINAL_REWORKED_NOT_SUPPORT, NAME, ToolErrorType.TERMINAL_NOT_ALLOWED);
            }
            // Terminal widgets and their buffers must be touched on the event dispatch thread, so
            // creation and listener setup are queued there.
            ApplicationManager.getApplication().invokeLater(() -> {
                try {
                    ShellTerminalWidget widget = createNewTerminal(project);
                    // Recorded before the command is typed so the timeout branch and
                    // stopWidgetAndListener can close this widget even if the listener never
                    // fires.
                    TERMINAL_SESSION_REGISTRY.put(project, widget);
                    // 获取终端文本缓冲区
                    TerminalTextBuffer buffer = widget.getTerminalTextBuffer();
                    // Random UUID suffixes make each run's markers unique, so output left in the
                    // buffer by an earlier run cannot end this one.
                    String startMarker = "start_execution_" + UUID.randomUUID();
                    String startCommand = "echo \"" + startMarker + "\"";
                    String endMarker = "end_execution_" + UUID.randomUUID();
                    String endCommand = "echo \"" + endMarker + "\"";
                    // The three commands are queued in order, start marker, the command, end
                    // marker, so the end echo prints only after the command returns to the shell.
                    widget.executeCommand(startCommand);
                    widget.executeCommand(command);
                    widget.executeCommand(endCommand);
                    // This start time is taken on the event dispatch thread, separate from the
                    // poller's waitStartTime, so each side measures its own six minutes.
                    long startTime = System.currentTimeMillis();
                    // modelChanged fires on buffer updates, so all progress checks happen only
                    // when the terminal prints something.
                    TerminalModelListener listener = new TerminalModelListener() {
                        public void modelChanged() {
                            long currentTime = System.currentTimeMillis();
                            long elapsedMillis = currentTime - startTime;
                            // Once six minutes pass, any buffer change stores a successful result
                            // carrying the timeout text in both exe_result and error_info, then
                            // detaches and closes the widget.
                            if (elapsedMillis >= TIMEOUTMILLIS) {
                                String timeoutMessage =
                                        String.format(Locale.ROOT,
                                                "Command execution timed out after %d minutes. Command: %s",
                                                6, command);
                                // 构造超时结果
                                List<Map> listMap = new ArrayList<>();
                                Map<String, Object> llmContent = buildLlmContent(command, timeoutMessage);
                                llmContent.put("error_info", timeoutMessage);
                                listMap.add(llmContent);
                                final Map<String, Object> map = Map.of("name", NAME, "protocol_version", "V3", "content_object", listMap);
                                final ToolResult result = ToolResult.success(map, NAME, "V3");
                                resultHolder[0] = result;
                                log.warn("{}: Command execution timeout", command);
                                // 清理资源
                                completed[0].set(true);
                                // Removing the listener here stops further callbacks from this
                                // buffer once a result is stored.
                                buffer.removeModelListener(this);
                                currentListener = null;
                                if (widget != null) {
                                    try {
                                        widget.close();
                                    } catch (Exception e) {
                                        log.error("Failed to close widget: {}", e.getMessage());
                                    }
                                }

                            }
                            // Completion is seen only on the visible screen: a line must contain
                            // endMarker but not the typed endCommand, so the echoed command line
                            // itself never counts.
                            String currentLines = buffer.getScreenLines();
                            int endIndex = Arrays.stream(currentLines.split("\n"))
                                    .anyMatch(line -> line.contains(endMarker) && !line.contains(endCommand)) ? 0 : -1;
                            // History plus screen lines form the full text, so output that has
                            // scrolled off the visible screen is still captured.
                            String allOutput = buffer.getHistoryBuffer().getLines() + "\n" + buffer.getScreenLines();
                            String excResultCmd = getCommandOutput(allOutput, startMarker, endMarker);
                            //Obtain the original result during execution
                            if (!excResultCmd.isEmpty()) {
                                // Empty output leaves the previous value in place, so a redraw
                                // that hides the markers does not wipe the text kept for
                                // cancellation.
                                excResultCmdHolder.set(excResultCmd);
                            }
                            // Check if the result is available. If so, send it immediately, while continuing output.
                            if (!excResultCmd.isEmpty() && !token.isCancelled()) {
                                // While not cancelled, every change with output streams a
                                // "running" update to the chat, so the user sees progress before
                                // the end marker arrives.
                                chatMessage.setValue(" ");
                                chatMessage.setCmdResult(excResultCmd.replaceAll("\uE000",""));
                                chatMessage.setCmdStatus("running");
                                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                            }

                            // endIndex is 0 when the end marker output was found and -1 otherwise;
                            // only 0 reaches the final result.
                            if (endIndex != -1) {
                                // 处理命令结果并返回
                                String allOutput1 = buffer.getHistoryBuffer().getLines() + "\n" + buffer.getScreenLines();
                                // Re-reads the buffer so the text given to the model includes any
                                // lines printed since the read above.
                                String excResult = getCommandOutput(allOutput1, startMarker, endMarker);
                                chatMessage.setValue(" ");
                                chatMessage.setCmdResult(excResultCmd.replaceAll("\uE000",""));
                                chatMessage.setCmdStatus("finish");
                                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                                log.info("meet end marker, obtain command execution result:\n {}", excResult);
                                List<Map> listMap = new ArrayList<>();
                                Map<String, Object> llmContent = buildLlmContent(command, excResult);
                                listMap.add(llmContent);
                                final Map<String, Object> map = Map.of("name", NAME, "protocol_version", "V3", "content_object", listMap);
                                final ToolResult result = ToolResult.success(map, NAME, "V3");
                                resultHolder[0] = result;
                                completed[0].set(true);
                                buffer.removeModelListener(this);
                                currentListener = null;
                                if (widget != null) {
                                    try {
                                        widget.close();
                                    } catch (Exception e) {
                                        log.error("Failed to close widget: {}", e.getMessage());
                                    }
                                }
                            }
                        }
                    };
                    // Stored on the tool so stopWidgetAndListener and clearAllReferences can drop
                    // it; the next command on this tool overwrites it.
                    currentListener = listener;
                    buffer.addModelListener(listener);
                } catch (IOException e) {
                    // Only IOException is caught here; the stored error result plus the completion
                    // flag let the poller return at once instead of waiting six minutes.
                    log.error("execute command error due to: {}", e.getMessage());
                    // 处理异常情况
                    String msg = "Error processing command result: " + e.getMessage();
                    resultHolder[0] = ToolResult.error(msg, NAME, ToolErrorType.SHELL_EXECUTE_ERROR);
                    completed[0].set(true);
                }
            });
            // Polls every 500 ms, so a finished command is reported up to half a second after the
            // listener sets completed.
            long waitStartTime = System.currentTimeMillis();
            while (!completed[0].get()) {
                // The poller's own timeout returns a success result with the timeout text as both
                // output and error_info, and queues the widget close on the event dispatch thread.
                if (System.currentTimeMillis() - waitStartTime >= TIMEOUTMILLIS) {
                    String timeoutMessage = String.format(Locale.ROOT,
                            "Command execution timed out after %d minutes. Command: %s", 6, command);
                    log.warn("{}: Command execution timeout", command);
                    completed[0].set(true);
                    // Reads the registry, so the widget closed is whichever this project
                    // registered last.
                    ShellTerminalWidget timedOutWidget = TERMINAL_SESSION_REGISTRY.get(project);
                    if (timedOutWidget != null) {
                        ApplicationManager.getApplication().invokeLater(() -> {
                            try {
                                timedOutWidget.close();
                            } catch (Exception e) {
                                log.error("Failed to close widget: {}", e.getMessage());
                            }
                        });
                    }
                    List<Map> listMap = new ArrayList<>();
                    Map<String, Object> llmContent = buildLlmContent(command, timeoutMessage);
                    llmContent.put("error_info", timeoutMessage);
                    listMap.add(llmContent);
                    return ToolResult.success(Map.of("name", NAME, "protocol_version", "V3", "content_object", listMap),
                            NAME, "V3");
                }
                // Cancellation sends a "cancel" chat update with the last captured output and
                // returns an error; the terminal and its listener are left as they are.
                if (token.isCancelled()) {
                    chatMessage.setValue(" ");
                    chatMessage.setCmdResult(excResultCmdHolder.get().replaceAll("\uE000",""));
                    chatMessage.setCmdStatus("cancel");
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                    return ToolResult.error(
                            "The user has canceled the command execution and will no longer proceed with this command,"
                                    + " awaiting new instructions from the user.",
                            NAME,
                            ToolErrorType.COMMAND_NOT_EXIST
                    );
                }
                try {
                    // Sleeping between checks keeps this loop from spinning; an interrupt restores
                    // the flag and returns an error result.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return ToolResult.error("Command execution interrupted", NAME, ToolErrorType.SHELL_EXECUTE_ERROR);
                }
            }
            // Reached only when completed was set; a null holder yields the "Unknown error"
            // result.
            return resultHolder[0] != null ? resultHolder[0] :
                    ToolResult.error("Unknown error", NAME, ToolErrorType.SHELL_EXECUTE_ERROR);
        }

        /**
         * Builds the per-command payload placed in the V3 "content_object" list, with error_info
         * empty unless the caller overwrites it, as the timeout paths do.
         */
        @NotNull
        private Map<String, Object> buildLlmContent(String command, String exeResult) {
            Map<String, Object> llmContent = new HashMap<>();
            llmContent.put("name", NAME);
            llmContent.put("command", command);
            llmContent.put("exe_result", exeResult);
            llmContent.put("error_info", "");
            return llmContent;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            // Delegates with a null callback, so no status event is sent on this path.
            return doExecute(token, null);
        }

        @Override
        public String getDescription() {
            // Returns an empty description for every invocation.
            return "";
        }
    }

    /**
     * Rejects only a null or empty command; the allowlist check happens later, in
     * doExecuteCommand.
     */
    @Override
    protected ValidationResult validateParams(Params params) {
        String command = params.getCommand();
        if (command == null || command.isEmpty()) {
            return ValidationResult.error("command is required and cannot be empty");
        }
        return ValidationResult.valid();
    }

    /**
     * Close current project terminal and clear the listener reference.
     * Core functionality: Send exit to the shell session of the current terminal and close it.
     *
     * @param project  Currently associated project, must not be null
     * @param chatId Current chatId
     */
    public void stopWidgetAndListener(@NotNull Project project, String chatId) {
        // 1. 验证项目有效性
        if (project.isDisposed()) {
            log.info("Project has been disposed, skip current terminal close");
            return;
        }
        // invokeAndWait runs the close on the event dispatch thread and blocks until it finishes.
        // A 500 ms sleep then gives the shell time to exit, and any failure clears all references.
        try {
            ApplicationManager.getApplication().invokeAndWait(() -> {
                try {
                    // 2. 安全获取终端视图
                    TerminalView terminalView = TerminalView.getInstance(project);
                    if (terminalView == null) {
                        log.info("TerminalView not found for project: {}", project.getName());
                        clearAllReferences();
                        return;
                    }
                    // 3. 获取终端控件集合
                    Set<JBTerminalWidget> widgets = terminalView.getWidgets();
                    // With no widgets open there is nothing to close, so only the stored
                    // references are reset.
                    if (widgets.isEmpty()) {
                        log.info("No terminal widgets to close for project: {}", project.getName());
                        clearAllReferences();
                        return;
                    }
                    // 4. 从缓存中获取当前终端
                    ShellTerminalWidget terminalWidget = TERMINAL_SESSION_REGISTRY.get(project);
                    // Only the widget this tool registered for the project is closed, and only if
                    // the terminal view still lists it; otherwise the method returns and leaves
                    // the references as they are.
                    if (terminalWidget == null || !widgets.contains(terminalWidget)) {
                        return;
                    }
                    // 5. 执行终端关闭逻辑
                    ShellTerminalWidget widget = terminalWidget;
                    // 清空监听器引用
                    currentListener = null;
                    // Typing "exit" lets the shell end its session before the widget itself is
                    // closed.
                    try {
                        // 发送退出命令并关闭控件
                        widget.executeCommand("exit");
                        widget.close();
                    } catch (IOException e) {
                        log.info("Failed to close widget: {}", e.getMessage());
                    }
                } catch (Exception e) {
                    log.error("Critical error closing current terminal", e);
                    clearAllReferences();
                }
            }, ModalityState.defaultModalityState());
            // 6. 等待终端关闭完成
            Thread.sleep(500);
        } catch (Exception e) {
            log.error("Failed to execute terminal close on EDT thread", e);
            clearAllReferences();
        }

    }

    /**
     * Reads the private terminalEngine field of the terminal options state by reflection and
     * returns null if the state or field is missing or cannot be read.
     */
    private Object getTerminalEngine() {
        try {
            TerminalOptionsProvider options = ApplicationManager.getApplication()
                    .getService(TerminalOptionsProvider.class);
            TerminalOptionsProvider.State state = options.getState();
            if (state == null) {
                return null;
            }
            // getDeclaredField sees only fields declared on the state's own class, not on its
            // superclasses.
            Field engineField = state.getClass().getDeclaredField("terminalEngine");
            engineField.setAccessible(true);
            return engineField.get(state);
        } catch (NoSuchFieldException e) {
            log.error("TerminalEngine field not found in TerminalOptionsProvider.State" + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            log.error("Cannot access terminalEngine field: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns "UNKNOWN" when no engine is found, so the caller's lowercase comparison with
     * "reworked" does not fail on null.
     */
    private String getTerminalEngineType() {
        Object engine = getTerminalEngine();
        if (engine == null) {
            return "UNKNOWN";
        }
        try {
            // Tries the enum-style name() method first, falling back to toString for a value
            // without it.
            return (String) engine.getClass().getMethod("name").invoke(engine);
        } catch (Exception e) {
            return engine.toString();
        }
    }

    /**
     * For a build number such as 241.1.2 the first dotted part is "241" and its first three
     * characters give 241. A first part shorter than three characters would make substring throw.
     */
    private static int getVersion() {
        final BuildNumber info = BuildNumber.currentVersion();
        String version = info.asStringWithoutProductCode();
        return Integer.parseInt(version.split("\\.")[0].substring(0, 3));
    }

    /**
     * Determines if the new experimental Terminal is currently enabled.
     */
    public static boolean isTerminalExperimentViaRegistry() {
        // Registry.is falls back to false for a missing key, and any exception also gives false,
        // so lookup problems never block a command.
        boolean experimentalTerminalEnabled = false;
        try {
            experimentalTerminalEnabled = Registry.is("terminal.new.ui", false);
            return experimentalTerminalEnabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resets the tool's widget and listener fields; the static registries are not changed here.
     */
    private void clearAllReferences() {
        terminalWidget = null;
        widget = null;
        currentListener = null;
    }
}

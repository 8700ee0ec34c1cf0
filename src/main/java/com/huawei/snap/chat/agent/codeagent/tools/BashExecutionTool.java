/*
 * Runs a shell command requested by the model in the project root and streams its output to the
 * chat view while it runs. execute checks its inputs and builds a callback whose log handlers fill
 * one FullLogAccumulator. Whenever at least 1000 new characters have arrived, or a last line ends
 * in a separator, the handlers push the latest 30 lines. It then starts the command and returns
 * empty at once. On completion the last lines are flushed, and the output, cut to at most 101
 * lines, is sent both to the view and back as the tool result. The PID stays in
 * CodeAgentService.bashPids until a foreground run ends.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.util.FullLogAccumulator;
import com.huawei.snap.chat.agent.codeagent.util.GitBashFinder;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huaweicloud.devspore.tools.jetbrains.BashCallBackTool;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bash execute
 */
public class BashExecutionTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(BashExecutionTool.class);

    // 触发输出的阈值：1000 个字符
    private static final int OUTPUT_TRIGGER_THRESHOLD = 1000;

    /**
     * 执行 Bash 工具命令
     *
     * @param messageObj   模型返回结果
     * @param project      当前项目
     * @param toolResult   上一次请求结果
     * @return 空字符串，执行结果异步发送给模型
     */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Every early exit returns an empty string, the same value as a successful launch, so the
        // return value alone does not show whether the command started.
        if (ProjectUtils.isInvalidProject(project)) {
            return "";
        }

        // Only the presence of arguments is checked here; the arguments actually read later come
        // from toolResult, not messageObj.
        if (messageObj == null || !messageObj.containsKey("arguments")) {
            log.debug("execute command tool, no arguments");
            return "";
        }

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String responseMessageId = messageObj.getString("responseMessageId");
        // requestBody is later passed to sendExeResult, so the response id and currentMode are
        // copied into it first; a missing requestBody makes this line throw.
        requestBody.put("responseMessageId", responseMessageId);
        ChatMessageManager.getInstance(project).setToolFlag(true);
        if (ProjectUtils.isInvalidProject(project)) {
            return "";
        }

        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        if (taskParameters == null) {
            return "";
        }

        requestBody.put("currentMode", messageObj.getString("currentMode"));
        //支持获取GitPath
        if (StringUtils.isEmpty(project.getUserData(BashCallBackTool.GIT_PATH_KEY))) {
            String gitPath = GitBashFinder.getGitPath(project);
            if (StringUtils.isNotEmpty(gitPath)) {
                project.putUserData(BashCallBackTool.GIT_PATH_KEY, gitPath);
            }
        }

        // 创建日志累加器
        FullLogAccumulator logAccumulator = new FullLogAccumulator();
        // 停顿分包发送
        ChatMessage chatMessage = new ChatMessage();
        // One ChatMessage is reused for every push of this run; only its value, and success at the
        // end, change, so each send serializes its current state.
        chatMessage.setType(ChatMessageGetType.ADD_BASH_OUTPUT.getType());
        // 上次发送时的输出字符总数
        AtomicInteger lastSentTotalCharCount = new AtomicInteger(0);
        // Lets the whenComplete handler read the PID that the callback reports.
        AtomicReference<String> pidReference = new AtomicReference<>();

        BashCallBackTool.ExecutionCallback callback = new BashCallBackTool.ExecutionCallback() {
            // Calls the parent setPid first, then records the PID locally and registers it in
            // bashPids; an empty PID is only logged and never registered.
            @Override
            public void setPid(String pid) {
                super.setPid(pid);
                pidReference.set(pid);
                if (StringUtils.isNotEmpty(pid)) {
                    CodeAgentService.getInstance(project).bashPids.add(pid);
                } else {
                    BashExecutionTool.log.error("pid is empty!");
                }
            }
        };
        callback.onOutputLog(outputLine -> {
            // 累加输出行到日志累加器
            logAccumulator.appendStdout(outputLine);
            // 检查是否需要发送数据
            triggerSendIfNeeded(logAccumulator, chatMessage, project, lastSentTotalCharCount,
                messageObj);
        }).onErrorLog(errorLine -> {
            // Error lines go into the same stdout list as normal output, so both appear in arrival
            // order and count toward the same threshold.
            logAccumulator.appendStdout(errorLine);
            triggerSendIfNeeded(logAccumulator, chatMessage, project, lastSentTotalCharCount,
                messageObj);
        }).onFailure(failMsg -> {
            // On failure the latest lines are pushed first, then the same message is resent with
            // the failure text; success is not set and no tool result is sent here.
            outputFullLogLastLines(logAccumulator, chatMessage, project, messageObj);
            chatMessage.setValue(failMsg);
            sendMsgToView(project, JSON.toJSONString(chatMessage), messageObj);
        });

        JSONObject arguments = toolResult.getJSONObject("arguments");
        String command = arguments.getString("command");
        String description = arguments.getString("description");
        // Defaults to 600000 when absent; a non-numeric value makes parseLong throw before the
        // command starts.
        long timeout = Long.parseLong(
            String.valueOf(arguments.getOrDefault("timeout", "600000")));
        String chatId = messageObj.getString("chatId");

        // 获取项目根路径
        String dirPath = project.getBasePath();
        boolean isBackground = false;
        // Read only when present; otherwise the run is foreground.
        if (arguments.containsKey("run_in_background")) {
            isBackground = arguments.getBoolean("run_in_background");
        }
        BashCallBackTool.BashRequest bashRequest = new BashCallBackTool.BashRequest(command,
            description, timeout,
            dirPath, isBackground);
        BashCallBackTool tool = new BashCallBackTool();
        // Effectively final copy so the whenComplete lambda can use it.
        final boolean background = isBackground;
        // 执行Bash命令
        CompletableFuture<String> resultFuture = tool.executeBash(bashRequest,
            callback,
            project);
        // Runs only on normal completion: it pushes the last lines, sends the trimmed output as a
        // successful message and through sendExeResult, and clears the accumulator last so any
        // later push finds nothing to send.
        resultFuture.thenAccept(finalResult -> {
            // 输出最后的30行，再发送完整结果
            outputFullLogLastLines(logAccumulator, chatMessage, project, messageObj);
            String result = getCommandOutput(finalResult);
            chatMessage.setValue(result);
            chatMessage.setSuccess(true);
            sendMsgToView(project, JSON.toJSONString(chatMessage), messageObj);
            sendExeResult(project, toolResult, result, requestBody, chatId);
            log.info("execute bash tool result: {}", result);
            logAccumulator.clear();
        });
        // Runs on success and failure alike; foreground PIDs are removed here, while background
        // PIDs stay in bashPids after the future completes.
        resultFuture.whenComplete((finalResult, throwable) -> {
            String pid = pidReference.get();
            if (!background && StringUtils.isNotEmpty(pid)) {
                CodeAgentService.getInstance(project).bashPids.remove(pid);
            }
        });
        // Returns at once; the result reaches the model later through sendExeResult.
        return "";
    }

    @Override
    public Boolean isDefaultExecute() {
        return false;
    }

    // 检查并在需要时发送输出内容
    private void triggerSendIfNeeded(
        FullLogAccumulator logAccumulator,
        ChatMessage chatMessage,
        Project project,
        AtomicInteger lastSentTotalCharCount,
        JSONObject messageObj) {
        // 计算当前输出的字符总长度
        int currentTotalCharCount = calculateLinesCharCount(logAccumulator.getStdoutLines());
        // 触发条件：新增字符数达到阈值，或最后一行已完整
        if (currentTotalCharCount - lastSentTotalCharCount.get() >= OUTPUT_TRIGGER_THRESHOLD
            || isLastLineComplete(logAccumulator)) {
            // 输出最后的行
            outputFullLogLastLines(logAccumulator, chatMessage, project, messageObj);
            // 记录本次发送时的字符数
            lastSentTotalCharCount.set(currentTotalCharCount);
        }
    }

    /**
     * 计算所有行的字符总长度（含行间换行符）
     *
     * @param lines 行列表
     * @return 字符总长度
     */
    private int calculateLinesCharCount(List<String> lines) {
        // Example: the lines "ab" and "cde" give 2 + 3 + separator length, that is 6 on Unix and 7
        // on Windows, matching the length of the joined text; a null or empty list counts 0.
        if (CollectionUtils.isEmpty(lines)) {
            return 0;
        }
        int charCount = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // 累计行内容长度
            charCount += line.length();
            // 行间需要补换行符长度（最后一行不计）
            if (i < lines.size() - 1) {
                charCount += System.lineSeparator().length();
            }
        }
        return charCount;
    }

    /**
     * 将累计日志的最后30行发送到前端
     *
     * @param logAccumulator 日志累加器
     * @param chatMessage 需要发送的消息对象
     * @param project 当前项目
     * @param messageObj 模型返回结果
     */
    private void outputFullLogLastLines(
        FullLogAccumulator logAccumulator,
        ChatMessage chatMessage,
        Project project,
        JSONObject messageObj) {
        List<String> allLines = new ArrayList<>();
        allLines.addAll(logAccumulator.getStdoutLines());
        if (CollectionUtils.isEmpty(allLines)) {
            return;
        }

        int startIndex = Math.max(0, allLines.size() - 30);
        // 获取最后30行的原始内容（行与行用原生换行符拼接）
        List<String> last30Lines = allLines.subList(startIndex, allLines.size());
        // Joined with the platform separator and trimmed, so a tail made only of blank lines is
        // not pushed at all.
        String output = last30Lines.stream().collect(Collectors.joining(System.lineSeparator())).trim();

        if (StringUtils.isNotEmpty(output)) {
            chatMessage.setValue(output);
            sendMsgToView(project, JSON.toJSONString(chatMessage), messageObj);
        }
    }

    /**
     * 检查最后一行是否完整
     *
     * @param logAccumulator 日志累加器
     * @return 最后一行是否完整
     */
    private boolean isLastLineComplete(FullLogAccumulator logAccumulator) {
        // Stderr is checked first, then stdout; a last line ending with the platform separator
        // counts as complete, and on Windows that separator is \r\n, so a line ending only in \n
        // does not match there.
        List<String> error = logAccumulator.getStderrLines();
        if (CollectionUtils.isNotEmpty(error)) {
            String lastLine = error.get(error.size() - 1);
            if (lastLine.endsWith(System.lineSeparator())) {
                return true;
            }
        }

        List<String> stdout = logAccumulator.getStdoutLines();
        if (CollectionUtils.isNotEmpty(stdout)) {
            String lastLine = stdout.get(stdout.size() - 1);
            if (lastLine.endsWith(System.lineSeparator())) {
                return true;
            }
        }
        return false;
    }

    private String getCommandOutput(String commandLog) {
        // 按行分割命令日志
        List<String> result = Arrays.asList(commandLog.split("\n"));

        // 如果行数超过100行，保留前20行和后80行
        if (result.size() > 100) {
            List<String> trimmedResult = new ArrayList<>();
            trimmedResult.addAll(result.subList(0, 20));
            trimmedResult.add("... (omitted "
                + (result.size() - 100) + " lines) ...");  // 添加省略标记
            trimmedResult.addAll(result.subList(result.size() - 80, result.size()));
            return String.join("\n", trimmedResult).trim();  // 将结果重新组合成字符串并去除首尾空格
        }

        // 如果行数不超过100行，直接返回原始日志
        return commandLog;
    }
}

/*
 * Runs generated ArkTS tests with hvigorw through PowerShell and tries to repair failing
 * assertions from the test log. executeTests starts a background task that, for each test entry,
 * builds the command, reads the merged process output line by line and checks that the build
 * succeeded. It then groups the ERROR lines into one block per failure. Those blocks go to
 * ArkTsAssertionFixUtil, and the test is rerun repeatedly until no errors remain, the fixer
 * returns nothing, or a depth limit is reached.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.utcore.arkts.bean.ArkTsCmdTestInfo;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 描述：执行配置测试命令并解析
 */
public class ArkTsUTExecuteUtil {
    /**
     * {moduleName} and {suiteName} are replaced with single-quoted PowerShell literals in
     * buildCmd.
     */
    private static final String HVIGORW_TEST = "hvigorw test -p module={moduleName} -p coverage=true -p " +
            "scope={suiteName}";
    /**
     * Matches the ANSI escape that resets the foreground color, but only at the very end of a
     * line.
     */
    private static final String UNICODE_PATTERN = "\\u001b\\[39m$";

    /**
     * 执行测试命令
     *
     * @param arkTsCmdTestInfos arkTsCmdTestInfos
     * @param project           project
     */
    public static void executeTests(List<ArkTsCmdTestInfo> arkTsCmdTestInfos, Project project) {
        // An empty list starts no background task.
        if (arkTsCmdTestInfos.isEmpty()) {
            return;
        }
        ProgressManager.getInstance().run(new Task.Backgroundable(project, I18nBundle.message("ut.execute.unit.test"), true, null) {
            public void run(@NotNull ProgressIndicator progressIndicator) {
                runFixAssertion(arkTsCmdTestInfos);
            }
        });
    }

    private static void runFixAssertion(List<ArkTsCmdTestInfo> arkTsCmdTestInfos) {
        for (ArkTsCmdTestInfo arkTsCmdTestInfo : arkTsCmdTestInfos) {
            // Entries without a method or suite name are logged and skipped. As a result, every
            // command built from this loop is scoped to suite#method.
            if (StringUtils.isBlank(arkTsCmdTestInfo.getMethodName())
                    || StringUtils.isBlank(arkTsCmdTestInfo.getSuiteName())) {
                LogUtil.error("arkTsCmdTestInfo error");
                continue;
            }
            List<String> output = executeTest(arkTsCmdTestInfo);
            // A failed build or empty output ends the whole loop, not just this entry, so the
            // remaining tests are not run.
            if (!checkBuild(output) || output.isEmpty()) {
                return;
            }
            List<List<String>> error = getErrorContents(output);
            if (!error.isEmpty()) {
                fixAssertion(error, arkTsCmdTestInfo, 0);
            }
        }
    }

    /**
     * depth counts reruns. Starting at 0, the fixer is called up to six times, at depths 0 to 5,
     * but the test is rerun at most five times, because at depth 5 the result is only logged.
     */
    private static void fixAssertion(List<List<String>> error, ArkTsCmdTestInfo arkTsCmdTestInfo, int depth) {
        // 自动修复错误
        List<String> extracted = ArkTsAssertionFixUtil.fixAssertionByErrorLogs(error, arkTsCmdTestInfo);
        // 没有修复内容或达到最大递归深度时停止
        if (extracted.isEmpty() || depth >= 5) {
            if (depth >= 5) {
                LogUtil.info("depth limit,Some errors may not be fixed."
                        + "Current error: {}, Current arkTsCmdTestInfo: {}", error, arkTsCmdTestInfo);
            }
            return;
        }
        // 重新执行测试
        List<String> output = executeTest(arkTsCmdTestInfo);
        // 如果没有报错，停止递归
        // 如果有报错，重复执行当前步骤
        List<List<String>> errorContents = getErrorContents(output);
        if (!errorContents.isEmpty()) {
            fixAssertion(errorContents, arkTsCmdTestInfo, depth + 1);
        }
    }

    /**
     * 获取报错内容，按 "Error in" 分组
     *
     * @param output 输出日志
     * @return 分组后的报错内容
     */
    private static List<List<String>> getErrorContents(List<String> output) {
        // Only lines containing the upper-case text "ERROR" are kept, so an "Error in" header
        // counts only if the same line also contains "ERROR".
        List<List<String>> error = new ArrayList<>();
        List<String> errorList = output.stream().filter(s -> s.contains("ERROR")).toList();
        if (errorList.isEmpty()) {
            return error;
        }
        // 移除行尾的颜色控制符
        errorList = removeUnicode(errorList);

        // A new group starts at each "Error in" line. For example, the lines "ERROR Error in a",
        // "ERROR x", "ERROR Error in b" give [[first two], [third]]. Lines before the first "Error
        // in" form a group of their own.
        List<String> subList = new ArrayList<>();
        for (int i = 0; i < errorList.size(); i++) {
            if (errorList.get(i).contains("Error in") && !subList.isEmpty()) {
                error.add(subList);
                subList = new ArrayList<>();
            }
            subList.add(errorList.get(i));
            if (i == errorList.size() - 1) {
                error.add(subList);
            }
        }

        return error;
    }

    /**
     * Success is judged only by the last output line containing "BUILD SUCCESSFUL".
     */
    private static boolean checkBuild(List<String> output) {
        if (output.isEmpty()) {
            return false;
        }
        String lastContent = output.get(output.size() - 1);
        return lastContent.contains("BUILD SUCCESSFUL");
    }

    /**
     * 执行单个测试
     *
     * @param arkTsCmdTestInfo arkTsCmdTestInfo
     * @return 输出日志
     */
    public static List<String> executeTest(ArkTsCmdTestInfo arkTsCmdTestInfo) {
        List<String> command = buildCmd(arkTsCmdTestInfo);
        return executeCommand(command, arkTsCmdTestInfo.getProjectPath());
    }

    /**
     * The whole hvigorw command goes to PowerShell as one argument string, so the user-derived
     * values must be quoted as literals.
     */
    private static List<String> buildCmd(ArkTsCmdTestInfo arkTsCmdTestInfo) {
        List<String> commands = new ArrayList<>();
        commands.add("powershell.exe");
        String scope;
        // A null method name runs the whole suite; otherwise the scope is "suite#method".
        if (Objects.isNull(arkTsCmdTestInfo.getMethodName())) {
            scope = arkTsCmdTestInfo.getSuiteName();
        } else {
            scope = arkTsCmdTestInfo.getSuiteName() + "#" + arkTsCmdTestInfo.getMethodName();
        }
        commands.add(HVIGORW_TEST.replace("{moduleName}", quotePowerShellLiteral(arkTsCmdTestInfo.getModuleName()))
                .replace("{suiteName}", quotePowerShellLiteral(scope)));
        LogUtil.info("executeTest buildCmd {}", commands);
        return commands;
    }

    /**
     * Wraps the value in single quotes and doubles every single quote, including the typographic
     * variants PowerShell also treats as quotes. For example, O'Neil becomes 'O''Neil', and null
     * becomes ''.
     */
    private static String quotePowerShellLiteral(String value) {
        String text = value == null ? "" : value;
        return "'" + text.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * 执行命令并返回输出日志
     *
     * @param command     command
     * @param projectPath projectPath
     * @return 输出日志
     */
    public static List<String> executeCommand(List<String> command, String projectPath) {
        List<String> lines = new ArrayList<>();
        try {
            // 创建 ProcessBuilder
            ProcessBuilder processBuilder = new ProcessBuilder(command);

            // Paths are built with backslashes under the IDE home, and the bundled node and hvigor
            // directories are placed ahead of the inherited PATH so their executables are found
            // first.
            String homePath = PathManager.getHomePath();
            String nodejsPath = homePath + "\\tools\\node";
            String toolPath = homePath + "\\tools\\hvigor\\bin";

            // 设置环境变量
            Map<String, String> env = processBuilder.environment();
            env.put("DEVECO_SDK_HOME", homePath + "\\sdk");
            String path = nodejsPath + File.pathSeparator + toolPath + File.pathSeparator + System.getenv("PATH");
            env.put("PATH", path);

            // 设置工作目录
            processBuilder.directory(new File(projectPath));
            // 重定向错误流到输出流
            processBuilder.redirectErrorStream(true);
            // 启动进程
            Process process = processBuilder.start();

            try (InputStream inputStream = process.getInputStream();
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line;
                // 读取输出流
                while ((line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }
                // 等待进程结束
                process.waitFor();
            } catch (InterruptedException e) {
                LogUtil.error("executeCommand error", e);
            }
        } catch (IOException e) {
            // On an I/O or interrupt failure, whatever lines were read so far are still returned,
            // possibly none.
            LogUtil.error("executeCommand error", e);
        }
        LogUtil.info("executeCommand log lines {}", lines);
        return lines;
    }

    private static List<String> removeUnicode(List<String> errors) {
        List<String> result = new ArrayList<>();
        for (String error : errors) {
            String s = error.replaceAll(UNICODE_PATTERN, "");
            result.add(s);
        }

        return result;
    }
}

/*
 * Decides whether the local kernel may start by checking the operating system, CPU AVX2 support
 * and the Windows build number. The checks read the output of system commands, each run by
 * executeCommand under a 3-second timeout. A check whose command fails or gives unreadable output
 * mostly counts as passed, so that a machine is not blocked by mistake. getStartupFailure runs the
 * checks in a fixed order and returns the first failure with a localized reason and help URL, or
 * null when all pass.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内核启动环境检测工具类
 * <p>
 * 支持以下环境的检测：
 * 1. Windows 10及以上版本
 * 2. Mac OS
 * 3. CPU需要支持AVX及以上指令集
 * <p>
 * 使用原则：尽可能尝试规则系统自带命令，如果失败，则不进行拦截，能运行内核则不需要拦截
 */
public class KernelEnvironmentChecker {

    private static final Logger log = LoggerFactory.getLogger(KernelEnvironmentChecker.class);

    /**
     * Windows IsProcessorFeaturePresent API中AVX2对应的特性编号
     */
    private static final int AVX2_PROCESSOR_FEATURE = 40;
    /**
     * Lowest accepted Windows build number, compared against the third part of the version string.
     */
    private static final long MIN_WINDOWS_BUILD = 17763L;

    private static final long COMMAND_TIMEOUT_SECONDS = 3L;

    private KernelEnvironmentChecker() {
        // 工具类，禁止实例化
    }

    /**
     * 检测当前是否不应该启动内核
     *
     * @return 不能满足启动的原因，过滤了linux系统
     */
    public static EnvironmentFailure getStartupFailure() {
        // The order sets which failure is reported: Linux is refused first, then the CPU is
        // checked, then the OS version. Only one failure is ever returned.
        if (PlatformUtils.isLinux()) {
            log.error("Linux system is not supported, kernel cannot start");
            return new EnvironmentFailure(I18nBundle.message("kernel.start.fail.linux"),
                EnvUtils.getPropertyBySite(EnvPropertiesKey.KERNEL_START_FAIL_OS_URL));
        }
        if (!checkCpuAvxSupport()) {
            log.error("CPU does not support AVX/AVX2 instruction set, kernel cannot start");
            return new EnvironmentFailure(I18nBundle.message("kernel.start.fail.avx"),
                EnvUtils.getPropertyBySite(EnvPropertiesKey.KERNEL_START_FAIL_AVX_URL));
        }
        if (!checkOsVersion()) {
            log.error("OS version does not meet minimum requirement (Windows build >= {})", MIN_WINDOWS_BUILD);
            return new EnvironmentFailure(I18nBundle.message("kernel.start.fail.os"),
                EnvUtils.getPropertyBySite(EnvPropertiesKey.KERNEL_START_FAIL_OS_URL));
        } else {
            return null;
        }
    }

    /**
     * 环境检测失败信息
     */
    public static class EnvironmentFailure {
        private final String reason;
        private final String helpUrl;

        public EnvironmentFailure(String reason, String helpUrl) {
            this.reason = reason;
            this.helpUrl = helpUrl;
        }

        public String getReason() {
            return reason;
        }

        public String getHelpUrl() {
            return helpUrl;
        }
    }

    /**
     * 检测CPU是否支持AVX指令集（但必须支持AVX2指令集）
     * <p>
     * Windows 在arm64设备没有AVX指令集，但应该支持
     *
     * @return true表示支持，false表示不支持
     */
    static boolean checkCpuAvxSupport() {
        // ARM64 machines pass without any command being run, and platforms other than Windows and
        // Mac also pass.
        if (PlatformUtils.isArm64()) {
            return true;
        }
        if (PlatformUtils.isWindows()) {
            return checkWindowsAvx();
        } else if (PlatformUtils.isMac()) {
            return checkMacAvx();
        } else {
            return true;
        }
    }

    /**
     * Mac系统AVX检测
     * 使用sysctl命令检测CPU是否支持AVX2指令集
     */
    private static boolean checkMacAvx() {
        String output = executeCommand("sysctl", "-n", "hw.optional.avx2_0");
        // sysctl prints 1 when AVX2 is present. A failed or timed-out command gives an empty
        // string, and that counts as unsupported here.
        return "1".equals(output.trim());
    }

    /**
     * Windows系统AVX检测
     * <p>
     * 依次尝试可用的PowerShell，通过kernel32的IsProcessorFeaturePresent检测AVX2；均无法得出结果时视为支持
     *
     * @return true表示支持AVX2，false表示不支持
     */
    private static boolean checkWindowsAvx() {
        final String command = "$ProgressPreference='SilentlyContinue'; " +
            "(Add-Type -MemberDefinition \"[DllImport(\"\"kernel32.dll\"\")] " +
            "public static extern bool IsProcessorFeaturePresent(int ProcessorFeature);\" -Name Kernel32 -Namespace Win32 -PassThru)" +
            "::IsProcessorFeaturePresent(" + AVX2_PROCESSOR_FEATURE + ")";

        // PowerShell's -EncodedCommand takes Base64 of UTF-16LE text. That lets the script, with
        // its nested quotes, be passed as one argument without shell escaping.
        final String encodedCommand = Base64.getEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_16LE));

        final String[] powerShellExecutables = new String[]{"powershell.exe", "pwsh.exe", "pwsh"};
        // Tries each executable in turn. An output that is neither true/false nor 1/0, such as the
        // empty string returned when the executable is not found, moves on to the next one.
        for (String executable : powerShellExecutables) {
            String output = executeCommand(executable, "-NoProfile", "-NonInteractive", "-EncodedCommand", encodedCommand);
            String result = output.trim().toLowerCase();
            if ("true".equals(result) || "1".equals(result)) {
                return true;
            } else if ("false".equals(result) || "0".equals(result)) {
                return false;
            }
        }
        log.warn("All PowerShell executables failed for AVX check, assuming supported");
        return true;
    }

    /**
     * 检测操作系统版本是否满足最低要求
     *
     * @return true表示版本满足要求，false表示不满足
     */
    static boolean checkOsVersion() {
        if (PlatformUtils.isWindows()) {
            return checkWindowsVersion();
        } else {
            return true;
        }
    }

    /**
     * Windows版本检测
     * <p>
     * 规则：大版本号 >= 10 且构建号 >= 17763
     *
     * @return true表示版本满足要求，false表示不满足
     */
    private static boolean checkWindowsVersion() {
        // 使用cmd /c ver命令获取Windows版本信息
        String output = executeCommand("cmd", "/c", "ver");

        // 解析版本号，格式通常为: Windows [Version 10.0.19041.1234]
        // 提取主版本号和构建号
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        // find() takes the first dotted triple in the output, so "Windows [Version
        // 10.0.19041.1234]" gives major 10 and build 19041, which passes because 19041 >= 17763.
        Matcher matcher = pattern.matcher(output);

        if (matcher.find()) {
            long majorVersion = Long.parseLong(matcher.group(1));
            long buildNumber = Long.parseLong(matcher.group(3));

            // 检查大版本号是否>=10
            if (majorVersion < 10) {
                return false;
            }

            return buildNumber >= MIN_WINDOWS_BUILD;
        }

        // 无法解析版本号，假设满足要求（避免误拦截）
        log.warn("Failed to parse Windows version from output: {}, assuming supported", output);
        return true;
    }

    /**
     * 执行系统命令并获取输出
     *
     * @param command 命令及参数
     * @return 命令输出内容，执行失败则返回空字符串
     */
    private static String executeCommand(String... command) {
        // Returns the combined stdout and stderr with a newline after each line, or an empty
        // string on timeout, on a start failure or on interrupt.
        try {
            ProcessBuilder pb = new ProcessBuilder(command)
                .redirectErrorStream(true);

            final Process process = pb.start();
            final InputStream inputStream = process.getInputStream();
            final StringBuilder output = new StringBuilder();

            // A separate thread drains the output so a chatty process cannot fill its pipe and
            // stall before waitFor times out. It is a daemon thread so it never keeps the JVM
            // alive.
            final Thread readerThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                } catch (IOException e) {
                    log.debug("Process output reader interrupted", e);
                }
            });
            readerThread.setDaemon(true);
            readerThread.start();

            // 等待进程完成，设置超时时间为3秒
            final boolean finished = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                // The process is killed on timeout and any output already read is discarded.
                process.destroyForcibly();
                log.warn("Command timed out: {}", String.join(" ", command));
                return "";
            }

            // 等待读取线程完成，给一点时间
            readerThread.join(500);

            // Output is read only after join returns or its 500 ms wait ends, so lines that arrive
            // later than that are lost.
            return output.toString();
        } catch (IOException | InterruptedException e) {
            log.warn("Failed to execute command: {}", String.join(" ", command), e);
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored so callers can still see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            }
            return "";
        }
    }
}

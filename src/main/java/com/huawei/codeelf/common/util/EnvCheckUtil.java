/*
 * Probes the local environment: whether the Git plugin is installed and enabled, whether a shell
 * can be launched, whether the home directory is usable, whether a platform-specific kernel binary
 * is bundled on the classpath, and which proxy settings apply. The probe methods log problems and
 * fall back to negative or empty results instead of throwing. Shell probes start external
 * processes with a timeout. checkShell picks PowerShell or sh by OS name, and checkPowerShell
 * tries pwsh before powershell. evaluateQuality turns a measured latency into a NetworkQuality,
 * and detectProxyConfig merges the IDE proxy settings with proxy environment variables into one
 * ProxyConfig.
 */
package com.huawei.codeelf.common.util;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.net.HttpConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 环境检测工具类
 */
public class EnvCheckUtil {
    private static final Logger log = LoggerFactory.getLogger(EnvCheckUtil.class);

    /**
     * Plugin id looked up through PluginId.getId; if no descriptor is found the Git status reports
     * not installed.
     */
    private static final String GIT_PLUGIN_ID = "Git4Idea";

    private static final String POWERSHELL_WIN = "powershell";
    private static final String POWERSHELL_CORE = "pwsh";
    /**
     * PowerShell expression run through -Command; its trimmed stdout becomes the reported version.
     */
    private static final String POWERSHELL_VERSION_CMD = "$PSVersionTable.PSVersion.ToString()";

    private static final String SH_PATH = "/bin/sh";
    /**
     * Only stdout of `sh --version` is read, and a blank result is reported as "unknown".
     */
    private static final String SH_VERSION_CMD = "--version";

    /**
     * Timeout for every spawned probe; checkPowerShell may run two probes in a row, so on Windows
     * it can block for up to about 20 seconds.
     */
    private static final int CMD_TIMEOUT_MS = 10000;
    /**
     * Both thresholds are inclusive: 400 gives GOOD, 401 and 8000 give DELAY, 8001 gives
     * DISCONNECTED.
     */
    private static final long LATENCY_GOOD_THRESHOLD_MS = 400L;
    private static final long LATENCY_BAD_THRESHOLD_MS = 8000L;

    /**
     * Read once when the class loads, so a later change to the property is not seen by
     * checkUserHomePermission.
     */
    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * Upper-case names; detectProxyConfig also tries their lower-case forms as a fallback.
     */
    private static final String ENV_HTTP_PROXY = "HTTP_PROXY";
    private static final String ENV_HTTPS_PROXY = "HTTPS_PROXY";
    private static final String ENV_NO_PROXY = "NO_PROXY";

    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private EnvCheckUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 检测 Git 插件安装和启用状态
     *
     * @return Git 插件状态
     */
    public static GitPluginStatus checkGitPluginStatus() {
        // Installed means a descriptor was found; activated needs the plugin enabled and also
        // absent from the disabled list. Any exception yields (false, false), the same as a
        // missing plugin.
        try {
            PluginId gitPluginId = PluginId.getId(GIT_PLUGIN_ID);
            IdeaPluginDescriptor plugin = CommonUtil.getPlugin(gitPluginId);
            if (plugin != null) {
                boolean isActivated = CommonUtil.isPluginEnabled(plugin)
                        && !CommonUtil.isPluginDisabled(gitPluginId);
                return new GitPluginStatus(true, isActivated);
            }
        } catch (Exception e) {
            log.error("check git plugin status failed: {}", e.getMessage(), e);
        }
        return new GitPluginStatus(false, false);
    }

    /**
     * 检测 PowerShell 是否可用
     *
     * @return PowerShell 状态
     */
    public static PowerShellStatus checkPowerShell() {
        // pwsh is tried first, so on a machine with both shells PowerShell Core is reported.
        PowerShellStatus pwshCore = tryDetectPowerShell(POWERSHELL_CORE);
        if (pwshCore.isAvailable()) {
            return pwshCore;
        }
        PowerShellStatus winPs = tryDetectPowerShell(POWERSHELL_WIN);
        if (winPs.isAvailable()) {
            return winPs;
        }
        // Unavailable status carries empty type and version strings, never null.
        return PowerShellStatus.unavailable();
    }

    /**
     * 检测 sh 是否可用（非windows系统使用）
     *
     * @return sh 状态
     */
    public static PowerShellStatus checkSh() {
        try {
            Path shPath = Paths.get(SH_PATH);
            // Existence and executable bit are checked before spawning, so a missing /bin/sh is
            // logged without starting a process.
            if (Files.exists(shPath) && Files.isExecutable(shPath)) {
                GeneralCommandLine commandLine = new GeneralCommandLine();
                commandLine.withExePath(SH_PATH);
                commandLine.withParameters(SH_VERSION_CMD);
                // The child process inherits the IDE's environment, including PATH.
                commandLine.withEnvironment(System.getenv());
                // The exit code is not consulted here: any run that returns output leads to an
                // available status.
                ProcessOutput processOutput = ExecUtil.execAndGetOutput(commandLine, CMD_TIMEOUT_MS);
                String version = StringUtils.trimToEmpty(processOutput.getStdout());
                if (StringUtils.isBlank(version)) {
                    version = "unknown";
                }
                log.info("sh detected: path={}, version={}", SH_PATH, version);
                // Type is the literal "sh", while PowerShell results use PowerShellType labels;
                // both share PowerShellStatus.
                return new PowerShellStatus(true, "sh", version);
            } else {
                log.debug("sh not found at {}", SH_PATH);
            }
        } catch (Exception e) {
            // A launch failure is logged only at debug level and ends in the unavailable status
            // below.
            log.debug("detect sh failed: {}", e.getMessage());
        }
        return PowerShellStatus.unavailable();
    }

    /**
     * 检测 shell 是否可用（windows使用powershell，非windows使用sh）
     *
     * @return shell 状态
     */
    public static PowerShellStatus checkShell() {
        // Any OS name containing "win" takes the PowerShell path; all others use sh.
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            return checkPowerShell();
        } else {
            return checkSh();
        }
    }

    /**
     * Runs one PowerShell executable by name and reports it available only when it exits with code
     * 0.
     */
    private static PowerShellStatus tryDetectPowerShell(String command) {
        try {
            GeneralCommandLine commandLine = new GeneralCommandLine();
            commandLine.withExePath(command);
            // -NoProfile skips the user's profile scripts so their output cannot mix into the
            // version on stdout.
            commandLine.withParameters("-NoProfile", "-Command", POWERSHELL_VERSION_CMD);
            commandLine.withEnvironment(System.getenv());
            ProcessOutput processOutput = ExecUtil.execAndGetOutput(commandLine, CMD_TIMEOUT_MS);
            // Only exit code 0 counts as available; the version may still be empty if stdout was
            // empty.
            if (processOutput.getExitCode() == 0) {
                String version = StringUtils.trimToEmpty(processOutput.getStdout());
                // Type is chosen by comparing the command with "pwsh": "pwsh" maps to CORE,
                // anything else to WINDOWS.
                String type = POWERSHELL_CORE.equals(command)
                        ? PowerShellType.CORE.getValue()
                        : PowerShellType.WINDOWS.getValue();
                log.info("PowerShell detected: type={}, version={}", type, version);
                return new PowerShellStatus(true, type, version);
            } else {
                log.debug("PowerShell command '{}' exited with code {}: {}",
                        command, processOutput.getExitCode(), processOutput.getStderr());
            }
        } catch (Exception e) {
            log.debug("detect PowerShell '{}' failed: {}", command, e.getMessage());
        }
        return PowerShellStatus.unavailable();
    }

    /**
     * 检测用户目录读写权限
     *
     * @return 用户目录权限信息
     */
    public static UserHomePermission checkUserHomePermission() {
        // With a blank property, no filesystem access happens and every flag is false with an
        // empty path.
        if (StringUtils.isBlank(USER_HOME)) {
            log.warn("user.home system property is blank");
            return new UserHomePermission("", false, false, false);
        }
        Path homePath = Paths.get(USER_HOME);
        boolean exists = Files.exists(homePath);
        // Readable and writable can only be true when the directory exists.
        boolean readable = exists && Files.isReadable(homePath);
        boolean writable = exists && Files.isWritable(homePath);
        // Files.isWritable only checks permissions, so an actual temp-file write confirms it and
        // its result replaces the flag.
        if (writable) {
            writable = verifyWriteByTempFile(homePath);
        }
        log.info("user.home permission: path={}, exists={}, readable={}, writable={}",
                USER_HOME, exists, readable, writable);
        return new UserHomePermission(USER_HOME, exists, readable, writable);
    }

    /**
     * 检测内核包规范性
     *
     * @return 内核包状态
     */
    public static KernelPackageStatus checkKernelPackage() {
        String resourcePath = getKernelResourcePath();
        boolean exists = false;
        // The leading slash resolves the path from the classpath root; only presence is checked,
        // and try-with-resources closes the stream at once.
        try (java.io.InputStream is = EnvCheckUtil.class.getResourceAsStream(resourcePath)) {
            exists = (is != null);
        } catch (java.io.IOException e) {
            log.warn("check kernel package failed: {}", e.getMessage());
        }
        log.info("kernel package check: path={}, exists={}", resourcePath, exists);
        return new KernelPackageStatus(exists, resourcePath);
    }

    /**
     * 获取当前平台对应的内核包资源路径
     *
     * @return 资源路径
     */
    private static String getKernelResourcePath() {
        // Empty defaults keep the lookups non-null. Example: "Mac OS X" with "aarch64" gives
        // /kernel/darwin-arm64/webserver.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean isWindows = osName.contains("win");
        boolean isMac = osName.contains("mac");
        boolean isArm64 = osArch.contains("aarch64");
        // Windows always maps to the x64 binary whatever the architecture; elsewhere any arch
        // without "aarch64" (e.g. "amd64") gets the x64 path.
        if (isWindows) {
            return "/kernel/win-x64/webserver.exe";
        } else if (isMac) {
            return isArm64 ? "/kernel/darwin-arm64/webserver" : "/kernel/darwin-x64/webserver";
        } else {
            return isArm64 ? "/kernel/linux-arm64/webserver" : "/kernel/linux-x64/webserver";
        }
    }

    /**
     * Proves write access by creating and writing a uniquely named temp file in dir, returning
     * false on any IOException.
     */
    private static boolean verifyWriteByTempFile(Path dir) {
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile(dir, "env_check_", ".tmp");
            Files.write(tempFile, "permission_check".getBytes());
            return true;
        } catch (IOException e) {
            log.warn("verify write permission for user.home failed: {}", e.getMessage());
            return false;
        } finally {
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException e) {
                    log.debug("delete temp file failed: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * 根据延迟毫秒值评估网络质量
     *
     * @param latencyMs 延迟毫秒值
     * @return 网络质量等级
     */
    public static NetworkQuality evaluateQuality(long latencyMs) {
        // Zero or negative latency counts as DISCONNECTED, so callers can pass 0 or -1 for a
        // failed measurement.
        if (latencyMs <= 0) {
            return NetworkQuality.DISCONNECTED;
        }
        if (latencyMs <= LATENCY_GOOD_THRESHOLD_MS) {
            return NetworkQuality.GOOD;
        }
 else if (latencyMs <= LATENCY_BAD_THRESHOLD_MS) {
            return NetworkQuality.DELAY;
        }
 else {
            return NetworkQuality.DISCONNECTED;
        }
    }

    /**
     * 获取网络代理配置
     *
     * @return 代理配置
     */
    public static ProxyConfig detectProxyConfig() {
        // If the IDE lookup below throws, its fields keep Java defaults: false, port 0, and null
        // strings, since their setters never run.
        ProxyConfig config = new ProxyConfig();
        try {
            // Reads the IDE's own proxy settings; PROXY_EXCEPTIONS supplies the non-proxy host
            // list.
            HttpConfigurable proxyConfig = HttpConfigurable.getInstance();
            config.setUseHttpProxy(proxyConfig.USE_HTTP_PROXY);
            config.setProxyHost(StringUtils.defaultString(proxyConfig.PROXY_HOST));
            config.setProxyPort(proxyConfig.PROXY_PORT);
            config.setProxyAuthentication(proxyConfig.PROXY_AUTHENTICATION);
            // Only the login is copied; no password is read.
            config.setProxyLogin(StringUtils.defaultString(proxyConfig.getProxyLogin()));
            config.setNonProxyHosts(StringUtils.defaultString(proxyConfig.PROXY_EXCEPTIONS));
        } catch (Exception e) {
            log.warn("detect IDE proxy config failed: {}", e.getMessage());
        }
        // Upper-case name first, then lower-case: with HTTP_PROXY unset and http_proxy set, the
        // lower-case value is used.
        config.setEnvHttpProxy(firstNonBlankEnv(ENV_HTTP_PROXY, ENV_HTTP_PROXY.toLowerCase(Locale.ROOT)));
        config.setEnvHttpsProxy(firstNonBlankEnv(ENV_HTTPS_PROXY, ENV_HTTPS_PROXY.toLowerCase(Locale.ROOT)));
        config.setEnvNoProxy(firstNonBlankEnv(ENV_NO_PROXY, ENV_NO_PROXY.toLowerCase(Locale.ROOT)));
        return config;
    }

    /**
     * Returns the first value that is not null or whitespace-only, or "" if none, so the result is
     * never null.
     */
    private static String firstNonBlankEnv(String... keys) {
        for (String key : keys) {
            String value = System.getenv(key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * 网络质量等级
     */
    public enum NetworkQuality {
        /**
         * 网络良好（延迟 ≤ 400ms）
         */
        GOOD,

        /**
         * 网络延迟（延迟 400~8000ms）
         */
        DELAY,

        /**
         * 网络断开（超时或无法访问）
         */
        DISCONNECTED
    }

    /**
     * PowerShell 类型
     */
    public enum PowerShellType {
        /**
         * PowerShell Core (pwsh)
         */
        CORE("PowerShell Core"),

        /**
         * Windows PowerShell (powershell)
         */
        WINDOWS("Windows PowerShell");

        /**
         * Display label that tryDetectPowerShell stores as the PowerShellStatus type.
         */
        private final String value;

        PowerShellType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Git 插件状态
     */
    public static class GitPluginStatus {
        /**
         * Installed is set only when a plugin descriptor was found; activated is true only when
         * installed is too.
         */
        private final boolean installed;
        private final boolean activated;

        public GitPluginStatus(boolean installed, boolean activated) {
            this.installed = installed;
            this.activated = activated;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isActivated() {
            return activated;
        }
    }

    /**
     * PowerShell 状态
     */
    public static class PowerShellStatus {
        /**
         * Type holds a PowerShellType label, "sh", or "" when unavailable.
         */
        private final boolean available;
        private final String type;
        private final String version;

        public PowerShellStatus(boolean available, String type, String version) {
            this.available = available;
            this.type = type;
            this.version = version;
        }

        public static PowerShellStatus unavailable() {
            return new PowerShellStatus(false, "", "");
        }

        public boolean isAvailable() {
            return available;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * 用户目录权限
     */
    public static class UserHomePermission {
        /**
         * Path is "" when user.home was blank.
         */
        private final String path;
        private final boolean exists;
        private final boolean readable;
        private final boolean writable;

        public UserHomePermission(String path, boolean exists, boolean readable, boolean writable) {
            this.path = path;
            this.exists = exists;
            this.readable = readable;
            this.writable = writable;
        }

        public String getPath() {
            return path;
        }

        public boolean isExists() {
            return exists;
        }

        public boolean isReadable() {
            return readable;
        }

        public boolean isWritable() {
            return writable;
        }
    }

    /**
     * 内核包状态
     */
    public static class KernelPackageStatus {
        private final boolean exists;
        private final String path;

        public KernelPackageStatus(boolean exists, String path) {
            this.exists = exists;
            // A null path is stored as "", so getPath never returns null.
            this.path = StringUtils.defaultString(path);
        }

        public boolean isExists() {
            return exists;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * 网络状态
     */
    public static class NetworkStatus {
        /**
         * Mutable holder; quality and proxyConfig stay null until their setters are called.
         */
        private boolean connected;
        private long latencyMs;
        private NetworkQuality quality;
        private ProxyConfig proxyConfig;

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public void setLatencyMs(long latencyMs) {
            this.latencyMs = latencyMs;
        }

        public void setQuality(NetworkQuality quality) {
            this.quality = quality;
        }

        public void setProxyConfig(ProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
        }

        public boolean isConnected() {
            return connected;
        }

        public long getLatencyMs() {
            return latencyMs;
        }

        public NetworkQuality getQuality() {
            return quality;
        }

        public ProxyConfig getProxyConfig() {
            return proxyConfig;
        }
    }

    /**
     * 代理配置
     */
    public static class ProxyConfig {
        /**
         * String setters turn null into "", but any string field whose setter was never called
         * stays null.
         */
        private boolean useHttpProxy;
        private String proxyHost;
        private int proxyPort;
        private boolean proxyAuthentication;
        private String proxyLogin;
        private String nonProxyHosts;
        private String envHttpProxy;
        private String envHttpsProxy;
        private String envNoProxy;

        public void setUseHttpProxy(boolean useHttpProxy) {
            this.useHttpProxy = useHttpProxy;
        }

        public void setProxyHost(String proxyHost) {
            this.proxyHost = StringUtils.defaultString(proxyHost);
        }

        public void setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public void setProxyAuthentication(boolean proxyAuthentication) {
            this.proxyAuthentication = proxyAuthentication;
        }

        public void setProxyLogin(String proxyLogin) {
            this.proxyLogin = StringUtils.defaultString(proxyLogin);
        }

        public void setNonProxyHosts(String nonProxyHosts) {
            this.nonProxyHosts = StringUtils.defaultString(nonProxyHosts);
        }

        public void setEnvHttpProxy(String envHttpProxy) {
            this.envHttpProxy = StringUtils.defaultString(envHttpProxy);
        }

        public void setEnvHttpsProxy(String envHttpsProxy) {
            this.envHttpsProxy = StringUtils.defaultString(envHttpsProxy);
        }

        public void setEnvNoProxy(String envNoProxy) {
            this.envNoProxy = StringUtils.defaultString(envNoProxy);
        }

        public boolean isUseHttpProxy() {
            return useHttpProxy;
        }

        public String getProxyHost() {
            return proxyHost;
        }

        public int getProxyPort() {
            return proxyPort;
        }

        public boolean isProxyAuthentication() {
            return proxyAuthentication;
        }

        public String getProxyLogin() {
            return proxyLogin;
        }

        public String getNonProxyHosts() {
            return nonProxyHosts;
        }

        public String getEnvHttpProxy() {
            return envHttpProxy;
        }

        public String getEnvHttpsProxy() {
            return envHttpsProxy;
        }

        public String getEnvNoProxy() {
            return envNoProxy;
        }
    }
}

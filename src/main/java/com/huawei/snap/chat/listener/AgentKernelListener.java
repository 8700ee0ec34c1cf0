/*
 * Runs a bundled local web server process ("webserver") for the IDE and keeps it alive for the
 * application's lifetime. init extracts a platform-specific binary and an omo.zip bundle under the
 * user's home directory. It then either adopts a server recorded in a per-IDE properties file, if
 * that server's port answers and its process name matches, or picks a port and spawns a new server
 * with a fresh password. A scheduled health check every 10 seconds probes the port, watches the
 * heartbeat timestamp, retries a failed init and restarts the process after repeated failures,
 * unless a cached environment check reports a problem. Start, restart and stop are serialized by
 * processLock, while the port, pid and running flag are shared with the scheduler threads.
 */
package com.huawei.snap.chat.listener;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.Injector;
import com.huawei.snap.chat.mcp.ProjectUtil;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.ChatSessionUtil;
import com.huawei.snap.chat.util.KernelEnvironmentChecker;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.chat.util.SecureRandomUtil;
import com.huawei.snap.chat.util.WebServerCommandBuilder;
import com.huawei.snap.codebasecore.model.AgentInitInfo;
import com.huawei.toolkit.helper.GlobalConfigHelper;
import com.intellij.execution.ExecutionException;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getInstance returns this class as an application service, so one instance owns the child
 * process, its port and pid, the output reader pool and the health-check and session-migration
 * schedulers.
 */
public class AgentKernelListener {
    private static final Logger log = LoggerFactory.getLogger(AgentKernelListener.class);

    /**
     * Set to true just before a restart that failed health checks triggers; the next healthy check
     * resets it and pushes MCP server URLs to the kernel for every open project.
     */
    private static final AtomicBoolean refreshOnce = new AtomicBoolean(false);

    /**
     * Handle of the process this instance spawned; it stays null when init adopts a server found
     * through the config file, so the stop paths then rely only on pid and port lookups.
     */
    private Process webServerProcess;
    private final ReentrantLock processLock = new ReentrantLock();
    /**
     * Becomes true as soon as a process is spawned or an existing healthy server is adopted, not
     * when the new server starts answering; performHealthCheck does nothing else while it is
     * false.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private ExecutorService outputExecutor;
    private ScheduledExecutorService healthCheckExecutor;
    private File webServerFile;
    private File configFile;
    /**
     * Port the current server uses; it is read by checkHealth, the pid lookups and the config
     * writers, and it is cleared to 0 when a foreign process is found on it at the last allowed
     * failure.
     */
    private int assignedPort = 0;
    /**
     * Port read from the config file and preferred on every start and restart while it is free; it
     * is reset to 0 once a foreign process holds it, so the next restart asks the OS for a fresh
     * port.
     */
    private int savedPort = 0;
    private int filePort = 0;
    /**
     * PID read from the config file; a positive value is required to adopt an existing server, and
     * forceKillWebServerProcess uses it as a second kill target.
     */
    private long savedPid = 0;
    private long currentPid = 0;
    /**
     * Display name of the host IDE, lower-cased into the config file name, so each IDE product
     * keeps its own port and pid record.
     */
    private String ideType;

    /**
     * Single-thread scheduler that polls the server until it reports healthy; it is created on
     * each start and shut down from inside its own task.
     */
    private ScheduledExecutorService migrateSessionExecutor;

    private static final long MIGRATE_SESSION_INTERVAL_SECONDS = 5;
    private static final String WEBSERVER_CONFIG_PREFIX = "webserver";
    private static final String WEBSERVER_CONFIG_SUFFIX = ".properties";
    private static final String CONFIG_KEY_PORT = "port";
    private static final String CONFIG_KEY_PID = "pid";

    private static final String OMO_INDEX_TS_PATH = "/dist/index.js";

    private static final String OMO_PATH = "/omo.zip";

    private static final long PROCESS_KILL_TIMEOUT_SECONDS = 5;
    private static final long HEALTH_CHECK_INTERVAL_SECONDS = 10;

    /**
     * Process monitoring interval period (seconds)
     */
    private static final long PROCESS_LIVENESS_CHECK_INTERVAL_SECONDS = 5;

    /**
     * Maximum number of restart attempts
     */
    private static final int MAX_RESTART_ATTEMPTS = 3;

    // 初始化是否成功的标志，初始化失败时置为false，由health check重新触发初始化
    private static final AtomicBoolean INIT_READY = new AtomicBoolean(true);

    /**
     * Number of consecutive failed health checks; only a healthy check or cleanupResources sets it
     * back to 0, and a restart leaves it unchanged.
     */
    private int restartAttempts = 0;

    // 缓存环境检查结果，避免重复检查
    private KernelEnvironmentChecker.EnvironmentFailure environmentFailure;

    /**
     * Kept separately because a null failure is also a valid cached result, so the environment is
     * checked at most once per instance.
     */
    private boolean environmentChecked = false;

    /**
     * 上一次接收到心跳的时间, 用来检测是否长时间没有接收到心跳
     */
    public static volatile long lastHeartbeatTime = 0L;

    /**
     * Ten minutes (600 000 ms) without a heartbeat makes checkHeartbeatSuspend restart the server.
     */
    public static final long SUSPEND_HEARTBEAT_TIME = 10 * 60 * 1000L;
    /**
     * Cached PID of the server process, where 0 means unknown; isWebserverHealthy looks it up only
     * while it is 0, and restartWebServer clears it after killing the old process.
     */
    private int pid = 0;

    /**
     * omo.zip 解压后的目录路径
     */
    private static String omoTempDirPath = "";

    /**
     * Kernel calls compare the whole response body with this value to detect a rejected
     * credential.
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    /**
     * Resolved through the IntelliJ application service container, so every caller in the IDE
     * shares one instance.
     */
    public static AgentKernelListener getInstance() {
        return ApplicationManager.getApplication().getService(AgentKernelListener.class);
    }

    /**
     * Only an x64 build is bundled for Windows; macOS and any other OS choose between arm64 and
     * x64 from the CPU architecture, with Linux binaries as the fallback.
     */
    private static String getWebServerResourcePath() {
        if (PlatformUtils.isWindows()) {
            return "/kernel/win-x64/webserver.exe";
        }

        if (PlatformUtils.isMac()) {
            return PlatformUtils.isArm64() ? "/kernel/darwin-arm64/webserver" : "/kernel/darwin-x64/webserver";
        }

        return PlatformUtils.isArm64() ? "/kernel/linux-arm64/webserver" : "/kernel/linux-x64/webserver";
    }

    /**
     * 启动内核的时间戳（毫秒）
     */
    private long startKernelTime = System.currentTimeMillis();

    /**
     * Filled by Injector in init; it stays null if injection does not set it, which is why the MCP
     * refresh below checks it first.
     */
    @Inject
    LoadServersFromConfigurationUseCase loadServersFromConfigurationUseCase;

    /**
     * Initialize service and start the webserver
     */
    public void init() {
        // Injection runs on every init call, including the retries scheduled by performHealthCheck
        // after a failed start.
        Injector.getInstance().getAppComponent().inject(this);
        log.info("AgentKernelListener start");
        // 内核启动时清空项目插件安装状态标识
        CodeElfPersistentState.getInstance().getProjectInitFlag().clear();
        // The lock is held for the whole start sequence, so a concurrent restartWebServer or stop
        // waits until the port, process and config file are consistent; finally releases it on
        // every return path.
        processLock.lock();
        log.info("AgentKernelListener processLock lock ");
        try {
            // 初始化当前 JVM 进程的 PID
            currentPid = ProcessHandle.current().pid();
            // Initialize IDE type
            ideType = getIDEType();

            // A retry through performHealthCheck or a second caller returns here once a server has
            // been spawned or adopted, so a second process is not started.
            if (isRunning.get()) {
                safeLog("warn", "webserver is already running, skipping startup", null);
                return;
            }


            // A failure here is only logged inside extractOmoFromResources, so the webserver still
            // starts without the omo bundle.
            extractOmoFromResources();

            // Extract webserver from resources to user directory
            webServerFile = extractWebServerFromResources();
            // Extraction returns null when the resource is missing or the copy fails;
            // INIT_READY=false lets the health check call init again after its 10-second delay.
            if (webServerFile == null) {
                // 标记初始化失败，由health check重新初始化
                INIT_READY.set(false);
                log.error("Failed to extract webserver from resources");
                // 开启重连流程
                startHealthCheck();
                return;
            }

            // Make sure webserver is executable
            if (!webServerFile.canExecute() && !webServerFile.setExecutable(true)) {
                log.error("Cannot set webserver as executable");
                // Without execute permission the spawn would fail, so the attempt is handed to the
                // health-check retry and the extracted binary is removed.
                INIT_READY.set(false);
                startHealthCheck();
                cleanupTempFile();
                return;
            }

            // 从配置文件读取主程序保存的端口／pid
            readWebserverConfigFromFile();
            // Adopting needs a recorded port and pid plus a port that accepts connections and is
            // not held by a foreign process, checked with retries; for example port=23456 with
            // pid=4321 answering on 23456 is reused without spawning anything.
            if (savedPort > 0 && savedPid > 0 && isWebserverHealthy(savedPort, true)) {
                assignedPort = savedPort;
                log.info("Found existing webserver with PID: {}, Port: {}, IDE Type: {}", 
                        savedPid, assignedPort, ideType);
                // Save port information to configuration
                saveWebserverPort(assignedPort);
                // Set running status to true for the existing webserver
                isRunning.set(true);
                startHealthCheck();
                return;
            }
            log.info("No existing webserver found or webserver is not healthy, starting new webserver");

            // Logged only for diagnosis; the actual choice is made on the next line.
            if (savedPort > 0 && !isPortAvailable(savedPort)) {
                log.warn("Saved port {} is not available, assigning new port", savedPort);
            }
            // The recorded port is kept while nothing listens on it; otherwise the OS supplies a
            // new one of at least 10000, for example 0 or an occupied 23456 both lead to
            // getAvailablePort.
            assignedPort = (savedPort > 0 && isPortAvailable(savedPort)) ? savedPort : getAvailablePort();
            // The port must be positive here because startWebServer passes it to the server's
            // command line.
            if (assignedPort <= 0) {
                log.error("Failed to find available port for webserver");
                cleanupTempFile();
                return;
            }

            // Save port information to configuration
            saveWebserverPort(assignedPort);
            log.info("Using webserver port: {}", assignedPort);
            // The server is spawned before the config file is written because
            // saveWebserverConfigToFile finds the new pid by looking up which process listens on
            // assignedPort.
            startWebServer("normal");

            // Save webserver port information
            saveWebserverConfigToFile();

            // 初始化成功后，开启重连流程
            startHealthCheck();

            log.info("webserver started successfully at: {} with port: {}", 
                    webServerFile.getAbsolutePath(), assignedPort);

            // MCP servers from configuration are loaded only on this fresh-start path; the adopt
            // path above returns before reaching it.
            if (loadServersFromConfigurationUseCase != null) {
                loadServersFromConfigurationUseCase.freshMCP(ProjectUtil.getProject());
            }

        } catch (ExecutionException | IOException e) {
            // Any start or file failure takes the same route as a missing binary: INIT_READY=false
            // so the health check retries init, and the extracted binary is deleted.
            safeLog("error", "Failed to start webserver", e);
            INIT_READY.set(false);
            startHealthCheck();
            cleanupTempFile();
        } finally {
            processLock.unlock();
        }

    }

    /**
     * Before extractOmoFromResources has run, omoTempDirPath is empty and this returns just
     * "/dist/index.js".
     */
    public static String getOmoIndexFilePath() {
        return omoTempDirPath + OMO_INDEX_TS_PATH;
    }

    public static boolean hasInstallOmoFilePath(String plugin) {
        return plugin.contains(AgentKernelListener.getOmoIndexFilePath().replace("\\", "/"));
    }
    
    /**
     * Start webserver process
     */
    private void startWebServer(String loadType) throws ExecutionException, IOException {
        // 记录开始时间
        long startTime = System.currentTimeMillis();
        // performHealthCheck reports the time since this moment when it sends the kernel exception
        // event, so it is reset on every start and restart.
        startKernelTime = startTime;
        
        // The canonical path is passed as the executable so the spawned command does not depend on
        // the working directory or symbolic links.
        String exePath = webServerFile.getCanonicalPath();
        
        // Set work directory to the parent directory of the executable
        File workDir = webServerFile.getParentFile();
        // The working directory is set to the binary's folder further down regardless of this
        // check; the check only decides whether it is logged.
        if (workDir != null && workDir.exists()) {
            log.info("Setting work directory to: {}", workDir.getAbsolutePath());
        }
        
        // Get all parameter information
        String scenario = VersionUtil.getScenario();
        // Keeps only ASCII letters, digits, dots and CJK characters so the value is usable as a
        // folder name, e.g. "Foo IDE 3.2 (beta)" becomes "FooIDE3.2beta".
        String ideNameVersion = PluginInfoUtils.getIdeNameVersion().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", ""); // 过滤特殊字符



        String logDir = LogConfigUtil.getLogPath().toString();

        String userHome = System.getProperty("user.home");
        // Data lives under ~/.local/share/<project root name> on every OS, while the kernel
        // configuration goes under ~/<user root name>.
        String dataDir = userHome + File.separator + ".local" + File.separator + "share" + File.separator + VersionUtil.getProjectLevelRootName();
        String kernelConfigDir = userHome + File.separator + VersionUtil.getUserLevelRootName();
        String codeAgentFileName = "codearts.json";
        // Per-IDE config file path, e.g. <kernelConfigDir>/FooIDE3.2beta/codearts.json, so
        // different IDE builds keep separate server settings.
        String opencodeConfig = kernelConfigDir  + File.separator + ideNameVersion + File.separator + codeAgentFileName;
        String builtInConfigDir = kernelConfigDir + File.separator + "cache" + File.separator + "system" + File.separator + ideNameVersion;
        // A new random password is generated on every start and restart, so clients must read the
        // credentials again after a restart.
        String secureRandomPwd = SecureRandomUtil.getSecureRandom();
        String serverUsername = "opencode";
        boolean authEnable = true;
        // Authentication stays on unless the bundle value is exactly "false"; then both user name
        // and password are sent as empty strings.
        if ("false".equals(CommonBundle.message("auth.enable"))) {
            authEnable = false;
        }
        log.info("startWebServer the authEnable is {}", authEnable);
        if (!authEnable) {
            secureRandomPwd = "";
            serverUsername = "";
            log.info("startWebServer the authEnable is false, the auth info is empty");
        }
        // The password is also stored in GlobalConfigHelper under user "opencode" so that the
        // plugin's own HTTP calls can authenticate against this server.
        GlobalConfigHelper.setCredentials("opencode", secureRandomPwd);

        // Build command line parameters
        String[] cmd = {
                exePath,
                "serve",
                "--port", String.valueOf(assignedPort)
        };
        
        // Detailed log of parameter information
        log.info("Starting webserver with parameters:");
        log.info("  - Executable: {}", exePath);
        log.info("  - Scenario: {}", scenario);
        log.info("  - Port: {}", assignedPort);
        log.info("  - logdir: {}", logDir);
        log.info("  - datadir: {}", dataDir);
        log.info("  - BUILT_IN_CONFIG_DIR: {}", builtInConfigDir);
        log.info("  - Work Directory: {}", workDir != null ? workDir.getAbsolutePath() : "default");
        log.info("  - Command: {}", String.join(" ", cmd));

        try {
            // Build process
            ProcessBuilder pb = new ProcessBuilder(cmd);

            // Internal builds pass an empty plugin environment marker, other builds pass "hc";
            // WebServerCommandBuilder receives it together with the directories and credentials
            // computed above.
            String pluginEnv = VersionUtil.isInternal() ? "" : "hc";
            // Any environment value other than "prod", including a missing one, starts the server
            // in non-production mode.
            boolean isProd = "prod".equals(AICodeConfig.get("environment"));

            // 使用统一的环境配置方法
            WebServerCommandBuilder.applyEnvironment(
                    pb, scenario, logDir, dataDir, isProd, pluginEnv,
                    kernelConfigDir,
                    opencodeConfig,
                    codeAgentFileName,
                    builtInConfigDir, secureRandomPwd, serverUsername
            );

            
            // Set work directory
            pb.directory(workDir);
            
            // Redirect error stream to standard output stream
            pb.redirectErrorStream(true);

            // 启动 webserver 进程
            Process process = pb.start();

            // 设置全局的 Process 对象，方便关闭进程
            this.webServerProcess = process;
            
            // Start thread to read process output
            startProcessOutputReader(process);
            
            log.info("webserver started successfully at: {}", exePath);
            // isRunning is set right after the spawn, before the server is reachable; the first
            // health check runs 10 seconds later, which gives it time to bind its port.
            isRunning.set(true);
            // Each start schedules the session-migration poller; it is created only if no live one
            // exists.
            startSessionMigrate();

        } catch (IOException e) {
            // Spawn failures are rethrown as ExecutionException so init and restartWebServer
            // handle them in their common catch blocks.
            throw new ExecutionException("Failed to start webserver", e);
        }
        // Telemetry is sent only after a successful spawn, with loadType "normal" from init or
        // "restart" from restartWebServer.
        this.logRecord(startTime, loadType);
    }
    
    /**
     * 记录启动时间
     */
    private void logRecord(long startTime, String loadType) {
        // Elapsed time covers spawning and reader setup only, since it is taken before getPid;
        // getPid, called afterwards to tag the event, may still block up to about 9 seconds.
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        
        // 使用 OtlpUtil.dateFormat(long) 生成格式化时间戳
        var attributes = Attributes.builder()
                .put("start.timestamp", OtlpUtil.dateFormat(startTime))
                .put("end.timestamp", OtlpUtil.dateFormat())
                .put("elapsed_time", elapsedTime)
                .put("load_type", loadType)
                .put("fail.reason", "")
                .put("status", true);
        
        // A startup over 30 000 ms is reported as failed, e.g. 31 200 ms gives status=false with
        // the timeout reason, while 2 000 ms keeps status=true and an empty reason.
        if (elapsedTime > 30 * 1000) {
            attributes.put("fail.reason", "The startup time exceeds 30s.");
            attributes.put("status", false);
        }
        OtlpService.instance().handle("plugin.kernel.load",
                new OtlpContext().attributes(attributes).pid(getPid()), null);
    }
    
    /**
     * Extract webserver executable from resources to user directory
     */
    private File extractWebServerFromResources() {
        InputStream inputStream = null;
        
        File webserverDir = null;
        try {
            // Get resource path based on operating system and architecture
            String resourcePath = getWebServerResourcePath();
            // Null means the binary for this OS and architecture is not packaged; init then marks
            // the start as failed.
            inputStream = AgentKernelListener.class.getResourceAsStream(resourcePath);
            
            if (inputStream == null) {
                log.error("webserver not found in resources at: {}", resourcePath);
                return null;
            }

            // 先保持和当前插件相同的路径
            String userHome = System.getProperty("user.home");
            // The folder name includes the IDE build version, so each IDE build extracts into its
            // own directory under the project root name.
            webserverDir = new File(userHome, VersionUtil.getProjectLevelRootName() + "/webserver-" + PluginInfoUtils.getIdeaVersion());
            if (!webserverDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                webserverDir.mkdirs();
            }

            Path webserverDirPath = Paths.get(webserverDir.getCanonicalPath());
            // Earlier extracted binaries in this folder are deleted first; a file that cannot be
            // deleted, for example because it is still running, is only logged.
            clearDirectory(webserverDirPath);

            String suffix = PlatformUtils.isWindows() ? ".exe" : "";
            // The name carries the plugin version and the current millisecond time, e.g.
            // webserver-1.0-98765.exe, so each extraction writes a new file; validateProcessName
            // strips that time suffix again when comparing.
            Path webserverExeFilePath = webserverDirPath.resolve(
                    "webserver-" + PluginInfoUtils.getPluginVersion() + "-" + System.currentTimeMillis() + suffix);
            Files.copy(inputStream, webserverExeFilePath, StandardCopyOption.REPLACE_EXISTING);
            
            // Set executable permissions on Unix-like systems
            if (!PlatformUtils.isWindows()) {
                // Windows runs files by extension, so permissions are changed only on Unix-like
                // systems.
                PlatformUtils.setExecutablePermissions(webserverExeFilePath.toFile());
            }
            
            log.info("webserver extracted to: {}", webserverExeFilePath.toAbsolutePath());
            return webserverExeFilePath.toFile();
        } catch (IOException e) {
            log.error("Failed to extract webserver from resources", e);
            // Only an AccessDeniedException also shows an IDE warning naming the folder; other IO
            // errors are just logged and the caller gets null.
            handleAccessDeniedException(e, webserverDir);
            return null;
        } finally {
            // Ensure input stream is closed
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.warn("Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * Shown to the current project, so the user sees which folder needs write permission; other
     * exception types pass through with no notification.
     */
    private static void handleAccessDeniedException(IOException e, File webserverDir) {
        if (e instanceof AccessDeniedException) {
            log.error("Access denied when trying to write webserver, please check folder permission: {}",
                    e.getMessage());
            NotificationUtil.warn(
                    ProjectUtils.getCurrentProject(),
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("create.exe.faild", webserverDir), null);
        }
    }


    /**
     * Clear all files (not subdirectories) in the specified directory
     *
     * @param directoryPath Directory path
     */
    private void clearDirectory(Path directoryPath) {
        // Subdirectories are left in place, so for the omo folder an earlier dist tree survives
        // and unzip overwrites its files with REPLACE_EXISTING.
        if (directoryPath == null || !Files.exists(directoryPath)) {
            return;
        }
        
        try {
            File directory = directoryPath.toFile();
            File[] files = directory.listFiles();
            
            if (files != null) {
                for (File file : files) {
                    // Delete only files, not subdirectories
                    if (!file.isDirectory()) {
                        if (file.delete()) {
                            log.debug("Deleted file: {}", file.getAbsolutePath());
                        } else {
                            log.warn("Failed to delete file: {}", file.getAbsolutePath());
                        }
                    }
                }
            }
            
            log.info("Cleared directory: {}", directoryPath.toAbsolutePath());
        } catch (Exception e) {
            log.error("Failed to clear directory: {}", directoryPath.toAbsolutePath(), e);
        }
    }
    
    /**
     * Find available port
     */
    private int getAvailablePort() {
        // Binding port 0 lets the OS pick a free ephemeral port; the loop repeats until the port
        // is at least 10000, e.g. 8123 leads to another try and 52011 is returned.
        int port = -1;
        ServerSocket socket = null;
        do {
            try {
                socket = new ServerSocket(0);
                port = socket.getLocalPort();
            } catch (Exception e) {
                log.error("Failed to allocate ephemeral port", e);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        log.error("Failed to allocate ephemeral port", e);
                    }
                }
            }
        } while (port < 10000);

        return port;
    }
    
    /**
     * Check if port is available
     */
    private boolean isPortAvailable(int port) {
        // Binding succeeds only if nothing else holds the port, so true means the port was free at
        // the moment of the check.
        try {
            ServerSocket socket = new ServerSocket(port);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Save webserver port to persistent state
     */
    private void saveWebserverPort(int port) {
        // The port is kept in IDE persistent state so other parts of the plugin can find the
        // server; failures are logged and do not stop startup.
        try {
            CodeElfPersistentState persistentState = CodeElfPersistentState.getInstance();
            persistentState.webserverPort = port;
            log.info("Webserver port {} saved to CodeElfPersistentState for IDE: {}", port, ideType);
        } catch (Exception e) {
            log.error("Failed to save webserver port to CodeElfPersistentState", e);
        }
    }

    /**
     * Clean up when plugin is disposed
     */
    public void stop() {
        // stop shares processLock with init and restartWebServer, so shutdown cannot interleave
        // with a start in progress.
        log.info("webserver dispose");
        // Kill first, then cleanupResources stops the health check, shuts down the output readers,
        // deletes the binary and resets the running state.
        processLock.lock();
        try {
            log.info("Stopping webserver...");
            // Force stop process when plugin is dispose
            forceKillWebServerProcess();
            
            // Clean up resources
            cleanupResources();

            // Update configuration file if app is closing
            if (configFile != null && configFile.exists()) {
                // The config file is rewritten with the last port, so the next IDE session prefers
                // the same port while it is free.
                try {
                    Properties props = new Properties();
                    try (java.io.FileInputStream fis = new java.io.FileInputStream(configFile)) {
                        props.load(fis);
                        
                        // Update port
                        props.setProperty(CONFIG_KEY_PORT, String.valueOf(assignedPort));
                        
                        // Clear PID since process is stopped
                        if (webServerProcess != null) {
                            props.remove(CONFIG_KEY_PID);
                        } else {
                            props.setProperty(CONFIG_KEY_PID, "0");
                        }
                        
                        try (FileWriter writer = new FileWriter(configFile)) {
                            props.store(writer, 
                                "# CodeMate WebServer Configuration\n" + 
                                "# IDE Type: " + ideType + "\n" + 
                                "# Generated: " + new java.util.Date() + "\n" + 
                                "# Do not modify this file manually");
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to update config file on app closing for IDE: {}", ideType, e);
                }
            }

            // Clean project init flag
            CodeElfPersistentState.getInstance().getProjectInitFlag().clear();
        } finally {
            processLock.unlock();
        }
    }

    /**
     * 安全记录日志，防止日志记录失败导致崩溃
     */
    private void safeLog(String level, String message, Throwable t) {
        // Levels are matched case-insensitively; an unknown level logs at info, and a failure
        // inside the logger is retried with a fixed plain-text format.
        try {
            switch (level.toLowerCase(Locale.ROOT)) {
                case "error":
                    if (t != null) {
                        log.error(message, t);
                    } else {
                        log.error(message);
                    }
                    break;
                case "warn":
                    log.warn(message, t);
                    break;
                case "info":
                    log.info(message, t);
                    break;
                case "debug":
                    log.debug(message, t);
                    break;
                default:
                    log.info(message);
                    break;
            }
        } catch (Exception logEx) {
            // 如果日志记录失败，使用简化格式再次记录
            switch (level.toLowerCase(Locale.ROOT)) {
                case "error":
                    log.error("[ERROR] AgentKernelListener: {}", message);
                    if (t != null) {
                        t.printStackTrace(System.err);
                    }
                    break;
                case "warn":
                    log.warn("[WARN] AgentKernelListener: {}", message);
                    break;
                case "info":
                    log.info("[INFO] AgentKernelListener: {}", message);
                    break;
                case "debug":
                    break;
                default:
                    log.info("[LOG] AgentKernelListener: {}", message);
                    break;
            }
            if (t != null) {
                log.error("logEx error!", logEx);
            }
        }
    }

    /**
     * 根据监听的端口获取进程的pid
     */
    private static int getPidByPort(int port) {
        // Both lookups return 0 when no listener is found or the command fails, so callers treat 0
        // as "unknown".
        if (PlatformUtils.isWindows()) {
            return getPidByPortWindows(port);
        }
        return getPidByPortUnix(port);
    }

    /**
     * Windows 平台：通过 powershell.exe 命令查找进程 PID
     *
     * @param port 要查询的端口号
     * @return 监听该端口的进程 PID，未找到返回 0
     */
    private static int getPidByPortWindows(int port) {
        BufferedReader reader = null;
        try {
            // PowerShell prints the owning process ids of listening sockets on that local port;
            // only the first output line is read, so with several owners the first one wins.
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                    "(Get-NetTCPConnection -LocalPort " + port + " -State Listen -ErrorAction SilentlyContinue).OwningProcess");
            Process process = pb.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

            String line = reader.readLine();

            if (line != null && !line.trim().isEmpty()) {
                int pid;
                try {
                    pid = Integer.parseInt(line.trim());
                    log.info("Found process with PID " + pid + " listening on port " + port);
                    return pid;

                } catch (NumberFormatException e) {
                    log.error("Querying the process failed: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Failed to execute powershell.exe to query process information: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.info("Failed to close BufferedReader: " + e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * Unix/Linux/macOS 平台：通过 lsof 命令查找进程 PID
     *
     * @param port 要查询的端口号
     * @return 监听该端口的进程 PID，未找到返回 0
     */
    private static int getPidByPortUnix(int port) {
        BufferedReader reader = null;
        try {
            // -t: 只输出 PID
            // -i: 指定 Internet 连接
            // -sTCP:LISTEN: 仅匹配 TCP LISTEN 状态的连接
            ProcessBuilder pb = new ProcessBuilder("lsof", "-t", "-iTCP:" + port, "-sTCP:LISTEN");
            // Errors are merged into the output, so error text appears as non-numeric lines that
            // fail parsing below and are skipped.
            pb.redirectErrorStream(true); // 合并错误流，便于捕获异常输出
            // lsof -t prints one PID per line for processes listening on the port; the first one
            // that is not this JVM is returned.
            Process process = pb.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    int pid = Integer.parseInt(line);
                    long currentJvmPid = ProcessHandle.current().pid();
                    // The IDE's own JVM is skipped so it is never mistaken for the webserver.
                    if (pid == currentJvmPid) {
                        log.info("Skipping current JVM PID {} for port {}", pid, port);
                        continue;
                    }
                    log.info("Found process with PID " + pid + " listening on port " + port);
                    return pid;
                } catch (NumberFormatException e) {
                    // 非纯数字行（可能为错误信息），继续读取
                    log.error("Querying the process failed: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Failed to execute lsof to query process information: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.info("Failed to close BufferedReader: " + e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * Stop webserver process
     */
    private void stopWebServerProcess() {
        // Used only by restartWebServer; there is nothing to stop when this instance did not spawn
        // the current process.
        if (webServerProcess == null) {
            return;
        }

        try {
            // getPid refreshes the pid field from the port owner, retrying up to three times with
            // 3-second pauses while nothing answers.
            getPid();
            if (pid <= 0) {
                // When no pid was found, the port owner is looked up once more and its name is
                // checked; a name that does not match the extracted binary aborts the stop so that
                // unrelated programs are not killed.
                pid = getPidByPort(assignedPort);
                // 杀进程前进行进程名校验
                String processName = getProcessNameByPid(pid);
                if (StringUtils.isNotBlank(processName)) {
                    if (!validateProcessName(processName, webServerFile)) {
                        return;
                    }
                }
            }

            // killProcessTree returns false for a pid of 0 or below, so the Java handle's
            // destroyForcibly becomes the fallback.
            boolean killResult = killProcessTree(pid);
            if (!killResult) {
                // 兜底用Java方法杀进程
                log.warn("Failed to kill process tree via OS command, falling back to destroyForcibly");
                webServerProcess.destroyForcibly();
            }

            // 等待进程结束
            boolean terminated = webServerProcess.waitFor(PROCESS_KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // waitFor on the spawned handle gives up after 5 seconds; destroyForcibly then ends
            // only the direct child through the JVM.
            if (!terminated) {
                // 兜底用Java方法杀进程
                log.warn("[stopWebServerProcess] did not terminate gracefully, forcing kill");
                webServerProcess.destroyForcibly();
            } else {
                log.info("[stopWebServerProcess] webserver stopped successfully, exitCode={}",
                        webServerProcess.exitValue());
            }
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for webserver to stop", e);
            // The interrupt status is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Error stopping webserver", e);
            webServerProcess.destroyForcibly();
        }
    }

    /**
     * Force stop webserver process
     */
    private void forceKillWebServerProcess() {
        // Nothing is killed when isRunning is false, even if an adopted or earlier server still
        // listens on the port.
        if (!isRunning.get()) {
            log.info("webserver is not running, nothing to stop");
            return;
        }

        // If we have a process object, try to stop it first
        if (webServerProcess != null) {
            try {
                // Same approach as stopWebServerProcess: find the pid by port, kill the whole tree
                // with an OS command, and wait up to 5 seconds on the Java handle.
                getPid();
                boolean killResult = killProcessTree(pid);
                if (!killResult) {
                    // 兜底用Java方法杀进程
                    log.warn("Failed to kill process tree via OS command, falling back to destroyForcibly");
                    webServerProcess.destroyForcibly();
                }

                // Wait for process to terminate with timeout
                boolean terminated = webServerProcess.waitFor(PROCESS_KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (!terminated) {
                    log.warn("webserver did not terminate gracefully within {} seconds, forcing kill",
                            PROCESS_KILL_TIMEOUT_SECONDS);
                    webServerProcess.destroyForcibly();
                } else {
                    log.info("webserver stopped successfully");
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for webserver to stop", e);
                webServerProcess.destroyForcibly();
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("Error stopping webserver", e);
                webServerProcess.destroyForcibly();
            }
        }

        // After the usual stop attempt, verify the PID has actually stopped
        if (pid > 0 && isProcessRunningByPid(pid)) {
            // Up to three checks follow, one each for the cached pid, the pid from the config file
            // and the current port owner, and every one still alive gets an OS-level force kill;
            // this covers servers adopted from an earlier session that have no Java handle.
            log.warn("Process {} still running after destroyForcibly, using OS command to force kill", pid);
            forceKillByPid(pid);
        }

        // Double check using saved PID
        if (savedPid > 0 && isProcessRunningByPid(savedPid)) {
            log.warn("Saved process {} still running, using OS command to force kill", savedPid);
            forceKillByPid(savedPid);
        }

        // Final check by port
        int currentPid = getPidByPort(assignedPort);
        // This local shadows the currentPid field and holds whatever process is listening on
        // assignedPort after the earlier kills.
        if (currentPid > 0 && isProcessRunningByPid(currentPid)) {
            log.warn("Found running webserver process with PID {}, forcing kill", currentPid);
            forceKillByPid(currentPid);
        }

        // Mark as not running
        isRunning.set(false);
    }

    /**
     * Force terminate process by PID using OS command
     */
    private void forceKillByPid(long pid) {
        // Windows uses taskkill with /T to include child processes, other systems send SIGKILL to
        // the single pid; the command gets 5 seconds to finish.
        ProcessBuilder pb = null;
        if (PlatformUtils.isWindows()) {
            pb = new ProcessBuilder("taskkill", "/T", "/F", "/PID", String.valueOf(pid));
        } else {
            pb = new ProcessBuilder("kill", "-9", String.valueOf(pid));
        }

        Process killProcess = null;
        boolean completed = false;
        try {
            log.info("[forceKillByPid] Force killing process: pid = {}", pid);
            killProcess = pb.redirectErrorStream(true).start();
            completed = killProcess.waitFor(PROCESS_KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!completed) {
                killProcess.destroyForcibly();
            }

            // 消费输出，避免阻塞
            StreamConsumer outputConsumer = new StreamConsumer(killProcess.getInputStream());
            // The kill command's merged output is drained on a separate thread, and join waits
            // until it reaches end of stream.
            outputConsumer.start();

            int exitCode = killProcess.exitValue();
            // 等待输出完成
            outputConsumer.join();
            log.info("[forceKillByPid] Force kill result for PID {}: exitCode = {}", pid, exitCode);

        } catch (Exception e) {
            log.error("[forceKillByPid] Failed to force kill process {}: {}", pid, e.getMessage());
        }
    }

    /**
     * 通过系统命令杀进程
     * @param pid 要结束的进程树的根进程pid
     * @return 命令是否执行成功
     */
    private boolean killProcessTree(long pid) {
        // Returns true only when the kill command finished within 5 seconds with an accepted exit
        // code; callers treat false as a signal to use destroyForcibly.
        if (pid <= 0) {
            log.warn("[killProcessTree]Invalid pid {}, skipping kill", pid);
            return false;
        }
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);

        // 根据操作系统选择杀进程树的命令
        ProcessBuilder pb;
        if (os.contains("win")) {
            pb = new ProcessBuilder("taskkill", "/T", "/F", "/PID", String.valueOf(pid));
        } else {
            // The shell function walks children depth-first with pgrep -P and sends SIGTERM to
            // each child before its parent, so descendants are not left orphaned when the root
            // exits.
            pb = new ProcessBuilder("sh", "-c",
                    "kill_tree() { " +
                            "local p=$1; " +
                            "for c in $(pgrep -P $p); do kill_tree $c; done; " +
                            "kill -TERM $p; " +
                            "}; " +
                            "kill_tree " + pid);
        }
        Process killProcess = null;
        try {
            log.warn("[killProcessTree]Ready to kill process: pid = {}", pid);
            killProcess = pb.redirectErrorStream(true).start();

            // 等待命令完成
            boolean completed = killProcess.waitFor(PROCESS_KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            log.info("[killProcessTree]Kill process end, pid = {}, completed = {}", pid, completed);
            if (!completed) {
                killProcess.destroyForcibly();
                return false;
            }
            // 消费输出，避免阻塞
            StreamConsumer outputConsumer = new StreamConsumer(killProcess.getInputStream());
            outputConsumer.start();

            // Exit code 0 counts as success everywhere, and on Windows 128 is accepted as well.
            int exitCode = killProcess.exitValue();
            // 等待输出完成
            outputConsumer.join();

            // 根据操作系统类型，接受不同的退出代码
            return exitCode == 0 || (os.contains("win") && exitCode == 128);
        } catch (Exception e) {
            log.warn("[killProcessTree]Failed to execute OS kill command for PID {}: {} (exception type: {})", pid, e.getMessage(), e.getClass().getName());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /**
     * Reads a stream byte by byte until end of stream and logs each byte at debug level; the kill
     * helpers use it to drain a child process's output.
     */
    static class StreamConsumer extends Thread {
        InputStream is;

        StreamConsumer(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            try {
                int result;
                while ((result = is.read()) != -1) {
                    byte data = (byte) result;
                    handleData(data);
                }
            } catch (IOException ex) {
                log.error("Error reading from stream", ex);
            }
        }

        /**
         * 处理读取到的数据
         */
        private void handleData(byte data) {
            log.debug("[StreamConsumer]Received byte: {}", data);
        }
    }

    /**
     * Start thread to read process output
     */
    private void startProcessOutputReader(Process process) {
        // One two-thread daemon pool is reused across restarts until cleanupResources shuts it
        // down; daemon threads do not keep the JVM alive.
        if (outputExecutor == null || outputExecutor.isShutdown()) {
            outputExecutor = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "WebServer-Output-Reader");
                t.setDaemon(true);
                return t;
            });
        }

        // 用线程池处理两种流，避免阻塞主线程
        // Read standard output
        outputExecutor.submit(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.debug("webserver output: {}",
                            StringUtils.isNotBlank(line) ? line.substring(0, Math.min(line.length(), 10)) + "***" : line + "***");
                }
            } catch (IOException e) {
                // Read errors after the process has exited are expected when the pipe closes, so
                // only errors while it is alive are logged.
                if (process.isAlive()) {
                    log.error("Error reading webserver stdout", e);
                }
            }
        });

        // Read error output
        outputExecutor.submit(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.warn("webserver error: {}", line);
                }
            } catch (IOException e) {
                if (process.isAlive()) {
                    log.error("Error reading webserver stderr", e);
                }
            }
        });
    }

    /**
     * Check if the process with specified PID is still running
     *
     * @param pid Process ID
     * @return true if process is still running, false otherwise
     */
    private boolean isProcessRunningByPid(long pid) {
        // An absent handle, or one for a process that has exited, counts as not running.
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        return handle.isPresent() && handle.get().isAlive();
    }

    /**
     * Handle unexpected process exit for webserver
     */
    private void handleUnexpectedProcessExit() {
        log.info("Handling unexpected process exit for webserver");
    }

    /**
     * Clean up resources
     */
    private void cleanupResources() {

        // The health check is stopped first so it cannot restart the server while resources are
        // torn down.
        stopHealthCheck();

        // Shut down output reader thread pool
        if (outputExecutor != null && !outputExecutor.isShutdown()) {
            outputExecutor.shutdownNow();
            try {
                if (!outputExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("Output executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for output executor termination", e);
                Thread.currentThread().interrupt();
            }
            outputExecutor = null;
        }

        // Deletes the extracted binary; assignedPort stays set so the config file written by stop
        // records it.
        cleanupTempFile();

        // Reset state (do not reset assignedPort, used for restart)
        webServerProcess = null;
        isRunning.set(false);
        restartAttempts = 0;
    }

    /**
     * Deletion is tried up to MAX_RESTART_ATTEMPTS (3) times, 100 ms apart, since a binary that
     * just exited may still be locked briefly; an interrupt ends the retries early.
     */
    private void cleanupTempFile() {
        if (webServerFile == null) {
            return;
        }

        Path exePath = webServerFile.toPath();
        Path parentDir = exePath.getParent();

        // Try to delete temporary file
        boolean exeDeleted = false;
        for (int i = 0; i < MAX_RESTART_ATTEMPTS; i++) {
            try {
                if (Files.exists(exePath)) {
                    Files.delete(exePath);
                    log.debug("Temporary webserver deleted: {}", exePath);
                }
                exeDeleted = true;
                break;
            } catch (IOException e) {
                log.debug("Attempt {} to delete {} failed: {}", i + 1, exePath, e.toString());
                if (i < MAX_RESTART_ATTEMPTS - 1) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        // If temporary file is successfully deleted, try deleting temporary directory
        if (exeDeleted && parentDir != null && Files.exists(parentDir)) {
            // Files.delete succeeds on a directory only when it is empty, so the folder stays if
            // other files remain in it.
            try {
                Files.delete(parentDir);
                log.debug("Temporary directory deleted: {}", parentDir);
            } catch (IOException e) {
                log.debug("Failed to delete temporary directory {}: {}", parentDir,  e.toString());
            }
        }

        // If file cleanup fails, register cleanup on JVM exit
        if (!exeDeleted && Files.exists(exePath)) {
            // When every attempt failed, deletion is deferred to JVM exit for both the binary and
            // its folder.
            exePath.toFile().deleteOnExit();
            if (parentDir != null && Files.exists(parentDir)) {
                parentDir.toFile().deleteOnExit();
            }
            log.debug("Registered deleteOnExit for: {}", exePath);
        }
    }

    /**
     * Start health check monitoring
     */
    private void startHealthCheck() {
        // A new scheduler is created only when none exists or the old one was shut down, so
        // repeated calls never stack schedules; with fixed delay, the next check runs 10 seconds
        // after the previous one ends.
        if (healthCheckExecutor == null || healthCheckExecutor.isShutdown()) {
            healthCheckExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "WebServer-Health-Check");
                t.setDaemon(true);
                return t;
            });

            healthCheckExecutor.scheduleWithFixedDelay(
                    this::performHealthCheck,
                    HEALTH_CHECK_INTERVAL_SECONDS,
                    HEALTH_CHECK_INTERVAL_SECONDS,
                    TimeUnit.SECONDS
            );

            log.info("Health check monitoring started");
        }
    }

    /**
     * Stop health check monitoring
     */
    private void stopHealthCheck() {
        // shutdownNow interrupts a check in progress; the field is cleared so the next
        // startHealthCheck builds a fresh scheduler.
        if (healthCheckExecutor != null && !healthCheckExecutor.isShutdown()) {
            healthCheckExecutor.shutdownNow();
            try {
                if (!healthCheckExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("Health check executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for health check executor termination", e);
            }
            healthCheckExecutor = null;
            log.info("Health check monitoring stopped");
        }
    }

    /**
     * 从资源中取出 omo.zip 并解压到用户目录
     */
    private void extractOmoFromResources() {
        InputStream inputStream = null;
        try {
            // A missing omo.zip is only logged; webserver startup continues without it.
            inputStream = AgentKernelListener.class.getResourceAsStream(OMO_PATH);
            if (inputStream == null) {
                log.error("[omo]omo.zip not found in resources at: {}", OMO_PATH);
                return;
            }

            // 保持和当前插件相同的路径
            String userHome = System.getProperty("user.home");
            File omoDir = new File(userHome, VersionUtil.getProjectLevelRootName() + "/omo-" + PluginInfoUtils.getIdeaVersion());
            if (!omoDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                omoDir.mkdirs();
            }

            Path omoDirPath = Paths.get(omoDir.getCanonicalPath());
            // The folder is named per IDE build version and its old top-level files are removed
            // before the new archive is copied in.
            clearDirectory(omoDirPath);

            Path tempZipFile = omoDirPath.resolve("omo_temp.zip");
            Files.copy(inputStream, tempZipFile, StandardCopyOption.REPLACE_EXISTING);
            // The path is published before unzipping, so getOmoIndexFilePath points at this folder
            // even if extraction fails.
            AgentKernelListener.omoTempDirPath = omoDirPath.toAbsolutePath().toString();

            // The archive is first copied to omo_temp.zip because ZipFile needs a file on disk
            // rather than a resource stream; the temporary copy is deleted afterwards.
            unzip(tempZipFile, omoDirPath);

            Files.deleteIfExists(tempZipFile);
            log.info("omo.zip extracted successfully to: {}", omoDirPath);

        } catch (IOException e) {
            log.error("Failed to extract omo.zip from resources", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.warn("Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * unzip the file path
     * @param zipFilePath zip file to unzip
     * @param targetDir directory to unzip into
     * @throws IOException declared for callers; failures are logged
     */
    private void unzip(Path zipFilePath, Path targetDir) throws IOException {
        // Entry names are decoded as GBK; any failure, including a rejected entry, is caught below
        // and only logged, so the entries processed before it stay on disk.
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile(), Charset.forName("GBK"))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Normalizing then checking the prefix keeps every entry inside targetDir, e.g.
                // with target /home/u/omo the entry "../a.js" resolves to /home/u/a.js and is
                // rejected.
                Path resolvedPath = targetDir.resolve(entry.getName()).normalize();
                // check unzip path prefix
                if (!resolvedPath.startsWith(targetDir)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }
                // Directory entries are created as folders; file entries first create their parent
                // folders because an archive may omit separate directory entries.
                if (entry.isDirectory()) {
                    Files.createDirectories(resolvedPath);
                } else {
                    // 确保父目录存在
                    Files.createDirectories(resolvedPath.getParent());
                    try (InputStream is = zipFile.getInputStream(entry)) {
                        Files.copy(is, resolvedPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            log.info("unzip file success");
        } catch (Exception e) {
            // Only a warning is logged here, so extractOmoFromResources still reports success
            // afterwards.
            log.warn("unzip file failed");
        }
    }

    /**
     * Perform health check and restart WebServer
     */
    private void performHealthCheck() {
        // A failed init() sets INIT_READY to false and relies on this scheduled task to retry.
        // The flag is set back to true before each retry, and init() clears it again if it fails.
        if (INIT_READY.compareAndSet(false, true)) {
            // init runs on the health-check thread here; it may set INIT_READY back to false and
            // call startHealthCheck, which leaves the existing scheduler in place.
            init();
        }
        // Probes are skipped while no server is running, e.g. after a failed init or after an
        // environment failure stopped the retries.
        if (!isRunning.get()) {
            return;
        }
        
        // The heartbeat check runs after the port probe and may restart the server by itself,
        // independent of the probe result.
        boolean isHealthy = checkHealth();
        checkHeartbeatSuspend();

        if (isHealthy) {
            // compareAndSet lets only the first healthy check after a failure-driven restart push
            // MCP URLs to the kernel.
            if (refreshOnce.compareAndSet(true, false)) {
                Arrays.stream(ProjectManager.getInstance().getOpenProjects()).forEach(McpUrlUtil::refreshMCPToKernel);
                log.debug("WebServer restart, refresh mcp success.");
            }
            // Runs on every healthy check, i.e. every 10 seconds, for every open project.
            batchInitKernelEvent("CodeAgent");
            log.debug("WebServer health check passed");
            restartAttempts = 0; // Reset restart counter
        } else {
            // The count grows by one per failed probe; it is not reset by restartWebServer.
            restartAttempts++;
            log.warn("WebServer health check failed, attempt restart ({}/{}), webServerProcess={}",
                    restartAttempts, MAX_RESTART_ATTEMPTS,
                    webServerProcess != null ? "alive=" + webServerProcess.isAlive() + " pid=" + webServerProcess.pid() : "null");
        }
        
        // On the third consecutive failure and every failure after it, the server is restarted,
        // e.g. counts 3, 4 and 5 each trigger a restart until a check passes and resets the count.
        if (restartAttempts >= MAX_RESTART_ATTEMPTS) {
            log.info("WebServer health retry max restart");
            // 环境检查失败时停止重试并弹窗，不再重启内核
            KernelEnvironmentChecker.EnvironmentFailure failure = checkAndCacheEnvironmentFailure();
            // The environment is checked once and the result is cached; a reported failure stops
            // both the checks and the restarts, leaving the user a notification with a help link.
            if (failure != null) {
                notifyEnvironmentFailure(failure);
                stopHealthCheck();
                isRunning.set(false);
            } else {
                // Chats in progress are ended with an error message before the process is
                // replaced.
                ChatMessageManager.batchSendDoneMessage("error");
                refreshOnce.set(true);
                restartWebServer();
            }
        }

        // The exception telemetry is sent only when the count equals exactly 3, so a run of
        // failures reports once even though restarts continue.
        if (restartAttempts == MAX_RESTART_ATTEMPTS) {
            AttributesBuilder attributes = Attributes.builder()
                    .put("type", "process")
                    .put("detail", "WebServer health check failed")
                    .put("elapsed_time",System.currentTimeMillis() - startKernelTime);
            OtlpService.instance().handle("plugin.kernel.exception",
                    new OtlpContext().attributes(attributes), null);
        }
    }
    
    /**
     * Check WebServer health status
     * Combine process status check with port connectivity check
     */
    private boolean checkHealth() {
        // Returns false without throwing, including for an unset port of 0 or below, so
        // performHealthCheck simply counts one more failure.
        try {
            int port = this.assignedPort;
            if (port <= 0) {
                log.error("Invalid health check URL format, cannot extract port: {}", assignedPort);
                return false;
            }
            boolean isHealthy = isWebserverHealthy(port, false);
            if (isHealthy) {
                log.debug("WebServer is running - port {} is accessible", port);
                return true;
            } else {
                log.warn("WebServer health check failed - process not running or port {} not accessible", port);
                return false;
            }
        } catch (Exception e) {
            log.error("Health check failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Restart WebServer
     */
    public void restartWebServer() {
        // Public because checkHeartbeatSuspend and performHealthCheck trigger it from the
        // health-check thread.
        log.info("Restart WebServer!");
        // Resetting the heartbeat time to 0 makes checkHeartbeatSuspend ignore heartbeats until
        // the new server sends its first one.
        lastHeartbeatTime = 0L;
        // Stop current health check monitoring first
        stopHealthCheck();
        
        // When called from the health-check thread, the shutdownNow in stopHealthCheck interrupts
        // that same thread; clearing the flag keeps the sleeps and process waits below from ending
        // at once.
        Thread.interrupted(); // Clear interrupt flag
        
        processLock.lock();
        try {
            // Stop current process if exists
            if (webServerProcess != null) {
                // The old process is stopped before a port is chosen so that its port can be free
                // again for reuse.
                log.warn("Stopping old webserver process before restart, isAlive={}", webServerProcess.isAlive());
                stopWebServerProcess();
                // The cached pid is cleared so the next lookup finds the new process instead of
                // the killed one.
                this.pid = 0;
            }

            // Restart reuses the binary extracted by init; if it was deleted, the server is marked
            // stopped and the failure is left for the init retry path.
            if (webServerFile != null && webServerFile.exists()) {
                log.info("Starting new webserver process after attempt {}", restartAttempts);
                if (savedPort > 0 && !isPortAvailable(savedPort)) {
                    log.warn("restart Saved port {} is not available, assigning new port", savedPort);
                }
                // The port choice matches init: the saved port if free, otherwise a new
                // OS-assigned port of at least 10000.
                assignedPort = (savedPort > 0 && isPortAvailable(savedPort)) ? savedPort : getAvailablePort();
                if (assignedPort <= 0) {
                    log.error("restart Failed to find available port for webserver");
                    cleanupTempFile();
                    return;
                }
                log.info("restart Using webserver port: {}", assignedPort);
                // startWebServer sets isRunning, starts the output readers and session migration,
                // and generates a new password.
                startWebServer("restart");

                saveWebserverPort(assignedPort);

                // Save webserver port information
                saveWebserverConfigToFile();
                log.info("webserver restarted successfully on port: {}", assignedPort);

                // Shown only after a successful restart, so interrupted chats can be asked again.
                ChatMessageManager.showReAnswerAfterRestart();
            } else {
                log.error("webserver file missing at path: {}, cannot restart",
                        webServerFile != null ? webServerFile.getAbsolutePath() : "null");
                isRunning.set(false);
            }

            // Clean project init flag
            CodeElfPersistentState.getInstance().getProjectInitFlag().clear();

        } catch (Exception e) {
            // Any failure marks the server stopped and sets INIT_READY=false, so the next
            // scheduled check falls back to a full init.
            log.error("Failed to restart webserver after {} attempts", restartAttempts, e);
            isRunning.set(false);
            INIT_READY.set(false);
        } finally {
            // The lock is released before the scheduler is recreated; startHealthCheck builds a
            // new one here because stopHealthCheck cleared it at the start.
            processLock.unlock();
            // Restart health check after process restart is complete
            startHealthCheck();
        }
    }

    /**
     * Check environment and cache result to avoid repeated validation
     */
    private KernelEnvironmentChecker.EnvironmentFailure checkAndCacheEnvironmentFailure() {
        // Runs KernelEnvironmentChecker at most once per instance, whether it found a failure or
        // not.
        if (!environmentChecked) {
            environmentFailure = KernelEnvironmentChecker.getStartupFailure();
            environmentChecked = true;
        }
        return environmentFailure;
    }

    /**
     * 环境问题提示弹窗
     * @param failure 环境检查失败信息
     */
    private void notifyEnvironmentFailure(KernelEnvironmentChecker.EnvironmentFailure failure) {
        // The values are read before invokeLater so the notification needs only strings; it runs
        // on the UI thread and shows a persistent warning in every open, undisposed project.
        final String reason = failure.getReason();
        final String helpUrl = failure.getHelpUrl();
        ApplicationManager.getApplication().invokeLater(() -> {
            for (com.intellij.openapi.project.Project project : ProjectManager.getInstance().getOpenProjects()) {
                if (!project.isDisposed()) {
                    NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(), reason,
                            new NotificationAction(I18nBundle.message("kernel.start.fail.help.docs")) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                    BrowserUtil.browse(helpUrl);
                                }
                            });
                }
            }
        });
    }

    /**
     * The first poll runs 10 seconds after the start, then every 5 seconds until the server
     * reports healthy.
     */
    private void startSessionMigrate() {
        if (migrateSessionExecutor == null || migrateSessionExecutor.isShutdown()) {
            migrateSessionExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                return new Thread(r, "WebServer-Migrate-Session");
            });

            migrateSessionExecutor.scheduleWithFixedDelay(
                    this::migrateSession,
                    HEALTH_CHECK_INTERVAL_SECONDS,
                    MIGRATE_SESSION_INTERVAL_SECONDS,
                    TimeUnit.SECONDS
            );

            log.info("Health check monitoring started");
        }
    }

    /**
     * Called from inside migrateSession's own task; the field is cleared so the next start creates
     * a new poller.
     */
    private void stopMigrateSessionTask() {
        if (migrateSessionExecutor != null && !migrateSessionExecutor.isShutdown()) {
            migrateSessionExecutor.shutdownNow();
            try {
                if (!migrateSessionExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("migrate session executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for migrate session executor termination", e);
                Thread.currentThread().interrupt();
            }
            migrateSessionExecutor = null;
            log.info("migrate session monitoring stopped");
        }
    }

    /**
     * Polls the kernel's /global/health endpoint; migration runs only when the body contains
     * "healthy".
     */
    private void migrateSession() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());

        String response = null;
        try {
            response = OkHttpUtil.get(CodeAgentKernelService.getKernelServerAddress() +
                    "/global/health", header, null);
            // Session info is migrated locally first, then the old chat history folder is sent to
            // the kernel for import.
            if (response.contains("healthy")) {
                log.info("webserver is healthy.");
                ChatSessionUtil.migrateSessionInfoList();
                sessionMigrate();
            }
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
            }
        } catch (Exception e) {
            log.error("get webserver health failed. {}", e.getMessage());
        } finally {
            // The poller stops once a healthy response arrives, even if migration threw, so
            // migration is attempted once per start.
            if (response != null && response.contains("healthy")) {
                stopMigrateSessionTask();
            }
        }
    }

    /**
     * Posts one entry describing the old history store: its root directory, format "json" and
     * version "1.0".
     */
    private void sessionMigrate() {
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "insomnia/11.1.0");

            AgentInitInfo agentInitInfo = new AgentInitInfo();
            Map<String, String> map = new HashMap<>();
            map.put("directory", ChatSessionUtil.getHistoryRootName());
            map.put("type", "json");
            map.put("version", "1.0");
            List<Map<String, String>> oldVersionChat = new ArrayList<>();
            oldVersionChat.add(map);
            agentInitInfo.setOldVersionChat(oldVersionChat);

            // An "Unauthorized" body ends the call with an error log; any other result is only
            // logged.
            String result = OkHttpUtil.post(CodeAgentKernelService.getKernelServerAddress() + "/cag/session/migrate",
                    header, OkHttpUtil.getRequestBody(agentInitInfo));
            if (UNAUTHORIZED.equals(result)) {
                log.error("Authentication failed: {}", result);
                return;
            }
            log.info("sessionMigrate result :{}", result);
        } catch (Exception e) {
            log.error("sessionMigrate error : ", e);
        }
    }

    /**
     * Get current IDE type for file naming
     */
    private String getIDEType() {
        // Checks known JetBrains products in order and falls back to the IDE product name for
        // others; the value names the config file and appears in log lines.
        if (PluginInfoUtils.isIDEAVersion()) {
            return "IDEA";
        } else if (PluginInfoUtils.isPyCharmVersion()) {
            return "PyCharm";
        } else if (PluginInfoUtils.isCLionVersion()) {
            return "CLion";
        } else if (PluginInfoUtils.isGoVersion()) {
            return "GoLand";
        } else if (PluginInfoUtils.isPhpStormVersion()) {
            return "PhpStorm";
        } else if (PluginInfoUtils.isRubyMineVersion()) {
            return "RubyMine";
        } else if (PluginInfoUtils.isWebstormVersion()) {
            return "WebStorm";
        } else {
            return CommonUtil.getIdeProductName();
        }
    }

    
    /**
     * Read webserver port and PID from configuration file
     */
    private void readWebserverConfigFromFile() {
        // Reads the port and pid recorded for this IDE type, IDE build and plugin version; a
        // missing or empty file leaves them at 0, so init starts a new server.
        try {
            // Build configuration file path
            String userHome = System.getProperty("user.home");
            File codemateDir = new File(userHome, VersionUtil.getProjectLevelRootName());
            if (!codemateDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                codemateDir.mkdirs();
            }

            // webserver_${idea/pycharm...}_${ide版本号}_${插件版本号}.properties
            String configFileName = WEBSERVER_CONFIG_PREFIX + "_" + ideType.toLowerCase(Locale.ROOT) + "_"
                    + PluginInfoUtils.getIdeaVersion() + "_" + CommonUtil.getPluginVersion() + WEBSERVER_CONFIG_SUFFIX;
            // The file name has the form webserver_<ide type>_<ide version>_<plugin
            // version>.properties, e.g. webserver_idea_<ide version>_<plugin version>.properties
            // for IDEA.
            this.configFile = new File(codemateDir, configFileName);
            if (configFile.exists() && configFile.length() > 0) {
                Properties props = new Properties();
                try (java.io.FileInputStream fis = new java.io.FileInputStream(configFile)) {
                    props.load(fis);
                    this.filePort = parseIntWithDefault(props.getProperty(CONFIG_KEY_PORT), 0);
                    this.savedPid = parseLongWithDefault(props.getProperty(CONFIG_KEY_PID), 0);
                    // savedPort starts as the file value but, unlike filePort, can later be reset
                    // to 0 when a foreign process holds that port.
                    this.savedPort = filePort;
                }
            }

        } catch (Exception e) {
            log.error("Failed to read webserver config from file for IDE: {}", ideType, e);
        }
    }
    
    /**
     * Save webserver port and PID to configuration file
     */
    private void saveWebserverConfigToFile() {
        // Writes to the same file name that readWebserverConfigFromFile uses, so the next IDE
        // session can adopt this server.
        try {
            // Build configuration file path
            String userHome = System.getProperty("user.home");
            File codemateDir = new File(userHome, VersionUtil.getProjectLevelRootName());
            if (!codemateDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                codemateDir.mkdirs();
            }
            
            String configFileName = WEBSERVER_CONFIG_PREFIX + "_" + ideType.toLowerCase(Locale.ROOT) + "_"
                    + PluginInfoUtils.getIdeaVersion() + "_" + CommonUtil.getPluginVersion() + WEBSERVER_CONFIG_SUFFIX;
            configFile = new File(codemateDir, configFileName);

            // Create properties object
            Properties props = new Properties();
            props.setProperty(CONFIG_KEY_PORT, String.valueOf(assignedPort));

            // webServerProcess 为 null 时无法获取进程id，记录为 0
            if (webServerProcess != null) {
                // getPid may block up to about 9 seconds while the new server is still binding its
                // port, and a pid of 0 is written if it never appears.
                getPid();
                log.info("webServerProcess not null: " + this.pid);
                props.setProperty(CONFIG_KEY_PID, String.valueOf(this.pid));
            } else {
                log.info("webServerProcess is null");
                props.setProperty(CONFIG_KEY_PID, "0");
            }
            
            // Write to file
            try (FileWriter writer = new FileWriter(configFile)) {
                // Properties.store writes the comment block first and then the port and pid
                // entries.
                props.store(writer, 
                    "# CodeMate WebServer Configuration\n" + 
                    "# IDE Type: " + ideType + "\n" + 
                    "# Generated: " + new java.util.Date() + "\n" + 
                    "# Do not modify this file manually");
                log.info("WebServer config for {} saved to file: {}", ideType, configFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error("Failed to save webserver config to file for IDE: {}", ideType, e);
        }
    }

    /**
     * Looks up the port owner once, then retries up to three times with 3-second sleeps while it
     * is 0, so it can block for about 9 seconds; an interrupted sleep is only logged and the loop
     * goes on.
     */
    private int getPid() {
        this.pid = getPidByPort(assignedPort);
        int count = 0;
        while (pid == 0 && count < 3) {
            count++;
            log.warn("saveWebserverConfigToFile pid 0 !");
            // 等待 3 秒
            try {
                Thread.sleep(3000);
            } catch (InterruptedException exception) {
                log.warn("sleep error ! msg: {}", exception.getMessage());
            }
            pid = getPidByPort(assignedPort);
        }
        return pid;
    }

    /**
     * Check if the webserver process is running and if the port is accessible
     * Combines process status check with port accessibility check
     * 
     * @param port The port number to check
     * @param isRetry whether to retry the process name check several times
     * @return true if the process is running and the port is accessible, false otherwise
     */
    private boolean isWebserverHealthy(int port, boolean isRetry) {
        // First, check if the port is accessible (initial basic check)
        boolean portAccessible = isPortAccessible(port);
        // An unreachable port fails at once; the pid and name checks run only when something
        // accepts connections.
        if (!portAccessible) {
            log.warn("WebServer port {} is not accessible", port);
        } else {
            // Now check if the process on the port is the webserver
            if (pid == 0) {
                // The pid is looked up only while the cached value is 0, so later checks reuse the
                // pid found earlier.
                this.pid = getPidByPort(port);
                log.info("isWebserverHealthy port : {}, pid: {}", port, pid);
            }

            // With no pid found, a port that answers is taken as healthy without a name check.
            if (pid != 0) {
                // When adopting at init, the name check is tried up to three times with 300 ms
                // pauses; it returns as soon as one attempt passes.
                if (isRetry) {
                    for (int count = 0; count < 3; count++) {
                        portAccessible = isPortAccessible(port, portAccessible);
                        if (portAccessible) {
                            return portAccessible;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            log.warn("isWebserverHealthy sleep error! msg: {}", e.getMessage());
                        }
                    }
                } else {
                    // Health-check probes run the name check once.
                    portAccessible = isPortAccessible(port, portAccessible);
                }
            }
        }
        return portAccessible;
    }

    /**
     * A blank or failed name lookup counts as a match, so only a clearly different process name
     * marks the port unhealthy.
     */
    private boolean isPortAccessible(int port, boolean portAccessible) {
        String processName = getProcessNameByPid(pid);
        if (StringUtils.isNotBlank(processName)) {
            if (!validateProcessName(processName, webServerFile)) {
                portAccessible = false;
                log.warn("Process in port {} is not webserver, process name: {}", port, processName);
                // On the failure that will make the count reach the restart limit, e.g.
                // restartAttempts=2, the pid and both ports are zeroed so the coming restart asks
                // the OS for a new port.
                if (restartAttempts + 1 >= MAX_RESTART_ATTEMPTS) {
                    this.pid = 0;
                    // 重置端口，下次重启时分配新端口
                    savedPort = 0;
                    assignedPort = savedPort;
                    log.error("Process is not webserver, reset port!");
                }
            }
        }
        return portAccessible;
    }

    /**
     * Check if the port is accessible
     * 
     * @param port The port to check
     * @return true if the port is accessible, false otherwise
     */
    private boolean isPortAccessible(int port) {
        // Opens a TCP connection to localhost with a 1-second connect timeout; any IO error,
        // including a refused or timed-out connection, means not accessible.
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(1000); // 1 second timeout
            socket.connect(new InetSocketAddress("localhost", port), 1000); // 1 second connection timeout
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parse integer value with default
     */
    private int parseIntWithDefault(String value, int defaultValue) {
        // Null, blank or non-numeric values give the default, e.g. " 23456 " parses to 23456 and
        // "abc" yields 0 when 0 is the default.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.warn("Failed to parse integer value: {}", value);
            return defaultValue;
        }
    }

    /**
     * Parse long value with default
     */
    private long parseLongWithDefault(String value, long defaultValue) {
        // Same rules as parseIntWithDefault, used for the pid, which is stored as a long.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            log.warn("Failed to parse long value: {}", value);
            return defaultValue;
        }
    }

    /**
     * 根据pid获取进程名
     * @param pid 进程pid
     * @return 进程名称
     */
    private String getProcessNameByPid(int pid) {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);

        // Both variants return null when the lookup fails, times out or prints nothing, which
        // callers treat as "no name known".
        if (PlatformUtils.isWindows()) {
            return getProcessNameByPidWindows(pid);
        } else {
            // Unix-like 系统 (Linux, macOS 等)
            return getProcessNameByPidUnix(pid);
        }
    }

    /**
     * Windows 平台通过 PID 获取进程名
     * 使用 PowerShell Get-Process cmdlet 查询进程信息
     */
    String getProcessNameByPidWindows(int pid) {
        BufferedReader reader = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-Command",
                "(Get-Process -Id " + pid + ").ProcessName"
            );
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // 清除当前线程的中断标记，避免等待进程时被中断
            Thread.interrupted();
            // The lookup gets 3 seconds; on timeout the PowerShell process is destroyed and null
            // is returned.
            boolean finished = process.waitFor(3, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                log.warn("Windows PowerShell command timed out for PID {}", pid);
                return null;
            }
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                log.warn("Windows PowerShell command failed with exit code {} for PID {}", exitCode, pid);
                return null;
            }
            // Output is read only after the command has exited; all non-empty trimmed lines are
            // joined into one name.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    sb.append(line);
                }
            }
            String result = sb.toString().trim();
            if (!result.isEmpty()) {
                log.debug("Found Windows process name '{}' for PID {}", result, pid);
                return result;
            }
        } catch (Exception e) {
            log.error("Failed to get process name for PID {} on Windows: {}", pid, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.debug("Failed to close BufferedReader: {}", e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Unix-like 平台通过 PID 获取进程名
     * 使用 ps 命令查询进程信息
     */
    private String getProcessNameByPidUnix(int pid) {
        BufferedReader reader = null;
        try {
            // ps -o comm= prints the command name without a header; on macOS it may be a full
            // path, which validateProcessName trims.
            ProcessBuilder pb = new ProcessBuilder("ps", "-p", String.valueOf(pid), "-o", "comm=");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // 清除当前线程的中断标记，避免等待进程时被中断
            Thread.interrupted();
            boolean finished = process.waitFor(3, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                log.warn("Unix ps command timed out for PID {}", pid);
                return null;
            }
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                log.warn("Unix ps command failed with exit code {} for PID {}", exitCode, pid);
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
            // Only the first output line is used, and an empty one gives null.
            String processName = reader.readLine();
            if (processName != null) {
                processName = processName.trim();
                if (!processName.isEmpty()) {
                    log.debug("Found Unix process name '{}' for PID {}", processName, pid);
                    return processName;
                }
            }
        } catch (Exception e) {
            log.error("Failed to get process name for PID {} on Unix: {}", pid, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.debug("Failed to close BufferedReader: {}", e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * 验证进程名是否与 webserver 匹配
     *
     * @param processName 当前端口上运行的进程名
     * @param webServerFile webserver 文件对象
     * @return true 如果进程名匹配 webserver，false 否则
     */
    private boolean validateProcessName(String processName, File webServerFile) {
        if (processName == null || webServerFile == null) {
            return false;
        }

        // 从进程名中提取可执行文件名（去除路径）
        String actualName = processName;
        // Everything up to the last '/' is dropped so a full path from ps compares as a bare file
        // name.
        int lastSlash = processName.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < processName.length() - 1) {
            actualName = processName.substring(lastSlash + 1);
        }

        // 获取期望的进程名（不带扩展名，Windows下会去掉.exe）
        String expectedName = webServerFile.getName();
        // Windows process names lack the ".exe" extension, so it is removed from the expected file
        // name before comparing.
        if (PlatformUtils.isWindows() && expectedName.toLowerCase(Locale.ROOT).endsWith(".exe")) {
            expectedName = expectedName.substring(0, expectedName.length() - 4);
        }
        // Linux reports at most 15 characters of a command name.
        if (PlatformUtils.isLinux() && expectedName.length() > 15) {
            // Example on Linux: "webserver-1.0-98765" (19 characters) becomes "webserver-1.0-9",
            // and stripping the trailing "-9" leaves "webserver-1.0" on both sides.
            expectedName = expectedName.substring(0, 15);
        }

        // 比较进程名; the trailing timestamp is ignored, so a server extracted earlier still matches.
        boolean matched = actualName.replaceFirst("-\\d+$", "")
                .equalsIgnoreCase(expectedName.replaceFirst("-\\d+$", ""));
        // A match compares case-insensitively after a trailing "-<digits>" is removed from both
        // names, e.g. "webserver-1.0-111" matches an expected "webserver-1.0-98765".
        if (matched) {
            log.debug("Process name '{}' matches expected '{}'", actualName, expectedName);
        } else {
            log.warn("Process name '{}' does not match expected '{}'", actualName, expectedName);
        }
        return matched;
    }

    /**
     * 检测kernel心跳是否过期
     */
    public void checkHeartbeatSuspend() {
        // 初始值跳过心跳检测
        if (lastHeartbeatTime == 0L) {
            // A value of 0 means no heartbeat has arrived since start or the last restart, so no
            // timeout is measured.
            return;
        }
        long now = System.currentTimeMillis();
        long liveTime = now - lastHeartbeatTime;
        // Example: a last heartbeat 11 minutes ago gives 660 000 ms, which is at least 600 000, so
        // chats are ended and the server restarted; the restart resets the time to 0.
        if (liveTime >= SUSPEND_HEARTBEAT_TIME) {
            log.info("[Kernel heartbeat check] restart agent server");
            ChatMessageManager.batchSendDoneMessage("error");
            restartWebServer();
        }
    }


    /**
     * 内核启动时调用初始化参数
     */
    public static void batchInitKernelEvent(String agentId) {
        // Errors are caught and logged so a failure for one call does not break the health check
        // that invokes this every 10 seconds.
        try {
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            if (openProjects.length > 0) {
                Arrays.stream(openProjects).forEach(project -> ChatMessageManager.initKernelEvent(project, agentId));
            }
        } catch (Exception e) {
            log.error("batchInitKernelEvent failed :", e);
        }
    }
}

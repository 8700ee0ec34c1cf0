/*
 * Downloads and unpacks private Node.js or uv runtimes into a directory under the user's home, so
 * that MCP tools started with npx/npm or uvx/uv can run without a system install. A JSON tool
 * config is mapped to a runtime type by its command. installToolWithTempEnv then creates the root
 * directory, runs a cancellable background download that completes a future, blocks on that
 * future, and extracts the archive. The enum builds every path, archive name and URL from the OS,
 * CPU architecture and pinned version. Static flags record whether an install is running and
 * whether one was ever attempted; the public getters expose them.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolEnvInstallUtils {
    private static final Logger log = LoggerFactory.getLogger(ToolEnvInstallUtils.class);

    /**
     * Pinned version used in the Node archive name, in the temporary archive path and in the Node
     * base URL path segment.
     */
    private static final String NODEJS_VERSION = "20.18.1";
    private static final String UV_VERSION = "0.9.12";
    /**
     * One limit serves three purposes: the connect timeout, the read timeout and the overall
     * elapsed-time check in the copy loop, each as 180 × 1000 = 180000 ms.
     */
    private static final long DOWNLOAD_TIMEOUT_SECONDS = 180L;
    /**
     * Root directory for all downloaded archives and extracted runtimes; tar extracts directly
     * into it.
     */
    private static final String CODEMATE_DIR = System.getProperty("user.home") + File.separator + VersionUtil.getUserLevelRootName();
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    /**
     * OS detection is by substring of the lower-cased os.name, so "windows 11" sets IS_WINDOWS and
     * "mac os x" sets IS_MAC; only the aarch64 architecture string counts as ARM64.
     */
    private static final boolean IS_WINDOWS = OS_NAME.contains("win");
    private static final boolean IS_MAC = OS_NAME.contains("mac");
    private static final boolean IS_LINUX = OS_NAME.contains("nux");
    private static final boolean IS_ARM64 = ARCH.contains("aarch64");

    /**
     * Set for the duration of installToolWithTempEnv and cleared in its finally block; they are
     * only read through the getters.
     */
    private static boolean isNodeEnvInstalling = false;
    private static boolean isUVEnvInstalling = false;

    /**
     * Start true and become false once an install of that type is first attempted, whether or not
     * it succeeds.
     */
    private static boolean isNodeEnvFirstInstall = true;
    private static boolean isUVEnvFirstInstall = true;

    /**
     * Commands that select each runtime in getToolTypeByJson.
     */
    public static final List<String> NODE_TOOL_LIST = List.of("npx", "npm");
    public static final List<String> UV_TOOL_LIST = List.of("uvx", "uv");

    /**
     * Reads the "command" field of a tool's JSON config. For example, {"command":"npx"} yields
     * "node" and {"command":"uvx"} yields "uv".
     */
    public static String getToolTypeByJson(String json) {
        try {
            JSONObject obj = JSONObject.parseObject(json);
            String command = obj.getString("command");
            if (NODE_TOOL_LIST.contains(command)) {
                return MCPToolEnvType.NODEJS.getName();
            } else if (UV_TOOL_LIST.contains(command)) {
                return MCPToolEnvType.UV.getName();
            }
        } catch (Exception e) {
            log.error("get tool type by json failed: {}", e.getMessage());
        }
        // Reached for unknown commands, for a missing command and for any parse exception, so
        // callers receive an empty string rather than an error.
        return "";
    }

    /**
     * Returns (success, tool name). A null type returns (false, "") without touching any flags.
     */
    public static Pair<Boolean, String> installToolWithTempEnv(Project project, ToolEnvInstallUtils.MCPToolEnvType toolType) {
        if (toolType == ToolEnvInstallUtils.MCPToolEnvType.NODEJS) {
            // The first-install flag is cleared before the attempt, so a failed install still
            // counts as attempted.
            isNodeEnvFirstInstall = false;
        } else if (toolType == ToolEnvInstallUtils.MCPToolEnvType.UV){
            isUVEnvFirstInstall = false;
        } else {
            return new Pair<>(false, "");
        }
        // The finally block resets this flag on every exit path, including exceptions.
        setInstallStatus(toolType, true);

        try {
            // The root directory must exist before the background task opens the archive file for
            // writing and before tar extracts into it.
            createCodemateDirectory();
            CompletableFuture<Boolean> downloadFuture = downloadToolArchiveAsync(project, toolType);
            // Blocks the caller until the background task completes the future: true after a full
            // copy, false on cancel or on any download error.
            if (downloadFuture.get()) {
                log.info("{} install finish.", toolType.name);
                extractToolArchiveFile(toolType);
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("mpc.tool.install.finish", toolType.name), null);
                return new Pair<>(true, toolType.getName());
            } else {
                return new Pair<>(false, toolType.getName());
            }
        } catch (Exception e) {
            log.error("{} install fail: {}", toolType.name, e.getMessage());
            String errorLink = CommandLineUtils.getWikiUrlByCommandName(toolType == MCPToolEnvType.UV ? "uvx" : "npx");
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("mpc.tool.install.fail", toolType.name, errorLink), null);
            return new Pair<>(false, toolType.getName());
        } finally {
            // Runs after both the success return and the failure return.
            setInstallStatus(toolType, false);
        }
    }

    private static void setInstallStatus(MCPToolEnvType toolType, boolean installStatus) {
        if (toolType == MCPToolEnvType.NODEJS) {
            isNodeEnvInstalling = installStatus;
        } else if (toolType == MCPToolEnvType.UV){
            isUVEnvInstalling = installStatus;
        }
    }

    /**
     * createDirectories also creates any missing parents of the root directory.
     */
    private static void createCodemateDirectory() throws IOException {
        Path codematePath = Paths.get(CODEMATE_DIR);
        if (!Files.exists(codematePath)) {
            Files.createDirectories(codematePath);
        }
    }

    /**
     * The returned future is completed from the background task. The caller waits on it, so every
     * exit path of run() completes it.
     */
    private static CompletableFuture<Boolean> downloadToolArchiveAsync(Project project, ToolEnvInstallUtils.MCPToolEnvType toolType) {
        String archiveExtension = toolType.getArchiveExtension();
        File archiveFile = new File(toolType.getTempArchivePath() + "." + archiveExtension);
        // A leftover archive from an earlier attempt is deleted first. A failed delete is only
        // logged; the FileOutputStream below then overwrites the file anyway.
        if (archiveFile.exists()) {
            try {
                Files.delete(archiveFile.toPath());
            } catch (IOException e) {
                log.error("delete archive file fail: {}", e.getMessage());
            }
        }

        // Picks the wiki link for uvx or npx, which is embedded in the timeout and failure
        // notifications.
        String errorLink = CommandLineUtils.getWikiUrlByCommandName(toolType == MCPToolEnvType.UV ? "uvx" : "npx");
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // The task is cancellable (the true argument), which lets the user stop it from the
        // progress UI; the loop polls isCanceled.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, I18nBundle.message("mpc.tool.install.background.title", toolType.name), true, null) {
            @Override
            public void run(ProgressIndicator indicator) {
                long startTime = System.currentTimeMillis();
                try {
                    indicator.setText(I18nBundle.message("mpc.tool.installing.background", toolType.name));
                    indicator.setIndeterminate(false);
                    // For example, Node on Linux x64 resolves to the site base URL + "20.18.1/" +
                    // "node-v20.18.1-linux-x64.tar.gz".
                    URL downloadUrl = new URL(toolType.getDownloadUrl());
                    URLConnection connection = downloadUrl.openConnection();
                    connection.setConnectTimeout((int) (DOWNLOAD_TIMEOUT_SECONDS * 1000));
                    connection.setReadTimeout((int) (DOWNLOAD_TIMEOUT_SECONDS * 1000));
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(archiveFile)) {
                        byte[] buffer = new byte[8192];
                        long totalBytesRead = 0;
                        int bytesRead;
                        // Copies in 8 KB chunks and shows the running total as a human-readable
                        // size, e.g. "12 MB", in the secondary progress text.
                        while ((bytesRead = in.read(buffer)) != -1) {
                            if (System.currentTimeMillis() - startTime > DOWNLOAD_TIMEOUT_SECONDS * 1000) {
                                future.complete(false);
                                indicator.cancel();
                                log.error("{} install timeout!", toolType.name);
                                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                                        I18nBundle.message("mpc.tool.install.timeout", toolType.name, errorLink), null);
                            }
                            // On cancel, the method returns before writing the current chunk,
                            // leaving a partial archive on disk; the next attempt deletes it at
                            // the start of the download.
                            if (indicator.isCanceled()) {
                                log.info("{} install is canceled.", toolType.name);
                                future.complete(false);
                                return;
                            }
                            out.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            indicator.setText2(String.format(I18nBundle.message("mpc.tool.install.progress"),
                                    FileUtils.byteCountToDisplaySize(totalBytesRead)));
                        }
                        // Reached only when read returns -1, i.e. the server closed the stream
                        // after the last byte.
                        log.info("{} archive file install finish.: {}", toolType.name, archiveFile.getCanonicalPath());
                        future.complete(true);
                    }
                } catch (Exception e) {
                    log.error("install {} archive file fail: {}", toolType.name, e.getMessage());
                    // Any failure (a bad URL, a connect or read timeout, an I/O error) resolves
                    // the future to false and shows a warning with the wiki link.
                    future.complete(false);
                    NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                            I18nBundle.message("mpc.tool.install.fail", toolType.name, errorLink), null);
                }
            }
        });
        return future;
    }

    /**
     * Reads the archive written by the download at the same computed path and unpacks it into the
     * version-free directory named after the tool.
     */
    private static void extractToolArchiveFile(ToolEnvInstallUtils.MCPToolEnvType toolType) throws IOException {
        String archiveExtension = toolType.getArchiveExtension();
        File archiveFile = new File(toolType.getTempArchivePath() + "." + archiveExtension);
        File extractDir = new File(toolType.getExtractDir());
        // The old extracted directory is removed first, so stale files from a previous version do
        // not remain and the old directory is not found as a match later.
        if (extractDir.exists()) {
            FileUtils.deleteDirectory(extractDir);
        }
        // Windows uses the in-JVM zip reader. Linux and macOS call the system tar command; any
        // other OS extracts nothing.
        if (IS_WINDOWS) {
            extractZipFile(archiveFile, extractDir);
        } else if (IS_LINUX || IS_MAC) {
            extractTarGzFile(archiveFile, toolType.dirName);
        }
    }

    /**
     * 解压ZIP文件（Windows）
     */
    private static void extractZipFile(File zipFile, File extractDir) throws IOException {
        // Every file entry is written under extractDir with its first path segment removed, and
        // directory entries are skipped; parent directories are created as needed.
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            byte[] buffer = new byte[1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // 去掉压缩包内的顶层目录
                String entryPath = entry.getName();
                // The split point is the earlier of the first '/' or '\', so both separator styles
                // are handled. For example, "node-v20.18.1-win-x64/node.exe" becomes "node.exe"
                // and "a\b/c" becomes "b/c".
                int firstSlashIndex = entryPath.indexOf('/');
                int firstBackslashIndex = entryPath.indexOf('\\');
                int separatorIndex = -1;
                if (firstSlashIndex != -1 && firstBackslashIndex != -1) {
                    separatorIndex = Math.min(firstSlashIndex, firstBackslashIndex);
                } else if (firstSlashIndex != -1) {
                    separatorIndex = firstSlashIndex;
                } else if (firstBackslashIndex != -1) {
                    separatorIndex = firstBackslashIndex;
                }
                String finalEntryPath;
                if (separatorIndex != -1) {
                    finalEntryPath = entryPath.substring(separatorIndex + 1);
                } else {
                    finalEntryPath = entryPath;
                }
                // A top-level entry with no separator keeps its name and lands directly in
                // extractDir.
                Path filePath = Paths.get(extractDir.getCanonicalPath(), finalEntryPath);
                Files.createDirectories(filePath.getParent());
                try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                    int len;
                    // zis.read returns only the current entry's bytes and then signals the end, so
                    // each file receives exactly its own contents.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * 解压tar.gz文件（Linux/Mac），并按实际压缩包内目录重命名
     */
    private static void extractTarGzFile(File tarGzFile, String expectedDirPrefix) throws IOException {
        try {
            // tar extracts into the root directory with the archive's own top-level folder name,
            // such as "node-v20.18.1-darwin-arm64"; the rename below moves it to the plain name.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"tar", "-xzf", tarGzFile.getCanonicalPath(), "-C", CODEMATE_DIR});
            try (InputStream processOutput = process.getInputStream();
                 InputStream processError = process.getErrorStream()) {

                // Drains stdout and then stderr on a separate thread so tar cannot block on full
                // pipes. Each line logs only the archive name, not the line's content.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    new SequenceInputStream(processOutput, processError),
                                    StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            log.info("extract {} file...", tarGzFile.getName());
                        }
                    } catch (IOException e) {
                        log.error("extract {} file fail: {}", tarGzFile.getName(), e.getMessage());
                    }
                });

                // 等待进程完成
                int exitCode = process.waitFor();
                // A non-zero tar exit turns into an IOException, which installToolWithTempEnv
                // reports as an install failure.
                if (exitCode != 0) {
                    throw new IOException("extract " + tarGzFile.getName() + " file fail，exitCode is: " + exitCode);
                }

                // 找到解压得到的实际目录，并重命名为期望的dirPrefix
                File extractedDir = findExtractedDirectory(CODEMATE_DIR, expectedDirPrefix);
                // If no directory matches the prefix, the rename is skipped without an error.
                if (extractedDir != null) {
                    File targetDir = new File(CODEMATE_DIR + File.separator + expectedDirPrefix);
                    if (!extractedDir.renameTo(targetDir)) {
                        throw new IOException("rename targz file name fail.");
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException,
            // so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("rename targz file name fail.", e);
        }
    }

    /**
     * Returns the first subdirectory whose name starts with the prefix, e.g. "node" matches
     * "node-v20.18.1-linux-x64". It returns null when nothing matches or the directory cannot be
     * listed.
     */
    private static File findExtractedDirectory(String baseDir, String expectedPrefix) {
        File dir = new File(baseDir);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The temporary archive, e.g. "node-20.18.1.tar.gz", also starts with the prefix
                // but is skipped because it is a file.
                if (file.isDirectory() && file.getName().startsWith(expectedPrefix)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * 查找可执行文件所在目录
     */
    public static String findExecutableDir(ToolEnvInstallUtils.MCPToolEnvType toolType) {
        // Gives the directory holding the runtime's executables; the result depends on the archive
        // layout of each platform.
        File extractDir = new File(toolType.getExtractDir());
        try {
            // Node on Linux or macOS gives <root>/node/bin; Node on Windows and uv on every OS
            // give the canonical <root>/<dirName> itself.
            if ("node".equalsIgnoreCase(toolType.name)) {
                return IS_LINUX || IS_MAC ? toolType.getBinDir() : extractDir.getCanonicalPath();
            } else if ("uv".equalsIgnoreCase(toolType.name)) {
                return extractDir.getCanonicalPath();
            }
        } catch (IOException e) {
            log.error("find table dir error");
        }
        // Fallback for an IOException from getCanonicalPath and for any name other than node or
        // uv.
        return toolType.getBinDir();
    }

    public static boolean isNodeEnvInstalling() {
        return isNodeEnvInstalling;
    }

    public static boolean isUVEnvInstalling() {
        return isUVEnvInstalling;
    }

    public static boolean isNodeEnvFirstInstall() {
        return isNodeEnvFirstInstall;
    }

    public static boolean isUVEnvFirstInstall() {
        return isUVEnvFirstInstall;
    }

    /**
     * Each constant holds a display name, a pinned version, a download base URL read from
     * site-specific properties, and a directory name under the root.
     */
    public enum MCPToolEnvType {
        /**
         * The Node base URL is completed with the version and a slash, so the archive name can be
         * appended directly; the uv base URL is used as read.
         */
        NODEJS("node", NODEJS_VERSION,
                EnvUtils.getPropertyBySite(EnvPropertiesKey.NODEJS_BASE_URL) + NODEJS_VERSION + "/", "node"),
        UV("uv", UV_VERSION,
                EnvUtils.getPropertyBySite(EnvPropertiesKey.UV_BASE_URL), "uv");

        private final String name;
        private final String version;
        private final String baseUrl;
        private final String dirName;

        MCPToolEnvType(String name, String version, String baseUrl, String dirName) {
            this.name = name;
            this.version = version;
            this.baseUrl = baseUrl;
            this.dirName = dirName;
        }

        /**
         * The version appears only in the temporary archive path; callers append the extension,
         * e.g. <root>/uv-0.9.12.zip on Windows.
         */
        public String getTempArchivePath() {
            return CODEMATE_DIR + File.separator + dirName + "-" + version;
        }

        public String getExtractDir() {
            // 所有平台都使用统一的目录名，去掉版本号
            return CODEMATE_DIR + File.separator + dirName;
        }

        /**
         * Used as the executable directory for Node on Linux and macOS.
         */
        public String getBinDir() {
            return getExtractDir() + File.separator + "bin";
        }

        /**
         * Names the release asset for this OS and architecture. Any OS that is neither Windows nor
         * macOS falls back to the Linux naming.
         */
        public String getArchiveName() {
            if ("node".equals(this.name)) {
                String osPrefix;
                if (IS_WINDOWS) {
                    osPrefix = "win";
                } else if (IS_MAC) {
                    osPrefix = "darwin";
                } else {
                    osPrefix = "linux";
                }
                String archSuffix = IS_ARM64 ? "arm64" : "x64";
                // For example, Node on macOS ARM64 gives "node-v20.18.1-darwin-arm64.tar.gz".
                return "node-v" + version + "-" + osPrefix + "-" + archSuffix + "." + getArchiveExtension();
            } else {
                String archPrefix = IS_ARM64 ? "aarch64" : "x86_64";
                String osSuffix;
                if (IS_WINDOWS) {
                    osSuffix = "pc-windows-msvc";
                } else if (IS_MAC) {
                    osSuffix = "apple-darwin";
                } else {
                    osSuffix = "unknown-linux-gnu";
                }
                // For example, uv on 64-bit Windows x86 gives "uv-x86_64-pc-windows-msvc.zip"; its
                // file name carries no version.
                return "uv-" + archPrefix + "-" + osSuffix + "." + getArchiveExtension();
            }
        }

        /**
         * Concatenates the base URL and the archive name, so the base URL must end with its own
         * separator.
         */
        public String getDownloadUrl() {
            return baseUrl + getArchiveName();
        }

        /**
         * Must match the extraction branch: zip is read in the JVM on Windows, and tar.gz is
         * passed to tar elsewhere.
         */
        public String getArchiveExtension() {
            return IS_WINDOWS ? "zip" : "tar.gz";
        }

        public String getName() {
            return name;
        }
    }
}

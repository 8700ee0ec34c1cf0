/*
 * Chooses a shell label and, on Windows, finds Git's bin directory. findGitPath first asks the
 * IDE's Git plugin through reflection (getGitBinPath, then getGitExecutablePath) and walks up from
 * git.exe to the install root. If that finds nothing, it probes fixed install paths and the `where
 * git` command (findGitBashDirectory), maps a cmd directory to its sibling bin (getBinPath), and
 * accepts the result only if `git --version` exits 0. getSystemBashEnv turns that outcome into one
 * of three labels. Failures are logged and give "" or null rather than exceptions.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.huawei.codeelf.common.util.EnvCheckUtil;
import com.huawei.snap.chat.util.PlatformUtils;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitBashFinder {
    private static final Logger log = LoggerFactory.getLogger(GitBashFinder.class);

    /**
     * 常见的 Git 安装路径
     */
    private static final String[] GIT_PATHS = {
            "C:\\Program Files\\Git\\bin\\git.exe",
            "C:\\Program Files (x86)\\Git\\bin\\git.exe",
            "C:\\Program Files\\Git\\cmd\\git.exe",
            "C:\\Program Files (x86)\\Git\\cmd\\git.exe",
            "D:\\Program Files\\Git\\bin\\git.exe",
            "D:\\Program Files (x86)\\Git\\bin\\git.exe",
            "D:\\Program Files\\Git\\cmd\\git.exe",
            "D:\\Program Files (x86)\\Git\\cmd\\git.exe",
            System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Git\\bin\\git.exe",
            System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Git\\cmd\\git.exe",
    };

    // 定义枚举值常量
    private static final String POWER_SHELL = "PowerShell";
    /**
     * Together with POWER_SHELL and BASH, these are the only values getSystemBashEnv returns.
     */
    private static final String GIT_BASH = "git-bash";
    private static final String BASH = "bash";

    /**
     * 查找Git安装路径
     * @return git.exe 所在目录，如果未找到返回null
     */
    public static String findGitBashDirectory() {
        // 方法1: 检查常见的安装路径
        for (String path : GIT_PATHS) {
            // Paths are checked in array order and the first existing one wins; the user.home
            // entries are built when the class is loaded.
            File file = new File(path);
            if (file.exists()) {
                // For example, "C:\Program Files\Git\bin\git.exe" gives "C:\Program
                // Files\Git\bin".
                return file.getParent(); // 返回 git.exe 所在的目录
            }
        }

        // 方法2: 使用where命令查找
        try {
            // `where` is a Windows command; if the process cannot start, the IOException is caught
            // below and null is returned.
            ProcessBuilder pb = new ProcessBuilder("where", "git");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "GBK"))) {
                // Only the first output line is used, so with several installs the first listed
                // one wins. Because stderr is merged into the output, an error line can be read
                // here, and the exists check filters it out.
                String line = reader.readLine();
                if (line != null) {
                    File gitFile = new File(line.trim());
                    if (gitFile.exists()) {
                        return gitFile.getParent(); // 返回 git.exe 所在的目录
                    }
                }
            }
            // This is only reached when the first line was not an existing file.
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            log.error("Get Git Path Error: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 获取Git安装路径
     * @return Git路径，如果不是Windows返回空字符串
     */
    public static String getGitPath(Project project) {
        // Callers get "" off Windows and fall back to a plain shell.
        if (!PlatformUtils.isWindows()) {
            return "";
        }
        return findGitPath(project);
    }

    /**
     * 查找Git安装路径
     * @return Git安装路径，如果未找到返回空字符串
     */
    @NotNull
    private static String findGitPath(Project project) {
        // 优先尝试获取 插件内部的Git目录 （前提是安装了git插件）.非 git.exe的安装路径
        final String dir = getGitBinPath(project);
        // A directory found through the plugin is returned without the `git --version` check
        // below.
        if (!StringUtils.isEmpty(dir)){
            return dir;
        }

        // 查找Git安装路径，如果未找到返回空字符串
        String gitDir = findGitBashDirectory();
        // A null result from findGitBashDirectory becomes "" in getBinPath.
        String binPath = getBinPath(gitDir);
        if (StringUtils.isEmpty(binPath)) {
            log.info("Git Bash installation not found");
            return "";
        }

        log.info("Bin path: {}", binPath);

        // 验证 bin 目录
        try {
            // 在 bin 目录下运行 git --version
            ProcessBuilder pb = new ProcessBuilder("git", "--version");
            // Runs with binPath as the working directory; the bin path is accepted only if the
            // exit code is 0.
            pb.directory(new File(binPath));
            pb.redirectErrorStream(true);

            Process p = pb.start();
            // Blocks until git exits.
            int exitCode = p.waitFor();

            if (exitCode == 0) {
                log.info("Verification succeeded: Git commands are available.");
                // 验证成功，返回路径
                return binPath;
            } else {
                log.info("Verification failed: Git command not available");
                return "";
            }
        } catch (Exception e) {
            // Any exception, including interruption while waiting, rejects the path.
            log.error("Error during validation: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Maps an install subdirectory to its bin directory: "C:\Program Files\Git\cmd" gives
     * "C:\Program Files\Git\bin", a path ending in bin is returned as given, and any other last
     * name gives "".
     */
    private static String getBinPath(String gitDir) {
        if (StringUtils.isEmpty(gitDir)) {
            return "";
        }
        Path original = Paths.get(gitDir);

        if (!Files.exists(original) || !Files.isDirectory(original)) {
            return "";
        }

        String lastDirName = original.getFileName().toString();

        // The name is compared case-insensitively, so "CMD" and "Bin" also match.
        switch (lastDirName.toLowerCase(Locale.ROOT)) {
            case "cmd":
                // 替换最后一个 "cmd" 为 "bin"
                Path gitParent = original.getParent();
                // A relative single name such as "cmd" has no parent to resolve against.
                if (gitParent == null){
                    return "";
                }
                return gitParent.resolve("bin").toString();
            case "bin":
                // 已经是 bin 目录
                return gitDir;
            default:
                // 不是 cmd 或 bin 目录
                return "";

        }
    }

    /**
     * 获取插件内部的Git bin目录路径
     * @param project 当前项目
     * @return Git bin目录的绝对路径，如果获取失败返回空字符串
     */
    public static String getGitBinPath(@NotNull Project project) {
        // 判断 git4idea 插件是否可用（未安装时直接返回空字符串）
        if (!EnvCheckUtil.checkGitPluginStatus().isActivated()) {
            // The plugin status is checked before any reflective call, so a missing plugin just
            // leads to the fallback probing.
            log.info("Git plugin is not activated, skip getGitBinPath");
            return "";
        }
        try {
            // 1. 获取 git.exe 的路径 (例如: C:\Program Files\Git\cmd\git.exe)
            String gitExecutablePath = getGitExecutablePath(project);

            if (Objects.isNull(gitExecutablePath) || gitExecutablePath.isEmpty()){
                log.info("Failed to get gitExecutablePath!");
                return "";
            }

            File gitExeFile = new File(gitExecutablePath);

            // 2. 获取 git.exe 的父目录 (例如: C:\Program Files\Git\cmd)
            File gitExeDir = gitExeFile.getParentFile();

            if (Objects.isNull(gitExeDir)) {
                log.info("Failed to get git.exe!");
                return "";
            }

            // 3. 从 git.exe 的父目录开始向上遍历，寻找 Git 安装的根目录
            //    Git 安装根目录的特征：包含 `bin` 和 `mingw32` / `mingw64` 等子目录
            File currentDir = gitExeDir;
            File gitRootDir = null;

            // For "C:\Program Files\Git\cmd\git.exe", the walk starts at cmd, which has no bin or
            // mingw child. It moves up to Git, which has bin and mingw64, and returns "C:\Program
            // Files\Git\bin". Note that gitRootDir holds the bin directory, not the root itself.
            while (Objects.nonNull(currentDir)) {
                File binDir = new File(currentDir, "bin");
                File mingw32Dir = new File(currentDir, "mingw32");
                File mingw64Dir = new File(currentDir, "mingw64");

                // 如果当前目录下存在 `bin` 文件夹，并且存在 `mingw32` 或 `mingw64` 文件夹，则认为是 Git 的根目录
                if (binDir.exists() && binDir.isDirectory() && (mingw32Dir.exists() || mingw64Dir.exists())) {
                    gitRootDir = binDir;
                    break;
                }
                currentDir = currentDir.getParentFile();
            }

            if (Objects.isNull(gitRootDir)) {
                log.info("Failed to get gitRootDir!");
                return "";
            }
            // Resolves to an absolute, canonical path; an IOException here is caught below.
            return gitRootDir.getCanonicalPath();

        } catch (Exception e) {
            log.error("Failed to get git home path: {}", e.getMessage());
            return "";
        } catch (NoClassDefFoundError e) {
            log.warn("Git plugin classes not available, skip getGitBinPath: {}", e.getMessage());
            return "";
        }
    }

    /**
     * 使用反射获取 git.exe 的完整路径
     */
    private static String getGitExecutablePath(@NotNull Project project) {
        // Reflection keeps this class free of compile-time links to git4idea. A missing class
        // raises ClassNotFoundException, which gives "".
        try {
            // 使用反射调用 GitExecutableManager.getInstance().getExecutable(project).getExePath()
            Class<?> managerClass = Class.forName("git4idea.config.GitExecutableManager");
            Method getInstance = managerClass.getMethod("getInstance");
            Object manager = getInstance.invoke(null);

            Method getExecutable = managerClass.getMethod("getExecutable", Project.class);
            Object executable = getExecutable.invoke(manager, project);

            // getExePath is looked up on the runtime class of the object that getExecutable
            // returns.
            Method getExePath = executable.getClass().getMethod("getExePath");
            return (String) getExePath.invoke(executable);
        } catch (Exception e) {
            log.warn("Failed to get git executable path via reflection: {}", e.getMessage());
            return "";
        } catch (NoClassDefFoundError e) {
            log.warn("Git plugin not available, cannot get executable path: {}", e.getMessage());
            return "";
        }
    }

    // 生成系统对应的bash环境
    public static String getSystemBashEnv(@NotNull Project project){
        // Every non-Windows platform gets "bash" without any probing.
        if (!PlatformUtils.isWindows()) {
            return BASH;
        }

        // Calls findGitPath directly, so each call may start the `where` and `git --version`
        // processes again.
        final String gitPath = findGitPath(project);

        if (StringUtils.isBlank(gitPath)) {
            // With no Git found on Windows, the label falls back to "PowerShell".
            return POWER_SHELL;
        }
        return GIT_BASH;
    }

}

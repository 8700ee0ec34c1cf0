/*
 * Finds a ripgrep executable and returns its path as a string, or null if none is found. It first
 * runs the platform lookup command (`where rg.exe` on Windows, `which rg` elsewhere) and uses the
 * first line that command prints. If that gives nothing usable, it checks a fixed list of install
 * locations for the current OS. Either way, a candidate is accepted only if it exists and is
 * executable.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查找 系统 中的 ripgrep 二进制文件
 */
public class RipgrepBinaryFinder {
    private static final Logger logger = LoggerFactory.getLogger(RipgrepBinaryFinder.class);
    
    private static final String RG_COMMAND = "rg";
    private static final String RG_WINDOWS_COMMAND = "rg.exe";
    
    /**
     * 查找 ripgrep 二进制文件
     * @return ripgrep 二进制文件的完整路径
     */
    public static String findRipgrepBinary() {
        // 首先尝试在系统PATH中查找
        String rgInPath = findInSystemPath();
        // A hit from the PATH lookup is returned before any fixed location is checked, so a PATH
        // copy wins even when a fixed location also holds rg.
        if (rgInPath != null) {
            logger.debug("Found ripgrep in system PATH: {}", rgInPath);
            return rgInPath;
        }
        
        // 如果在PATH中找不到，尝试查找特定路径
        String rgInCommonLocations = findInCommonLocations();
        if (rgInCommonLocations != null) {
            logger.debug("Found ripgrep in common location: {}", rgInCommonLocations);
            return rgInCommonLocations;
        }
        
        // 如果都找不到，返回null
        logger.warn("ripgrep binary not found in system PATH or common locations");
        // Callers get null, not an exception, when no executable is found, so they must check for
        // null before starting a process.
        return null;
    }
    
    /**
     * 在系统PATH中查找ripgrep
     */
    private static String findInSystemPath() {
        try {
            // 在Windows上使用where命令，在Unix-like系统上使用which命令
            String command = System.getProperty("os.name").toLowerCase().contains("windows") 
                ? "where" : "which";
            // This repeats the same Windows test as the line above, so `where` is always paired
            // with `rg.exe` and `which` with `rg`.
            String rgCommand = System.getProperty("os.name").toLowerCase().contains("windows") 
                ? RG_WINDOWS_COMMAND : RG_COMMAND;
            
            ProcessBuilder pb = new ProcessBuilder(command, rgCommand);
            Process process = pb.start();
            
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                
                // Only the first output line is read, so when `where` lists several matches the
                // first one is used; readLine blocks until the command prints a line or closes its
                // output.
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    Path path = Paths.get(line.trim());
                    // A printed path that does not exist or lacks execute permission is not
                    // returned here, so the caller moves on to the fixed locations.
                    if (Files.exists(path) && Files.isExecutable(path)) {
                        return path.toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as the lookup command being absent or failing to start, is
            // logged only at debug level and treated as not found.
            logger.debug("Failed to find ripgrep in system PATH: {}", e.getMessage());
        }
        return null;
    }
    
    /**
     * 在常见位置查找ripgrep
     */
    private static String findInCommonLocations() {
        String[] commonPaths;
        String osName = System.getProperty("os.name").toLowerCase();
        // Windows is tested first, then any name containing "mac"; every other OS name falls
        // through to the Linux/Unix list.
        if (osName.contains("windows")) {
            commonPaths = new String[]{
                "C:\\Program Files\\ripgrep\\rg.exe",
                "C:\\tools\\ripgrep\\rg.exe",
                System.getProperty("user.home") + "\\AppData\\Local\\ripgrep\\rg.exe"
            };
        } else if (osName.contains("mac")) {
            commonPaths = new String[]{
                "/usr/local/bin/rg",
                "/opt/homebrew/bin/rg",
                "/opt/local/bin/rg"
            };
        } else {
            // Linux/Unix
            commonPaths = new String[]{
                "/usr/bin/rg",
                "/usr/local/bin/rg",
                "/opt/ripgrep/bin/rg"
            };
        }
        
        // The first entry in array order that exists and is executable is returned, e.g. on macOS
        // /usr/local/bin/rg is preferred over /opt/homebrew/bin/rg.
        for (String pathStr : commonPaths) {
            Path path = Paths.get(pathStr);
            if (Files.exists(path) && Files.isExecutable(path)) {
                return path.toString();
            }
        }
        
        return null;
    }
}

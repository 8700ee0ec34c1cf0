/*
 * Detects the operating system and CPU architecture from the JVM's os.name and os.arch properties,
 * and derives from them the platform name used for bundled binaries. Both properties are read once
 * when the class loads and lowercased, so each check is a plain string comparison. getPlatform
 * combines the OS and architecture checks. setExecutablePermissions tries POSIX permissions first
 * and falls back to java.io.File when they are not available.
 */
package com.huawei.snap.chat.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作系统与 CPU 架构判断，以及可执行权限设置
 */
public final class PlatformUtils {
    private static final Logger log = LoggerFactory.getLogger(PlatformUtils.class);

    /**
     * A missing property gives "", so every check returns false instead of throwing; Locale.ROOT
     * keeps the lowercasing independent of the default locale.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private PlatformUtils() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isArm64() {
        return "aarch64".equals(OS_ARCH) || "arm64".equals(OS_ARCH);
    }

    /**
     * Platform name used for bundled binaries: "windows", or "darwin-" / "linux-" followed by "arm64" or "x64".
     *
     * @return platform name
     */
    public static String getPlatform() {
        if (isWindows()) {
            return "windows";
        }
        // Any architecture other than aarch64 or arm64 counts as x64, and any non-Windows, non-Mac
        // OS counts as Linux; for example, os.arch "amd64" on FreeBSD gives "linux-x64".
        String arch = isArm64() ? "arm64" : "x64";
        return (isMac() ? "darwin-" : "linux-") + arch;
    }

    /**
     * Makes the file readable and executable by its owner (and others on POSIX systems).
     *
     * @param file executable file
     */
    public static void setExecutablePermissions(File file) {
        try {
            // File systems without POSIX support throw UnsupportedOperationException here, which
            // sends control to the File.setExecutable fallback.
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            permissions.add(PosixFilePermission.GROUP_EXECUTE);
            permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file.toPath(), permissions);
        } catch (UnsupportedOperationException | IOException e) {
            // The fallback grants execute to the owner only, and a warning is logged only if this
            // also fails.
            if (!file.setExecutable(true)) {
                log.warn("setExecutablePermissions failed for {}: {}", file, e.getMessage());
            }
        }
    }
}

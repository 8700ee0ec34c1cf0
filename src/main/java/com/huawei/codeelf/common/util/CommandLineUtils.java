/*
 * Decides whether the tools that MCP server configs launch can be run, by starting each with
 * --version and checking its exit code. checkToolVersionStatusByJson reads the command from a
 * server's JSON. checkToolVersionStatus tries the PATH first and then the plug-in's own copy
 * (never for docker), and caches the outcome per command in a static map until
 * clearVersionStatusCache empties it. localPath builds the installed copy's path from
 * ToolEnvInstallUtils, and runsVersion does the actual run with a ten-second limit.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the command-line tools MCP servers start with (npx, uvx, docker) can be run. A check gives a pair
 * (error message, help link); an empty message means the tool runs.
 */
public final class CommandLineUtils {
    /**
     * The tools MCP servers are started with.
     */
    public static final List<String> ALL_TOOL_LIST = List.of("npx", "uvx", "docker");

    private static final Logger log = LoggerFactory.getLogger(CommandLineUtils.class);

    /**
     * Decided once at class load from os.name, matched as a lower-case substring, so any OS name
     * containing win counts as Windows.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");

    private static final long CHECK_TIMEOUT_SECONDS = 10L;

    /**
     * Keyed by command name and shared by all callers. A failed check is cached as well, so a tool
     * installed later is only seen after clearVersionStatusCache.
     */
    private static final Map<String, Pair<String, String>> VERSION_STATUS_CACHE = new ConcurrentHashMap<>();

    private CommandLineUtils() {
    }

    /**
     * The help page about installing the tool.
     */
    public static String getWikiUrlByCommandName(String commandName) {
        // Appends the command as a fragment, so the help link for uvx is the FAQ address followed
        // by #uvx.
        return EnvUtils.getProperty(EnvPropertiesKey.MCP_FAQ_URL) + "#" + commandName;
    }

    /**
     * The command as the platform runs it (npx is npx.cmd on Windows).
     */
    public static String checkCmdPlatform(String command) {
        // Only npx gets the .cmd suffix; uvx and docker keep their plain names on every platform.
        return IS_WINDOWS && "npx".equalsIgnoreCase(command) ? command + ".cmd" : command;
    }

    /**
     * Whether the tool runs ("TOOL --version" ends with 0): on the PATH, or, with useLocal, the copy the plug-in
     * installed.
     */
    public static Pair<String, String> checkToolStatus(String command, boolean useLocal) {
        String executable = useLocal ? localPath(command) : checkCmdPlatform(command);
        if (runsVersion(executable)) {
            return Pair.create("", "");
        }
        return Pair.create(I18nBundle.message("mcp.tool.not.available", command), getWikiUrlByCommandName(command));
    }

    /**
     * Like checkToolStatus on the PATH and then the installed copy, remembered until clearVersionStatusCache.
     */
    public static Pair<String, String> checkToolVersionStatus(String command) {
        // computeIfAbsent runs the check at most once per command even under concurrent calls. The
        // processes run inside it, so another caller for the same command waits until the check
        // ends: up to one ten-second limit, or two when the installed copy is tried as well.
        return VERSION_STATUS_CACHE.computeIfAbsent(command, key -> {
            Pair<String, String> status = checkToolStatus(key, false);
            // docker has no installed copy, so its PATH result is final. For npx or uvx, the
            // installed copy's result is returned only when it succeeds; otherwise the PATH
            // failure message and help link are kept.
            if (StringUtils.isNotEmpty(status.getFirst()) && !"docker".equals(key)) {
                Pair<String, String> local = checkToolStatus(key, true);
                return StringUtils.isEmpty(local.getFirst()) ? local : status;
            }
            return status;
        });
    }

    /**
     * checkToolVersionStatus for the command of an MCP server's JSON configuration; a server started otherwise
     * needs no tool.
     */
    public static Pair<String, String> checkToolVersionStatusByJson(String json) {
        try {
            String command = JSONObject.parseObject(json).getString("command");
            // A server started with any other command, or with no command field, gets the empty
            // pair, meaning no tool is missing.
            if (command != null && ALL_TOOL_LIST.contains(command)) {
                return checkToolVersionStatus(command);
            }
        } catch (RuntimeException e) {
            // Parse failures are only logged; the method then falls through to the empty pair, so
            // a broken config is never reported as missing a tool.
            log.error("check tool of MCP server config failed: {}", e.getMessage());
        }
        return Pair.create("", "");
    }

    public static void clearVersionStatusCache() {
        VERSION_STATUS_CACHE.clear();
    }

    private static String localPath(String command) {
        // Commands in UV_TOOL_LIST map to the UV environment and every other command to Node.js.
        // On Windows the UV tools get .exe and Node.js tools get .cmd, so uvx becomes the UV
        // directory plus uvx.exe.
        ToolEnvInstallUtils.MCPToolEnvType type = ToolEnvInstallUtils.UV_TOOL_LIST.contains(command)
            ? ToolEnvInstallUtils.MCPToolEnvType.UV : ToolEnvInstallUtils.MCPToolEnvType.NODEJS;
        String suffix = IS_WINDOWS ? (type == ToolEnvInstallUtils.MCPToolEnvType.UV ? ".exe" : ".cmd") : "";
        return ToolEnvInstallUtils.findExecutableDir(type) + File.separator + command + suffix;
    }

    private static boolean runsVersion(String executable) {
        try {
            // stderr is merged into stdout and stdout is discarded, so the child can never block
            // on a full pipe; the transferTo below only drains the empty stream this leaves.
            Process process = new ProcessBuilder(executable, "--version").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            // A tool still running after ten seconds is killed and counted as not runnable.
            if (!process.waitFor(CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            // A start failure, such as an executable that is not found, counts as not runnable.
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

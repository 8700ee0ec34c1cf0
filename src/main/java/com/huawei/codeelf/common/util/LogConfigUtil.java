package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log set-up of the plug-in: its log folder, its log level (setting logLevel) and how requests are written to the
 * log.
 */
public final class LogConfigUtil {
    private static final Logger log = LoggerFactory.getLogger(LogConfigUtil.class);

    private static final String LOG_FOLDER = "codeelf";

    private static final String PLUGIN_LOGGER = "com.huawei";

    private static final Set<String> SECRET_HEADERS = Set.of("x-auth-token", "authorization", "cookie",
        "x-subject-token", "x-security-token", "dpop");

    private LogConfigUtil() {
    }

    /**
     * Folder of the plug-in's logs (and the kernel's), under the IDE's log folder.
     */
    public static Path getLogPath() {
        // The folder is built from the IDE's system path: <system>/log/codeelf.
        return Paths.get(PathManager.getSystemPath(), "log", LOG_FOLDER);
    }

    /**
     * Creates the log folder and applies the log level of the settings.
     */
    public static void initLogger() {
        try {
            // A failed create is only logged, so the level below is still applied.
            Files.createDirectories(getLogPath());
        } catch (IOException e) {
            log.error("create log folder failed: {}", e.getMessage());
        }
        setLoggerLevel(LogLevel.getByName(CodeElfPersistentState.getInstance().logLevel));
    }

    /**
     * Sets the level of the plug-in's loggers.
     */
    public static void setLoggerLevel(LogLevel logLevel) {
        // Both java.util.logging and the slf4j simple logger are set for the "com.huawei" prefix,
        // so every package under it follows.
        java.util.logging.Logger.getLogger(PLUGIN_LOGGER).setLevel(toJulLevel(logLevel));
        // The simple logger reads this property when a logger is created, so loggers made earlier
        // may keep their old level.
        System.setProperty("org.slf4j.simpleLogger.log." + PLUGIN_LOGGER, toSlf4jLevel(logLevel));
        log.info("log level set to {}", logLevel);
    }

    private static Level toJulLevel(LogLevel logLevel) {
        // Every level except DEBUG, ERROR and OFF maps to INFO.
        switch (logLevel) {
            case DEBUG:
                return Level.FINE;
            case ERROR:
                return Level.SEVERE;
            case OFF:
                return Level.OFF;
            default:
                return Level.INFO;
        }
    }

    private static String toSlf4jLevel(LogLevel logLevel) {
        // The level text is lower-cased, so "DEBUG" becomes "debug".
        return logLevel.getLevel().toLowerCase(Locale.ROOT);
    }

    /**
     * A JSON text indented for the log; any other text as it is.
     */
    public static String getPrettyStrFromStr(String text) {
        // Arrays and non-JSON text pass through unchanged; only an object is re-indented.
        if (!FastJsonUtil.isValidJsonObjectWithoutLog(text)) {
            return text;
        }
        return JSON.toJSONString(JSON.parseObject(text), SerializerFeature.PrettyFormat);
    }

    /**
     * One log line of a request: method, address, headers (secrets masked) and body or parameters.
     */
    public static String getRequestInfo(String method, String url, Map<String, String> headers, Object body) {
        // Header names are matched case-insensitively, so "Authorization" and "AUTHORIZATION" are
        // both masked. Other header values are logged as they are.
        String headerText = headers == null ? "{}" : headers.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + (SECRET_HEADERS.contains(entry.getKey().toLowerCase(Locale.ROOT))
                ? "******" : entry.getValue()))
            .collect(Collectors.joining(", ", "{", "}"));
        // Maps and collections are logged as JSON. Any other body goes through %s, so a null body
        // shows as "null".
        return String.format(Locale.ROOT, "request %s %s, headers: %s, body: %s", method, url, headerText,
            body instanceof Map || body instanceof Collection ? JSON.toJSONString(body) : body);
    }
}

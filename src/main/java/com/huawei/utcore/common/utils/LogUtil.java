/*
 * Logging front end: the slf4j methods prefix each message with a tag and the calling code
 * location, and they are silenced while isEnabled is false, whereas errorJB and infoJB write
 * straight to the IntelliJ logger category UTCore and ignore that flag. buildLog instead fills a
 * GenerationResult with outcome, content and cost.
 */
package com.huawei.utcore.common.utils;

import com.huawei.utcore.common.log.GenerationResult;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {
    private static final Logger log = LoggerFactory.getLogger(LogUtil.class);
    private static final String LOGGER_INSTANCE_CATEGORY = "UTCore";
    @Getter
    @Setter
    private static boolean isEnabled = true;

    public LogUtil() {
    }

    public static void buildLog(GenerationResult result, long cost, String content, GenerationResult.Result res) {
        result.setResult(res);
        result.setContent(content);
        result.setCosts(cost);
    }

    public static void errorJB(String message, Throwable t) {
        com.intellij.openapi.diagnostic.Logger.getInstance(LOGGER_INSTANCE_CATEGORY).error(message, t);
    }

    public static void infoJB(String message) {
        com.intellij.openapi.diagnostic.Logger.getInstance(LOGGER_INSTANCE_CATEGORY).info(message);
    }

    /**
     * Chosen over the varargs overload when the second argument is a Throwable; the throwable is
     * flattened to text and passed as the second placeholder value rather than as slf4j's
     * exception argument.
     */
    public static void error(String message, Throwable t) {
        if (!isEnabled) {
            return;
        }
        String trace = extractErrorInfo(t);
        log.error("[UTCore] " + getTrace() + ": {}: {}", message, trace);
    }

    public static void error(String message) {
        if (!isEnabled) {
            return;
        }
        log.error("[UTCore] " + getTrace() + ": {}", message);
    }

    /**
     * message is concatenated into the format string, so any {} placeholders it contains are
     * filled from o.
     */
    public static void error(String message, Object... o) {
        if (!isEnabled) {
            return;
        }
        log.error("[UTCore] " + getTrace() + ": " + message, o);
    }


    public static void debug(String message, Object... o) {
        if (!isEnabled) {
            return;
        }
        log.debug("[UTCore] " + getTrace() + ": " + message, o);
    }

    public static void info(String message, Object... o) {
        if (!isEnabled) {
            return;
        }
        log.info("[UTCore] " + getTrace() + ": " + message, o);
    }
    private static String getTrace() {
        // Index 3 is the caller of the public logging method: 0 is Thread.getStackTrace, 1 is
        // getTrace, 2 is the LogUtil method. Calling getTrace through an extra helper layer would
        // shift this and report the wrong frame.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String trace = elements[3].toString();
        // The matched package prefix is shortened to "c.h" to keep lines short; replaceFirst
        // treats its pattern as a regex, so each dot there matches any character.
        if (trace.startsWith("com.huawei")) {
            trace = trace.replaceFirst("com.huawei","c.h");
        }
        return trace;
    }
    private static String extractErrorInfo(Throwable t) {
        // A null throwable yields an empty string, so the "{}: {}" format in error still receives
        // two values.
        if (t == null) {
            return  "";
        }
        // Each frame becomes one line, with the same prefix shortening as getTrace, and the lines
        // are joined by the platform line separator.
        String stackTrace = Stream.of(t.getStackTrace())
                .map(s -> {
                    if (s.getClassName().startsWith("com.huawei")){
                        return s.toString().replaceFirst("com.huawei", "c.h");
                    }else {
                        return s.toString();
                    }
                })
                .collect(Collectors.joining(System.lineSeparator()));
        return "error_message: " + t + ", stack_trace: " + stackTrace;
    }

    public static void warn(String message, Object... o) {
        if (!isEnabled) {
            return;
        }
        log.warn("[UTCore] " + getTrace() + ": " + message, o);
    }
}

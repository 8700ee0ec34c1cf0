/*
 * Classifies the "error_msg" entry of a mutable map and, on a known type, adds "error_type" plus
 * an "enhance_prompt_by_error_type" flag. A message must contain "error", "failure" or "exception"
 * in any case. It is then tested against compiled patterns in insertion order, compile patterns
 * before runtime ones, and the first match wins. Anything else leaves the map unchanged.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.MapUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据错误信息解析错误类型
 *
 */
public class ErrorParserUtil {

    /**
     * Stored into the map as the string "true".
     */
    private static final boolean ENHANCE_PROMPT_BY_ERROR_TYPE = true;
    private static final String DEFAULT_ERROR_TYPE = "unknown_error";
    private static final List<String> ERROR_TAGS_IGNORE_CASE;
    // compile error
    private static final Map<String, String> COMPILE_ERROR_TYPE_REGEX;
    private static final Map<String, String> RUNTIME_ERROR_TYPE_REGEX;
    /**
     * Insertion order fixes priority: compile entries first, then runtime entries, with "mock"
     * last.
     */
    private static final Map<Pattern, String> PRECOMPILED_ERROR_TYPE_REGEX;

    static {
        // error msg
        ERROR_TAGS_IGNORE_CASE = new ArrayList<>();
        ERROR_TAGS_IGNORE_CASE.add("error");
        ERROR_TAGS_IGNORE_CASE.add("failure");
        ERROR_TAGS_IGNORE_CASE.add("exception");
        // compile error
        COMPILE_ERROR_TYPE_REGEX = new LinkedHashMap<>();
        COMPILE_ERROR_TYPE_REGEX.put("must be caught or declared to be thrown", "compile_exception");
        COMPILE_ERROR_TYPE_REGEX.put("unhandled exception", "compile_exception");

        RUNTIME_ERROR_TYPE_REGEX = new LinkedHashMap<>();
        RUNTIME_ERROR_TYPE_REGEX.put("could not find field", "reflect_error");
        // Needs whitespace on at least one side, so "was thrown" matches but "xthrowy" does not.
        RUNTIME_ERROR_TYPE_REGEX.put("(?<=\\s)(throw|threw|thrown)|(throw|threw|thrown)(?=\\s)", "runtime_exception");
        RUNTIME_ERROR_TYPE_REGEX.put("unexpected exception", "runtime_exception");
        // Being last, "mock threw exception" is classified as runtime_exception, because the throw
        // pattern is checked first.
        RUNTIME_ERROR_TYPE_REGEX.put("mock", "mock_error");
        PRECOMPILED_ERROR_TYPE_REGEX = new LinkedHashMap<>();
        COMPILE_ERROR_TYPE_REGEX.forEach((regex, type) ->
                PRECOMPILED_ERROR_TYPE_REGEX.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), type));
        RUNTIME_ERROR_TYPE_REGEX.forEach((regex, type) ->
                PRECOMPILED_ERROR_TYPE_REGEX.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), type));
    }

    public static void parseAndAddErrorType(Map<String, Object> map) {
        String errorMsg = MapUtil.getString(map, "error_msg");
        if (StringUtils.isBlank(errorMsg)) {
            return;
        }
        String errorMsgIgnoreCase = errorMsg.toLowerCase(Locale.ROOT);
        if (ERROR_TAGS_IGNORE_CASE.stream().noneMatch(errorMsgIgnoreCase::contains)) {
            return;
        }
        String errorType = parseErrorType(errorMsgIgnoreCase);
        // When no pattern matches, the map is left as it was.
        if (!errorType.equals(DEFAULT_ERROR_TYPE)) {
            map.put("enhance_prompt_by_error_type", String.valueOf(ENHANCE_PROMPT_BY_ERROR_TYPE));
            map.put("error_type", errorType);
        }
    }

    private static String parseErrorType(String errorMsg) {
        // Iteration follows the LinkedHashMap's order, so findFirst returns the highest-priority
        // match.
        return PRECOMPILED_ERROR_TYPE_REGEX.entrySet().stream()
                .filter(entry -> entry.getKey().matcher(errorMsg).find())
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(DEFAULT_ERROR_TYPE);
    }
}

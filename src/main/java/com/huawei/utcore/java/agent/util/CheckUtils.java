/*
 * Compares an actual tag set with a required set. It reports whether they match, which required
 * tags are missing, or which tags are extra, and records missing-tag failures into the task
 * parameters map.
 */
package com.huawei.utcore.java.agent.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Common check工具依赖
 */
public class CheckUtils {
    /**
     * Missing tags take priority. For example, actual {a,c} against required {a,b} returns
     * ("missing", {b}), and the extra c is not reported. "extra" is returned only when nothing is
     * missing.
     */
    public static Pair<String, Set<String>> checkRequiredTag(Set<String> actualTags, Set<String> requiredTags) {
        if (actualTags.equals(requiredTags)) {
            return new Pair<>("match", new HashSet<>());
        } else {
            Set<String> missingTags = new HashSet<>(requiredTags);
            missingTags.removeAll(actualTags);
            Set<String> unexpectedTags = new HashSet<>(actualTags);
            unexpectedTags.removeAll(requiredTags);

            if (!missingTags.isEmpty()) {
                return new Pair<>("missing", missingTags);
            } else {
                return new Pair<>("extra", unexpectedTags);
            }
        }
    }

    /**
     * 比较childTags是否满足requiredTags
     */
    public static boolean checkRequiredTags(Set<String> childTags, Set<String> requiredTags,
                                            Map<String, Object> taskParameters) {
        // Only "missing" fails the check and writes the error scene and the missing names. A
        // result of "extra" counts as passing and leaves taskParameters untouched.
        Pair<String, Set<String>> checkResult = CheckUtils.checkRequiredTag(childTags, requiredTags);
        if (checkResult.getFirst().equals("missing")) {
            taskParameters.put("response_error_scene", "invalid_tool_label");
            taskParameters.put("missing_label_names", checkResult.getSecond());
            return false;
        }
        return true;
    }
}

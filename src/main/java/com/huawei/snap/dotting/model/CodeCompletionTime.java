package com.huawei.snap.dotting.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Server side time trace of a code completion answer ("time_trace"): phase name to time, kept as
 * sent.
 */
public class CodeCompletionTime extends HashMap<String, Object> {
    public CodeCompletionTime() {
        super();
    }

    /**
     * Copies the given entries, so later changes to the passed map do not show here.
     */
    public CodeCompletionTime(Map<String, Object> times) {
        super(times);
    }
}

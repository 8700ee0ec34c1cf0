/*
 * Unchecked signal thrown to stop aggregating a stream before it ends.
 */
package com.huawei.snap.llm.aggregation;

public class EarlyTerminationException extends RuntimeException {
    public EarlyTerminationException(String message) {
        super(message);
    }
}

/*
 * Declares two completion kinds, FUNCTION and API.
 */
package com.huawei.snap.code.completions;

public enum CompletionType {
    FUNCTION,
    API
}

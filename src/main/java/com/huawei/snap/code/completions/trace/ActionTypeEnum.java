/*
 * Enumerates trace event kinds: function, API and LIB completion or recommendation calls and
 * applies, a cancelled function call, HINTSERVER run failures and exceptions.
 */
package com.huawei.snap.code.completions.trace;

public enum ActionTypeEnum {
    APPLY_FUNCTION_COMPLETION,
    CALL_FUNCTION_COMPLETION,
    CALL_FUNCTION_CANCELED,
    APPLY_API_COMPLETION,
    CALL_API_COMPLETION,
    APPLY_LIB_RECOMMEND,
    CALL_LIB_RECOMMEND,
    HINTSERVER_RUN_FAILED,
    EXCEPTION;

}

/*
 * Key phase constants with no attached data, so name() or ordinal() identifies each.
 */
package com.huawei.snap.dotting.model;

public enum KeyPhaseTimeType {
    KIA_CHECK_TIME,
    LOCAL_CODE_SEARCH_TIME,
    START_CHAT_TIME,
    XL_CONTEXT_EXTRACTION_TIME,
    PROMPT_MASTER_TYPE;
}

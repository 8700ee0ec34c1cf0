/*
 * Names the stages at which a generation run can end, for reporting. Each stage carries the string
 * that getName returns.
 */
package com.huawei.utcore.java.agent.constant;

/**
 * dotting status
 */
public enum DTEndStatus {
    PLAN("plan"),
    FIRST_GEN_MERGED("firstGenMerged"),
    LOCAL_FIXED("localFixed"),
    FIRST_MODEL_FIXED("firstModelFixed"),
    SECOND_MODEL_FIXED("secondModelFixed"),
    ENHANCED_MODEL_FIXED("enhancedModelFixed"),
    /**
     * getName returns the hyphenated string, not the constant name, so any lookup by string must
     * compare against getName and not name().
     */
    MULTI_COMPILE_FIX("muti-compile-fix"),
    MULTI_RUNTIME_FIX("muti-runtime-fix"),
    ;
    private final String name;

    DTEndStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}

/*
 * Names the model versions; each constant's version string equals its own name, so getVersion
 * matches name().
 */
package com.huawei.utcore.common.bean;

public enum ModelVersion {
    WIZA_15B_JA_UT_20231117_CT2_FP16_V2("WIZA_15B_JA_UT_20231117_CT2_FP16_V2"),
    WIZA_15B_JA_UT_20231215_CT2_FP16_V3("WIZA_15B_JA_UT_20231215_CT2_FP16_V3"),
    WIZA_15B_PY_UT_20231230_CT2_BFP16("WIZA_15B_PY_UT_20231230_CT2_BFP16");

    private final String version;

    public String getVersion() {
        return version;
    }

    ModelVersion(String version) {
        this.version = version;
    }
}

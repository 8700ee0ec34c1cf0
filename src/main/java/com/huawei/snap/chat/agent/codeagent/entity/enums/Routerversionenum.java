/*
 * Names two routing versions, each pairing a short version string (v1 or v2) from getVersionNum
 * with a readable description from getDesc.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

/**
 * 路由版本
 */
public enum Routerversionenum {

    /**
     * 版本v1
     */
    VERSION_V1("v1", "CodeAgent 25.11.0 之前版本"),

    /**
     * 版本v2
     */
    VERSION_V2("v2", "CodeAgent 适配 Claude Code工具");

    private final String versionNum;

    private final String desc;

    public String getVersionNum() {
        return versionNum;
    }

    public String getDesc() {
        return desc;
    }

    Routerversionenum(String versionNum, String desc){
        this.versionNum = versionNum;
        this.desc = desc;
    }

}

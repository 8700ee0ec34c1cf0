/*
 * Immutable pair of an install status and the source type it was resolved from, both fixed at
 * construction and read back through getters.
 */
package com.huawei.snap.chat.skills.market;

/**
 * 安装解析结果
 */
public final class InstallResolveResult {
    private final SkillMarketInstallStatus status;
    private final SkillMarketInstallSourceType sourceType;

    /**
     * 构造函数
     *
     * @param status 安装状态
     * @param sourceType 安装源类型
     */
    public InstallResolveResult(SkillMarketInstallStatus status, SkillMarketInstallSourceType sourceType) {
        // Both arguments are stored as given, and null is not rejected.
        this.status = status;
        this.sourceType = sourceType;
    }


    public SkillMarketInstallStatus getStatus() {
        return status;
    }

    public SkillMarketInstallSourceType getSourceType() {
        return sourceType;
    }
}

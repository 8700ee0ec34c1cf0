package com.huawei.utcore.java.codegen.template.bean;

/**
 * 测试方法名模板数据存储
 *
 */
public class MethodNameTemplate {
    /**
     * 源方法名称
     */
    private String sourceMethodName;

    /**
     * 方法描述
     */
    private String whenDescription;

    /**
     * 应该描述
     */
    private String shouldDescription;

    /**
     * 构造函数
     *
     * @param sourceMethodName 源方法名称
     */
    public MethodNameTemplate(String sourceMethodName) {
        // The when and should descriptions start as null; generateMethodNameByTemplate substitutes
        // a default only for should.
        this.sourceMethodName = sourceMethodName;
    }

    /**
     * 获取 源方法名称
     *
     * @return String 源方法名称
     */
    public String getSourceMethodName() {
        // Substituted for the first template variable when a test method name is built from the
        // template.
        return sourceMethodName;
    }

    /**
     * 设置 源方法名称
     *
     * @param sourceMethodName 源方法名称
     */
    public void setSourceMethodName(String sourceMethodName) {
        this.sourceMethodName = sourceMethodName;
    }

    /**
     * 获取 方法描述
     *
     * @return String 方法描述
     */
    public String getWhenDescription() {
        return whenDescription;
    }

    /**
     * 设置 方法描述
     *
     * @param whenDescription 方法描述
     */
    public void setWhenDescription(String whenDescription) {
        // Null means the third template variable is left unreplaced; a non-null value is also part
        // of the per-method name counter key.
        this.whenDescription = whenDescription;
    }

    /**
     * 获取 应该描述
     *
     * @return String 应该描述
     */
    public String getShouldDescription() {
        return shouldDescription;
    }

    /**
     * 设置 应该描述
     *
     * @param shouldDescription 应该描述
     */
    public void setShouldDescription(String shouldDescription) {
        this.shouldDescription = shouldDescription;
    }
}

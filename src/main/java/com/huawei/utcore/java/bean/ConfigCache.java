package com.huawei.utcore.java.bean;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;

/**
 * ConfigCache
 *
 */
public class ConfigCache {
    /**
     * 生成的测试类使用的测试框架
     */
    private String testFramework;

    /**
     * 生成的测试类使用的仿制框架
     */
    private String mockFramework;

    /**
     * 是否对静态方法进行仿制
     */
    private Boolean isMockStaticMethods = true;

    /**
     * 上一次更新的时间
     */
    private Long updateTime;

    /**
     * 是否把enhance数据加入到prompt中
     */
    private Boolean isEnhanceData = true;

    /**
     * 生成的断言使用的框架
     */
    private String assertionFramework = AssertionFrameworkEnum.JUNIT.getValue();

    /**
     * 生成的assert方法类型
     */
    private String assertMethod;

    /**
     * get testFramework
     *
     * @return testFramework
     */
    public String getTestFramework() {
        // This returns null until set, because testFramework has no default, unlike
        // assertionFramework.
        return this.testFramework;
    }

    /**
     * set testFramework
     *
     * @param testFramework testFramework
     */
    public void setTestFramework(String testFramework) {
        this.testFramework = testFramework;
    }

    /**
     * get mockFramework
     *
     * @return mockFramework
     */
    public String getMockFramework() {
        return this.mockFramework;
    }

    /**
     * set mockFramework
     *
     * @param mockFramework mockFramework
     */
    public void setMockFramework(String mockFramework) {
        this.mockFramework = mockFramework;
    }

    /**
     * get isMockStaticMethods
     *
     * @return isMockStaticMethods
     */
    public Boolean getMockStaticMethods() {
        // The Boolean wrapper lets a caller store null here, overriding the default true, so
        // callers should not unbox it blindly.
        return this.isMockStaticMethods;
    }

    /**
     * set isMockStaticMethods
     *
     * @param mockStaticMethods isMockStaticMethods
     */
    public void setMockStaticMethods(Boolean mockStaticMethods) {
        this.isMockStaticMethods = mockStaticMethods;
    }

    /**
     * get updateTime
     *
     * @return updateTime
     */
    public Long getUpdateTime() {
        // Null means the value has never been set; the unit of the time is left to whoever sets
        // it.
        return this.updateTime;
    }

    /**
     * set updateTime
     *
     * @param updateTime updateTime
     */
    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * get isEnhanceData
     *
     * @return isEnhanceData
     */
    public Boolean getEnhanceData() {
        // This defaults to true, so prompts include enhance data unless it is explicitly turned
        // off.
        return this.isEnhanceData;
    }

    /**
     * set isEnhanceData
     *
     * @param enhanceData isEnhanceData
     */
    public void setEnhanceData(Boolean enhanceData) {
        this.isEnhanceData = enhanceData;
    }

    /**
     * get assertionFramework
     *
     * @return assertionFramework
     */
    public String getAssertionFramework() {
        // This defaults to the JUNIT constant's value rather than null, so a fresh cache always
        // names an assertion framework.
        return this.assertionFramework;
    }

    /**
     * set assertionFramework
     *
     * @param assertionFramework assertionFramework
     */
    public void setAssertionFramework(String assertionFramework) {
        this.assertionFramework = assertionFramework;
    }

    /**
     * get assertMethod
     *
     * @return assertMethod
     */
    public String getAssertMethod() {
        return this.assertMethod;
    }

    /**
     * set assertMethod
     *
     * @param assertMethod assertMethod
     */
    public void setAssertMethod(String assertMethod) {
        this.assertMethod = assertMethod;
    }
}

/*
 * Mutable holder for what the detailed HCS login form collects, filled through a fluent builder.
 * Outside this package, instances come only from builder(), since both constructors are
 * package-private; build() copies the builder's current fields into a new object, and the setters
 * here can change it afterwards.
 */
package com.huawei.toolkit.bean;

/**
 * 详细界面登录，HCS用户信息类
 */
public class HcsLoginComponentParam {
    private String domain;

    private String tenantName;

    private String uname;

    private String pwd;

    /**
     * isMemory and isFederalLogin are plain flags set by the builder or the setters; nothing in
     * this class acts on them.
     */
    private boolean isMemory;

    private boolean isFederalLogin;

    /**
     * Stores the arguments unchanged, with no null or empty checks.
     */
    HcsLoginComponentParam(String domain, String tenantName, String uname, String pwd, boolean isMemory,
        boolean isFederalLogin) {
        this.domain = domain;
        this.tenantName = tenantName;
        this.uname = uname;
        this.pwd = pwd;
        this.isMemory = isMemory;
        this.isFederalLogin = isFederalLogin;
    }

    /**
     * Each call returns a fresh builder, so separate forms never share builder state.
     */
    public static HcsLoginComponentParamBuilder builder() {
        return new HcsLoginComponentParamBuilder();
    }

    public String getDomain() {
        return this.domain;
    }

    public String getTenantName() {
        return this.tenantName;
    }

    public String getUname() {
        return this.uname;
    }

    public String getPwd() {
        return this.pwd;
    }

    public boolean isMemory() {
        return this.isMemory;
    }

    public boolean isFederalLogin() {
        return this.isFederalLogin;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setMemory(boolean isMemory) {
        this.isMemory = isMemory;
    }

    public void setFederalLogin(boolean isFederalLogin) {
        this.isFederalLogin = isFederalLogin;
    }

    /**
     * 关于登录界面的详细信息
     **/
    public static class HcsLoginComponentParamBuilder {
        private String domain;

        private String tenantName;

        private String uname;

        private String pwd;

        /**
         * Fields not set before build() stay null for the strings and false for the two flags.
         */
        private boolean isMemory;

        private boolean isFederalLogin;

        HcsLoginComponentParamBuilder() {
        }

        /**
         * Each builder method returns this so calls chain; setting a field twice keeps the last
         * value.
         */
        public HcsLoginComponentParamBuilder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public HcsLoginComponentParamBuilder tenantName(String tenantName) {
            this.tenantName = tenantName;
            return this;
        }

        public HcsLoginComponentParamBuilder uname(String uname) {
            this.uname = uname;
            return this;
        }

        public HcsLoginComponentParamBuilder pwd(String pwd) {
            this.pwd = pwd;
            return this;
        }

        public HcsLoginComponentParamBuilder isMemory(boolean isMemory) {
            this.isMemory = isMemory;
            return this;
        }

        public HcsLoginComponentParamBuilder isFederalLogin(boolean isFederalLogin) {
            this.isFederalLogin = isFederalLogin;
            return this;
        }

        /**
         * A builder can be reused: later build() calls produce separate objects holding whatever
         * values it has at that moment.
         */
        public HcsLoginComponentParam build() {
            return new HcsLoginComponentParam(this.domain, this.tenantName, this.uname, this.pwd, this.isMemory,
                this.isFederalLogin);
        }

        /**
         * Describes the builder's state, not a built object, listing each field name with its
         * current value.
         */
        @Override
        public String toString() {
            return "HcsLoginComponentParam.HcsLoginComponentParamBuilder(domain="
                + this.domain
                    + ", tenantName="
                    + this.tenantName
                    + ", uname="
                    + this.uname
                    + ", pwd="
                    + this.pwd
                    + ", isMemory="
                    + this.isMemory
                    + ", isFederalLogin="
                    + this.isFederalLogin
                    + ")";
        }
    }
}

/*
 * Holds the values of one test evolution record: what triggered it, where it ran (project, path,
 * source root, test and source file names, git url and commit), who ran it, and its outcome
 * (result, evolved lines and test files, failure text, cost, line counts before and after,
 * accepted count, apply flag and type). Each field has a matching getter and setter that only
 * stores and returns the value, with no checks or computed fields. Relations between fields, such
 * as before and after line counts, are left to the caller.
 */
package com.huawei.utcore.java.bean;

public class UtbotEvolveData {
    private String action; // 进化触发点
    /**
     * clickTime and evolveTime are plain Strings, so their format is whatever the caller writes;
     * nothing here parses, orders or validates them.
     */
    private String clickTime; //结果返回时间
    private String project; //工程名称
    private String path; //进化文件路径
    private String version; //本地安装IDEA插件的版本号
    private String userId; //用户ID
    private String departmentInfo; //用户所在部门编码
    private String sourceRoot; //源码根目录
    private String source; //来源
    private String ideaVersion;
    private String language; //语言





    private String testFileName; //测试文件名
    private String sourceFileName; //源码文件名
    private String gitUrl;
    private String gitCommit;
    private String evolveTime; //进化的时间
    private String result; //进化结果
    /**
     * evolvedLines and evolvedTests are primitive ints that default to 0, so an unset count looks
     * the same as a real zero. The Long counters below instead stay null until set.
     */
    private int evolvedLines; //进化行数
    private int evolvedTests; //进化的测试用例文件数量
    private String failedInfo; //进化失败信息
    private Long costs; //进化耗时
    /**
     * Before and after line counts are stored separately and never compared here. A change in
     * size, for example 120 lines before and 150 after giving 30 added, has to be computed by the
     * caller, which must also handle either value being null.
     */
    private Long preSourceCodeLines; //进化前源码文件行数
    private Long curSourceCodeLines; //进化后源码文件行数
    private Long preTestCodeLines; //进化前测试文件行数
    private Long curTestCodeLines; //进化后测试文件行数
    /**
     * acceptNums is a Long wrapper, so reading it before setAcceptNums returns null, and unboxing
     * that value would throw.
     */
    private Long acceptNums; //被接受的进化场景数量
    /**
     * Primitive flag that is false until setApply(true) is called. Under JavaBeans naming, the
     * isApply/setApply pair exposes it as the property "apply".
     */
    private boolean isApply; //是否应用进化用例
    private String evolvedType; //进化类型
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getClickTime() {
        return clickTime;
    }

    public void setClickTime(String clickTime) {
        this.clickTime = clickTime;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDepartmentInfo() {
        return departmentInfo;
    }

    public void setDepartmentInfo(String departmentInfo) {
        this.departmentInfo = departmentInfo;
    }

    public String getSourceRoot() {
        return sourceRoot;
    }

    public void setSourceRoot(String sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIdeaVersion() {
        return ideaVersion;
    }

    public void setIdeaVersion(String ideaVersion) {
        this.ideaVersion = ideaVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTestFileName() {
        return testFileName;
    }

    public void setTestFileName(String testFileName) {
        this.testFileName = testFileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getGitCommit() {
        return gitCommit;
    }

    public void setGitCommit(String gitCommit) {
        this.gitCommit = gitCommit;
    }

    public String getEvolveTime() {
        return evolveTime;
    }

    public void setEvolveTime(String evolveTime) {
        this.evolveTime = evolveTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Returns 0 when never set, because the field is a primitive int.
     */
    public int getEvolvedLines() {
        return evolvedLines;
    }

    public void setEvolvedLines(int evolvedLines) {
        this.evolvedLines = evolvedLines;
    }

    public int getEvolvedTests() {
        return evolvedTests;
    }

    public void setEvolvedTests(int evolvedTests) {
        this.evolvedTests = evolvedTests;
    }

    public String getFailedInfo() {
        return failedInfo;
    }

    public void setFailedInfo(String failedInfo) {
        this.failedInfo = failedInfo;
    }

    public Long getCosts() {
        return costs;
    }

    public void setCosts(Long costs) {
        this.costs = costs;
    }

    public Long getPreSourceCodeLines() {
        return preSourceCodeLines;
    }

    public void setPreSourceCodeLines(Long preSourceCodeLines) {
        this.preSourceCodeLines = preSourceCodeLines;
    }

    public Long getCurSourceCodeLines() {
        return curSourceCodeLines;
    }

    public void setCurSourceCodeLines(Long curSourceCodeLines) {
        this.curSourceCodeLines = curSourceCodeLines;
    }

    public Long getPreTestCodeLines() {
        return preTestCodeLines;
    }

    public void setPreTestCodeLines(Long preTestCodeLines) {
        this.preTestCodeLines = preTestCodeLines;
    }

    public Long getCurTestCodeLines() {
        return curTestCodeLines;
    }

    public void setCurTestCodeLines(Long curTestCodeLines) {
        this.curTestCodeLines = curTestCodeLines;
    }

    public Long getAcceptNums() {
        return acceptNums;
    }

    public void setAcceptNums(Long acceptNums) {
        this.acceptNums = acceptNums;
    }

    /**
     * Accessor for the primitive apply flag; it cannot return null.
     */
    public boolean isApply() {
        return isApply;
    }

    public void setApply(boolean apply) {
        isApply = apply;
    }

    public String getEvolvedType() {
        return evolvedType;
    }

    public void setEvolvedType(String evolvedType) {
        this.evolvedType = evolvedType;
    }
}

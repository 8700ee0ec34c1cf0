/*
 * Carries a flat set of values describing one generation run: the request settings (language,
 * action, test and mock frameworks, strategies, style), the outcome figures (result, created
 * lines, succeeded and failed cases, failure text, cost) and context such as project, path,
 * versions, source and file name. The accessors only store and return values, with no validation,
 * defaults or derived fields. Any consistency between related fields, such as succeeded plus
 * failed cases, is left to whoever fills the object.
 */
package com.huawei.utcore.java.bean;

public class UtbotData {
    private String language;
    private String action;

    /**
     * Boolean wrapper, so it stays null until setBatch is called, unlike the primitive isIncr and
     * isEnhancesData, which start as false.
     */
    private Boolean isBatch;
    private String project;
    private String path;
    private String version;
    private String userId;
    private String sourceRoot;
    private String strategy;
    private String testFramework;
    private String mockFramework;
    private String mockStatic;
    private String parameterizedStrategy;
    private String dataStrategy;
    private String style;
    private String result;
    /**
     * The Integer and Long counters here are wrappers: an unset count reads back as null rather
     * than 0, so code that unboxes them, for example adding succeeded and failed cases, must set
     * them first or check for null.
     */
    private Integer sourceCodeLines;
    private Long createLines;
    private Long succeedCases;
    private Long failedCases;
    private String failedInfo;
    private Long costs;
    private boolean isIncr;
    private String source;
    private String gitUrl;
    private String fileName;
    private String ideaVersion;
    private boolean isEnhancesData;
    private Integer sourceMethodNum;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Named getBatch rather than isBatch, so under JavaBeans naming the property is "batch" even
     * though the field is isBatch. Because it returns Boolean, it can return null.
     */
    public Boolean getBatch() {
        return isBatch;
    }

    public void setBatch(Boolean batch) {
        isBatch = batch;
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

    public String getSourceRoot() {
        return sourceRoot;
    }

    public void setSourceRoot(String sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getTestFramework() {
        return testFramework;
    }

    public void setTestFramework(String testFramework) {
        this.testFramework = testFramework;
    }

    public String getMockFramework() {
        return mockFramework;
    }

    public void setMockFramework(String mockFramework) {
        this.mockFramework = mockFramework;
    }

    public String getMockStatic() {
        return mockStatic;
    }

    public void setMockStatic(String mockStatic) {
        this.mockStatic = mockStatic;
    }

    public String getParameterizedStrategy() {
        return parameterizedStrategy;
    }

    public void setParameterizedStrategy(String parameterizedStrategy) {
        this.parameterizedStrategy = parameterizedStrategy;
    }

    public String getDataStrategy() {
        return dataStrategy;
    }

    public void setDataStrategy(String dataStrategy) {
        this.dataStrategy = dataStrategy;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Integer getSourceCodeLines() {
        return sourceCodeLines;
    }

    public void setSourceCodeLines(Integer sourceCodeLines) {
        this.sourceCodeLines = sourceCodeLines;
    }

    public Long getCreateLines() {
        return createLines;
    }

    public void setCreateLines(Long createLines) {
        this.createLines = createLines;
    }

    public Long getSucceedCases() {
        return succeedCases;
    }

    public void setSucceedCases(Long succeedCases) {
        this.succeedCases = succeedCases;
    }

    public Long getFailedCases() {
        return failedCases;
    }

    public void setFailedCases(Long failedCases) {
        this.failedCases = failedCases;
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

    /**
     * Primitive accessor; it returns false when setIncr was never called, so "not set" and
     * "explicitly false" cannot be told apart.
     */
    public boolean isIncr() {
        return isIncr;
    }

    public void setIncr(boolean incr) {
        isIncr = incr;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIdeaVersion(String ideaVersion) {
        this.ideaVersion = ideaVersion;
    }

    public String getIdeaVersion() {
        return ideaVersion;
    }

    /**
     * Like isIncr, this primitive flag defaults to false, and JavaBeans naming exposes it as the
     * property "enhancesData".
     */
    public boolean isEnhancesData() {
        return isEnhancesData;
    }

    public void setEnhancesData(boolean enhancesData) {
        isEnhancesData = enhancesData;
    }

    /**
     * The method count is an Integer like sourceCodeLines, so it is null until set, while
     * createLines and the case counts use Long.
     */
    public Integer getSourceMethodNum() {
        return sourceMethodNum;
    }

    public void setSourceMethodNum(Integer sourceMethodNum) {
        this.sourceMethodNum = sourceMethodNum;
    }
}

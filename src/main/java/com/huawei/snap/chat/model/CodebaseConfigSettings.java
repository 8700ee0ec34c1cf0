/*
 * Holds a user's codebase settings: the mode (Cloud, Local or Off), a threshold range and a
 * request-limit range, the embedding endpoint, key and model, the repository URL and branch, and
 * the cloud indexing status. getDefaultCodebaseConfigSettings builds the starting configuration
 * with the mode Off and fixed ranges. It picks the endpoint, and whether a key is set at all, from
 * TsBotServiceUtil.isYellowZone(). Both constructors and every setter store values without checks,
 * so any mode or status string passed in is kept as is.
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.util.TsBotServiceUtil;

/**
 * 配置代码库设置对象
 */
public class CodebaseConfigSettings {
    //黄区代码库配置
    private static final String CODEBASE_EMBEDDING_Y = "";

    //绿区代码库配置
    private static final String CODEBASE_EMBEDDING_G = "";

    //代码库Apikey配置
    private static final String CODEBASE_API_KEY = "";

    //代码库ModelID配置
    private static final String MODEL_ID = "";

    //云端代码库模式
    public final static String CLOUD_MODE = "Cloud";

    //本地代码库模式
    public final static String LOCAL_MODE = "Local";

    //不使用代码库模式
    public final static String OFF_MODE = "Off";

    /**
     * 云端代码库解析状态：unstart-未索引，success-解析完成，processing-正在解析
     */
    public final static String CLOUD_STATUS_UN_START = "unstart";
    /**
     * Together with CLOUD_STATUS_UN_START these are the cloud indexing states named in the comment
     * above; they are plain strings, so compare them with equals.
     */
    public final static String CLOUD_STATUS_SUCCESS = "success";
    public final static String CLOUD_STATUS_PROCESSING = "processing";

    /**
     * 代码库是否开启：CLOUD_MODE-"Cloud", LOCAL_MODE-"Local", OFF_MODE-"Off"中的一个
     */
    private String codebaseSwitch;

    /**
     * 展示调节数据信息
     */
    private CodebaseConfigInfo threshold;

    /**
     * 最大请求数信息
     */
    private CodebaseConfigInfo maximum;

    /**
     * 使用model情况
     */
    private String model;

    /**
     * 请求参数url存储
     */
    private String ollamaBaseURL;

    /**
     * 请求参数Apikey存储
     */
    private String apiKey;

    /**
     * 当前代码库地址
     */
    private String gitUrl;

    /**
     * 当前代码库分支名称
     */
    private String branchName;

    /**
     * 云端代码库解析状态
     */
    private String cloudCodebaseStatus;

    /**
     * 获取默认的代码库配置文件：
     * 判断当前绿黄区情况，默认使用OFF_MODE的代码库模式
     *
     * @return 代码库配置数据
     */
    public static CodebaseConfigSettings getDefaultCodebaseConfigSettings() {
        // Built through the no-arg constructor, so any field not set below stays null.
        CodebaseConfigSettings defaultSettings = new CodebaseConfigSettings();
        defaultSettings.setCodebaseSwitch(OFF_MODE);
        CodebaseConfigInfo thresholdInfo = new CodebaseConfigInfo();
        // The threshold range is 0 to 10, starting at 4.
        thresholdInfo.setCurrent(4);
        thresholdInfo.setMax(10);
        thresholdInfo.setMin(0);
        defaultSettings.setThreshold(thresholdInfo);
        CodebaseConfigInfo maxRequestsInfo = new CodebaseConfigInfo();
        // The request limit starts at its own ceiling: 50 within the range 0 to 50.
        maxRequestsInfo.setCurrent(50);
        maxRequestsInfo.setMax(50);
        maxRequestsInfo.setMin(0);
        defaultSettings.setMaximum(maxRequestsInfo);
        //根据当前绿黄区情况，设置不同的代码库配置
        if (TsBotServiceUtil.isYellowZone()) {
            // Only the URL is set in this branch, so apiKey stays null in the yellow-zone default.
            defaultSettings.setOllamaBaseURL(CODEBASE_EMBEDDING_Y);
        } else {
            // In any other zone both the URL and the key are filled.
            defaultSettings.setOllamaBaseURL(CODEBASE_EMBEDDING_G);
            defaultSettings.setApiKey(CODEBASE_API_KEY);
        }
        // The model is set the same way whatever the zone.
        defaultSettings.setModel(MODEL_ID);
        defaultSettings.setGitUrl("");
        defaultSettings.setBranchName("");
        // String.valueOf(Boolean.FALSE) gives the text false, so a fresh default holds that string
        // as its status rather than one of the CLOUD_STATUS constants.
        defaultSettings.setCloudCodebaseStatus(String.valueOf(Boolean.FALSE));
        return defaultSettings;
    }

    public String getCodebaseSwitch() {
        return codebaseSwitch;
    }

    public CodebaseConfigInfo getThreshold() {
        return threshold;
    }

    public CodebaseConfigInfo getMaximum() {
        return maximum;
    }

    public String getModel() {
        return model;
    }

    public String getOllamaBaseURL() {
        return ollamaBaseURL;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getCloudCodebaseStatus() {
        return cloudCodebaseStatus;
    }

    public void setCodebaseSwitch(String codebaseSwitch) {
        this.codebaseSwitch = codebaseSwitch;
    }

    public void setThreshold(CodebaseConfigInfo threshold) {
        this.threshold = threshold;
    }

    public void setMaximum(CodebaseConfigInfo maximum) {
        this.maximum = maximum;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOllamaBaseURL(String ollamaBaseURL) {
        this.ollamaBaseURL = ollamaBaseURL;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public void setCloudCodebaseStatus(String cloudCodebaseStatus) {
        this.cloudCodebaseStatus = cloudCodebaseStatus;
    }

    /**
     * Takes all nine fields in declaration order and stores them unchanged.
     */
    public CodebaseConfigSettings(String codebaseSwitch, CodebaseConfigInfo threshold, CodebaseConfigInfo maximum,
                                  String model, String ollamaBaseURL, String apiKey, String gitUrl, String branchName, String cloudCodebaseStatus) {
        this.codebaseSwitch = codebaseSwitch;
        this.threshold = threshold;
        this.maximum = maximum;
        this.model = model;
        this.ollamaBaseURL = ollamaBaseURL;
        this.apiKey = apiKey;
        this.gitUrl = gitUrl;
        this.branchName = branchName;
        this.cloudCodebaseStatus = cloudCodebaseStatus;
    }

    /**
     * Leaves every field null; the default factory relies on this and then fills each field
     * itself.
     */
    public CodebaseConfigSettings() {
    }
}

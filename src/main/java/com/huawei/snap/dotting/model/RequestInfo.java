/*
 * Holds one request record as a mutable bean with a getter and setter for each field, and turns
 * itself into a JSON string through fastjson in toString. Most string fields start from a private
 * static default method, and both the no-argument constructor and the nested builder draw on those
 * same methods. The builder records, for each string field, whether a value was supplied, so that
 * an explicit null survives build() while an unsupplied field falls back to its default. Five
 * fields (the two counters, the two render times and the diff list) have no default method, stay
 * at Java's zero or null unless given, and are marked so they never appear in the JSON.
 */
package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Fields fall into two groups. The String fields are written to JSON and have a matching
 * defaultXxx() method. The fields marked serialize=false are dropped from JSON; all of them except
 * originModelOutput are non-String and have no default method.
 */
public class RequestInfo {
    /**
     * Each String field from here down to promptMasterType starts as "" through its default
     * method, except outputLines. That holds whether the object comes from the no-argument
     * constructor or from a builder that never set the field.
     */
    private String sessionId;
    private String requestId;
    private String userId;
    private String language;
    private String requestType;
    private String trigger;
    private String dept;
    private String cnUsername;
    /**
     * The timestamp and both response times are kept as raw strings; nothing in this class parses,
     * checks or compares them.
     */
    private String timestamp;
    private String respStartTime;
    private String respEndTime;
    /**
     * The six numbered dept fields are independent of dept and of each other; no code here derives
     * one from another or checks that they are consistent.
     */
    private String dept1;
    private String dept2;
    private String dept3;
    private String dept4;
    private String dept5;
    private String dept6;
    private String cardType;
    private String ideInfo;
    private String pluginName;
    private String version;
    /**
     * inputContent and modelOutput hold free text. Both are included in toString's JSON, so
     * printing this object prints them in full.
     */
    private String inputContent;
    private String modelOutput;
    /**
     * The annotation applies to originModelOutput on the next line. It keeps this value in memory
     * and reachable through its getter but out of the JSON that toString produces, while
     * modelOutput beside it is written out.
     */
    @JSONField(serialize = false)
    private String originModelOutput;
    /**
     * Line counts are stored as strings rather than numbers. An unset inputLines is "", but an
     * unset outputLines is "0", so code reading them must not assume the two have the same empty
     * form.
     */
    private String inputLines;
    private String outputLines;
    private String requestStatus;
    private String modelName;
    private String modelVersion;
    private String modelId;
    private String repositoryUrl;
    private String repositoryBranch;
    private String modifiedFilePath;
    private String extraParams;
    private String promptMasterType;

    /**
     * From here on every field is flagged serialize=false. None of them has a default method, so
     * the no-argument constructor leaves them at 0, 0L or null.
     */
    @JSONField(serialize = false)
    private int totalCodeCharacters;
    /**
     * The two render times are longs that default to 0. Since 0 is also a legal stored value, a
     * reader cannot tell "never set" apart from an explicit zero.
     */
    @JSONField(serialize = false)
    private long firstRenderTime;
    @JSONField(serialize = false)
    private long lastRenderTime;
    /**
     * diffInfo stays null until a caller supplies a list, so readers must check for null before
     * iterating it.
     */
    @JSONField(serialize = false)
    private List<JSONObject> diffInfo;
    @JSONField(serialize = false)
    private int codeSnippetCnt;

    /**
     * Builds the string with JSON.toJSONString, so any logging or string concatenation of this
     * object yields JSON rather than a field dump. The serialize=false fields are omitted. Under
     * fastjson's default settings, properties whose value is null are also left out. For example,
     * an object built with outputLines(null) and nothing else prints every other string field as
     * "" but has no outputLines key.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * These private suppliers are the only place the initial values live. The no-argument
     * constructor and RequestInfoBuilder.build() both call them, so changing a return value here
     * changes both ways of creating an object at once.
     */
    private static String defaultSessionId() {
        return "";
    }

    private static String defaultRequestId() {
        return "";
    }

    private static String defaultUserId() {
        return "";
    }

    private static String defaultLanguage() {
        return "";
    }

    private static String defaultRequestType() {
        return "";
    }

    private static String defaultTrigger() {
        return "";
    }

    private static String defaultDept() {
        return "";
    }

    private static String defaultCnUsername() {
        return "";
    }

    private static String defaultTimestamp() {
        return "";
    }

    /**
     * All these suppliers return a new reference to the same literal on each call. Because String
     * is immutable, it does not matter that every instance shares that value.
     */
    private static String defaultRespStartTime() {
        return "";
    }

    private static String defaultRespEndTime() {
        return "";
    }

    private static String defaultDept1() {
        return "";
    }

    private static String defaultDept2() {
        return "";
    }

    private static String defaultDept3() {
        return "";
    }

    private static String defaultDept4() {
        return "";
    }

    private static String defaultDept5() {
        return "";
    }

    private static String defaultDept6() {
        return "";
    }

    private static String defaultCardType() {
        return "";
    }

    private static String defaultIdeInfo() {
        return "";
    }

    private static String defaultPluginName() {
        return "";
    }

    private static String defaultVersion() {
        return "";
    }

    private static String defaultInputContent() {
        return "";
    }

    /**
     * The default for modelOutput and the default for originModelOutput are separate methods, so
     * they can be changed independently even though both currently return "".
     */
    private static String defaultModelOutput() {
        return "";
    }

    private static String defaultOriginModelOutput() {
        return "";
    }

    private static String defaultInputLines() {
        return "";
    }

    /**
     * This is the only default in the class that is not the empty string. An unset outputLines
     * reads as "0" both after new RequestInfo() and after a build() that never called
     * outputLines(...).
     */
    private static String defaultOutputLines() {
        return "0";
    }

    private static String defaultRequestStatus() {
        return "";
    }

    private static String defaultModelName() {
        return "";
    }

    private static String defaultModelVersion() {
        return "";
    }

    private static String defaultModelId() {
        return "";
    }

    private static String defaultRepositoryUrl() {
        return "";
    }

    private static String defaultRepositoryBranch() {
        return "";
    }

    private static String defaultModifiedFilePath() {
        return "";
    }

    private static String defaultExtraParams() {
        return "";
    }

    private static String defaultPromptMasterType() {
        return "";
    }

    /**
     * This is the way into the builder from outside this package, because RequestInfoBuilder's
     * constructor has package access only. Each call returns a fresh builder with no fields marked
     * as set.
     */
    public static RequestInfoBuilder builder() {
        return new RequestInfoBuilder();
    }

    /**
     * Getters return the stored field as is. A field is null only if a setter, the all-arguments
     * constructor or an explicit builder call put null there; defaults never produce null for the
     * String fields.
     */
    public String getSessionId() {
        return this.sessionId;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getRequestType() {
        return this.requestType;
    }

    public String getTrigger() {
        return this.trigger;
    }

    public String getDept() {
        return this.dept;
    }

    public String getCnUsername() {
        return this.cnUsername;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getRespStartTime() {
        return this.respStartTime;
    }

    public String getRespEndTime() {
        return this.respEndTime;
    }

    public String getDept1() {
        return this.dept1;
    }

    public String getDept2() {
        return this.dept2;
    }

    public String getDept3() {
        return this.dept3;
    }

    public String getDept4() {
        return this.dept4;
    }

    public String getDept5() {
        return this.dept5;
    }

    public String getDept6() {
        return this.dept6;
    }

    public String getCardType() {
        return this.cardType;
    }

    public String getIdeInfo() {
        return this.ideInfo;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public String getVersion() {
        return this.version;
    }

    public String getInputContent() {
        return this.inputContent;
    }

    public String getModelOutput() {
        return this.modelOutput;
    }

    public String getOriginModelOutput() {
        return this.originModelOutput;
    }

    public String getInputLines() {
        return this.inputLines;
    }

    /**
     * outputLines returns "0", not "", when nothing was ever assigned; see defaultOutputLines.
     */
    public String getOutputLines() {
        return this.outputLines;
    }

    public String getRequestStatus() {
        return this.requestStatus;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getModelVersion() {
        return this.modelVersion;
    }

    public String getModelId() {
        return this.modelId;
    }

    public String getRepositoryUrl() {
        return this.repositoryUrl;
    }

    public String getRepositoryBranch() {
        return this.repositoryBranch;
    }

    public String getModifiedFilePath() {
        return this.modifiedFilePath;
    }

    public String getExtraParams() {
        return this.extraParams;
    }

    public String getPromptMasterType() {
        return this.promptMasterType;
    }

    /**
     * The five getters from here on read the fields that toString leaves out, so they are the only
     * way to get these values from an instance.
     */
    public int getTotalCodeCharacters() {
        return this.totalCodeCharacters;
    }

    public long getFirstRenderTime() {
        return this.firstRenderTime;
    }

    public long getLastRenderTime() {
        return this.lastRenderTime;
    }

    /**
     * Returns the same list object this instance holds, not a copy. Adding to or removing from it
     * changes what this RequestInfo sees as well.
     */
    public List<JSONObject> getDiffInfo() {
        return this.diffInfo;
    }

    public int getCodeSnippetCnt() {
        return this.codeSnippetCnt;
    }

    /**
     * Setters assign with no validation, so passing null replaces the "" default with null. That
     * key then drops out of the JSON under fastjson's default null handling.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public void setCnUsername(String cnUsername) {
        this.cnUsername = cnUsername;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setRespStartTime(String respStartTime) {
        this.respStartTime = respStartTime;
    }

    public void setRespEndTime(String respEndTime) {
        this.respEndTime = respEndTime;
    }

    public void setDept1(String dept1) {
        this.dept1 = dept1;
    }

    public void setDept2(String dept2) {
        this.dept2 = dept2;
    }

    public void setDept3(String dept3) {
        this.dept3 = dept3;
    }

    public void setDept4(String dept4) {
        this.dept4 = dept4;
    }

    public void setDept5(String dept5) {
        this.dept5 = dept5;
    }

    public void setDept6(String dept6) {
        this.dept6 = dept6;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setIdeInfo(String ideInfo) {
        this.ideInfo = ideInfo;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setInputContent(String inputContent) {
        this.inputContent = inputContent;
    }

    public void setModelOutput(String modelOutput) {
        this.modelOutput = modelOutput;
    }

    public void setOriginModelOutput(String originModelOutput) {
        this.originModelOutput = originModelOutput;
    }

    public void setInputLines(String inputLines) {
        this.inputLines = inputLines;
    }

    /**
     * Setting null here loses the "0" default for good; nothing restores it later.
     */
    public void setOutputLines(String outputLines) {
        this.outputLines = outputLines;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public void setRepositoryBranch(String repositoryBranch) {
        this.repositoryBranch = repositoryBranch;
    }

    public void setModifiedFilePath(String modifiedFilePath) {
        this.modifiedFilePath = modifiedFilePath;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }

    public void setPromptMasterType(String promptMasterType) {
        this.promptMasterType = promptMasterType;
    }

    /**
     * There are no increment helpers; callers that accumulate counts must read, add and write back
     * themselves, and this class provides no locking for concurrent updates.
     */
    public void setTotalCodeCharacters(int totalCodeCharacters) {
        this.totalCodeCharacters = totalCodeCharacters;
    }

    public void setFirstRenderTime(long firstRenderTime) {
        this.firstRenderTime = firstRenderTime;
    }

    public void setLastRenderTime(long lastRenderTime) {
        this.lastRenderTime = lastRenderTime;
    }

    /**
     * Stores the caller's list reference directly. Later changes made through the caller's
     * reference are visible through getDiffInfo, and the reverse also holds.
     */
    public void setDiffInfo(List<JSONObject> diffInfo) {
        this.diffInfo = diffInfo;
    }

    public void setCodeSnippetCnt(int codeSnippetCnt) {
        this.codeSnippetCnt = codeSnippetCnt;
    }

    /**
     * Fills each String field from its default method, giving 34 fields "" and outputLines "0".
     * totalCodeCharacters, firstRenderTime, lastRenderTime, diffInfo and codeSnippetCnt are not
     * assigned, so they keep Java's defaults of 0, 0L, 0L, null and 0.
     */
    public RequestInfo() {
        this.sessionId = defaultSessionId();
        this.requestId = defaultRequestId();
        this.userId = defaultUserId();
        this.language = defaultLanguage();
        this.requestType = defaultRequestType();
        this.trigger = defaultTrigger();
        this.dept = defaultDept();
        this.cnUsername = defaultCnUsername();
        this.timestamp = defaultTimestamp();
        this.respStartTime = defaultRespStartTime();
        this.respEndTime = defaultRespEndTime();
        this.dept1 = defaultDept1();
        this.dept2 = defaultDept2();
        this.dept3 = defaultDept3();
        this.dept4 = defaultDept4();
        this.dept5 = defaultDept5();
        this.dept6 = defaultDept6();
        this.cardType = defaultCardType();
        this.ideInfo = defaultIdeInfo();
        this.pluginName = defaultPluginName();
        this.version = defaultVersion();
        this.inputContent = defaultInputContent();
        this.modelOutput = defaultModelOutput();
        this.originModelOutput = defaultOriginModelOutput();
        this.inputLines = defaultInputLines();
        this.outputLines = defaultOutputLines();
        this.requestStatus = defaultRequestStatus();
        this.modelName = defaultModelName();
        this.modelVersion = defaultModelVersion();
        this.modelId = defaultModelId();
        this.repositoryUrl = defaultRepositoryUrl();
        this.repositoryBranch = defaultRepositoryBranch();
        this.modifiedFilePath = defaultModifiedFilePath();
        this.extraParams = defaultExtraParams();
        this.promptMasterType = defaultPromptMasterType();
    }

    /**
     * Assigns every argument directly and applies no defaults, so a null passed here stays null.
     * The parameter order is the contract that build() relies on. Many neighbouring parameters are
     * all String, so swapping two of them still compiles but silently stores values in the wrong
     * fields.
     */
    public RequestInfo(String sessionId, String requestId, String userId, String language, String requestType, String trigger, String dept, String cnUsername, String timestamp, String respStartTime, String respEndTime, String dept1, String dept2, String dept3, String dept4, String dept5, String dept6, String cardType, String ideInfo, String pluginName, String version, String inputContent, String modelOutput, String originModelOutput, String inputLines, String outputLines, String requestStatus, String modelName, String modelVersion, String modelId, String repositoryUrl, String repositoryBranch, String modifiedFilePath, String extraParams, String promptMasterType, int totalCodeCharacters, long firstRenderTime, long lastRenderTime, List<JSONObject> diffInfo, int codeSnippetCnt) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.userId = userId;
        this.language = language;
        this.requestType = requestType;
        this.trigger = trigger;
        this.dept = dept;
        this.cnUsername = cnUsername;
        this.timestamp = timestamp;
        this.respStartTime = respStartTime;
        this.respEndTime = respEndTime;
        this.dept1 = dept1;
        this.dept2 = dept2;
        this.dept3 = dept3;
        this.dept4 = dept4;
        this.dept5 = dept5;
        this.dept6 = dept6;
        this.cardType = cardType;
        this.ideInfo = ideInfo;
        this.pluginName = pluginName;
        this.version = version;
        this.inputContent = inputContent;
        this.modelOutput = modelOutput;
        this.originModelOutput = originModelOutput;
        this.inputLines = inputLines;
        this.outputLines = outputLines;
        this.requestStatus = requestStatus;
        this.modelName = modelName;
        this.modelVersion = modelVersion;
        this.modelId = modelId;
        this.repositoryUrl = repositoryUrl;
        this.repositoryBranch = repositoryBranch;
        this.modifiedFilePath = modifiedFilePath;
        this.extraParams = extraParams;
        this.promptMasterType = promptMasterType;
        this.totalCodeCharacters = totalCodeCharacters;
        this.firstRenderTime = firstRenderTime;
        this.lastRenderTime = lastRenderTime;
        this.diffInfo = diffInfo;
        this.codeSnippetCnt = codeSnippetCnt;
    }

    /**
     * Holds a candidate value for every field and, for each String field, a flag recording whether
     * its setter was called. build() uses the flags to choose between the supplied value and the
     * default. Setter methods return the builder, so calls can be chained in any order, and
     * calling the same setter twice keeps the last value.
     */
    public static class RequestInfoBuilder {
        /**
         * A $set flag becomes true the first time its setter runs and never goes back to false.
         * After that, even a null $value is passed to the object rather than replaced with the
         * default.
         */
        private boolean sessionId$set;
        /**
         * The $value fields start as null. Only build() turns an unset null into the default; the
         * builder itself never stores the default.
         */
        private String sessionId$value;
        private boolean requestId$set;
        private String requestId$value;
        private boolean userId$set;
        private String userId$value;
        private boolean language$set;
        private String language$value;
        private boolean requestType$set;
        private String requestType$value;
        private boolean trigger$set;
        private String trigger$value;
        private boolean dept$set;
        private String dept$value;
        private boolean cnUsername$set;
        private String cnUsername$value;
        private boolean timestamp$set;
        private String timestamp$value;
        private boolean respStartTime$set;
        private String respStartTime$value;
        private boolean respEndTime$set;
        private String respEndTime$value;
        private boolean dept1$set;
        private String dept1$value;
        private boolean dept2$set;
        private String dept2$value;
        private boolean dept3$set;
        private String dept3$value;
        private boolean dept4$set;
        private String dept4$value;
        private boolean dept5$set;
        private String dept5$value;
        private boolean dept6$set;
        private String dept6$value;
        private boolean cardType$set;
        private String cardType$value;
        private boolean ideInfo$set;
        private String ideInfo$value;
        private boolean pluginName$set;
        private String pluginName$value;
        private boolean version$set;
        private String version$value;
        private boolean inputContent$set;
        private String inputContent$value;
        private boolean modelOutput$set;
        private String modelOutput$value;
        private boolean originModelOutput$set;
        private String originModelOutput$value;
        private boolean inputLines$set;
        private String inputLines$value;
        private boolean outputLines$set;
        private String outputLines$value;
        private boolean requestStatus$set;
        private String requestStatus$value;
        private boolean modelName$set;
        private String modelName$value;
        private boolean modelVersion$set;
        private String modelVersion$value;
        private boolean modelId$set;
        private String modelId$value;
        private boolean repositoryUrl$set;
        private String repositoryUrl$value;
        private boolean repositoryBranch$set;
        private String repositoryBranch$value;
        private boolean modifiedFilePath$set;
        private String modifiedFilePath$value;
        private boolean extraParams$set;
        private String extraParams$value;
        private boolean promptMasterType$set;
        private String promptMasterType$value;
        /**
         * These five have no $set flag because they have no default method. An unset one passes 0,
         * 0L or null to the constructor, which matches what the no-argument constructor leaves in
         * place.
         */
        private int totalCodeCharacters;
        private long firstRenderTime;
        private long lastRenderTime;
        private List<JSONObject> diffInfo;
        private int codeSnippetCnt;

        /**
         * Package access means code outside com.huawei.snap.dotting.model must start from
         * RequestInfo.builder().
         */
        RequestInfoBuilder() {
        }

        /**
         * Stores the value and marks it as supplied, so sessionId(null) yields a null sessionId
         * instead of "". The same two-step pattern repeats in every String setter below.
         */
        public RequestInfoBuilder sessionId(String sessionId) {
            this.sessionId$value = sessionId;
            this.sessionId$set = true;
            return this;
        }

        public RequestInfoBuilder requestId(String requestId) {
            this.requestId$value = requestId;
            this.requestId$set = true;
            return this;
        }

        public RequestInfoBuilder userId(String userId) {
            this.userId$value = userId;
            this.userId$set = true;
            return this;
        }

        public RequestInfoBuilder language(String language) {
            this.language$value = language;
            this.language$set = true;
            return this;
        }

        public RequestInfoBuilder requestType(String requestType) {
            this.requestType$value = requestType;
            this.requestType$set = true;
            return this;
        }

        public RequestInfoBuilder trigger(String trigger) {
            this.trigger$value = trigger;
            this.trigger$set = true;
            return this;
        }

        public RequestInfoBuilder dept(String dept) {
            this.dept$value = dept;
            this.dept$set = true;
            return this;
        }

        public RequestInfoBuilder cnUsername(String cnUsername) {
            this.cnUsername$value = cnUsername;
            this.cnUsername$set = true;
            return this;
        }

        public RequestInfoBuilder timestamp(String timestamp) {
            this.timestamp$value = timestamp;
            this.timestamp$set = true;
            return this;
        }

        public RequestInfoBuilder respStartTime(String respStartTime) {
            this.respStartTime$value = respStartTime;
            this.respStartTime$set = true;
            return this;
        }

        public RequestInfoBuilder respEndTime(String respEndTime) {
            this.respEndTime$value = respEndTime;
            this.respEndTime$set = true;
            return this;
        }

        public RequestInfoBuilder dept1(String dept1) {
            this.dept1$value = dept1;
            this.dept1$set = true;
            return this;
        }

        public RequestInfoBuilder dept2(String dept2) {
            this.dept2$value = dept2;
            this.dept2$set = true;
            return this;
        }

        public RequestInfoBuilder dept3(String dept3) {
            this.dept3$value = dept3;
            this.dept3$set = true;
            return this;
        }

        public RequestInfoBuilder dept4(String dept4) {
            this.dept4$value = dept4;
            this.dept4$set = true;
            return this;
        }

        public RequestInfoBuilder dept5(String dept5) {
            this.dept5$value = dept5;
            this.dept5$set = true;
            return this;
        }

        public RequestInfoBuilder dept6(String dept6) {
            this.dept6$value = dept6;
            this.dept6$set = true;
            return this;
        }

        public RequestInfoBuilder cardType(String cardType) {
            this.cardType$value = cardType;
            this.cardType$set = true;
            return this;
        }

        public RequestInfoBuilder ideInfo(String ideInfo) {
            this.ideInfo$value = ideInfo;
            this.ideInfo$set = true;
            return this;
        }

        public RequestInfoBuilder pluginName(String pluginName) {
            this.pluginName$value = pluginName;
            this.pluginName$set = true;
            return this;
        }

        public RequestInfoBuilder version(String version) {
            this.version$value = version;
            this.version$set = true;
            return this;
        }

        public RequestInfoBuilder inputContent(String inputContent) {
            this.inputContent$value = inputContent;
            this.inputContent$set = true;
            return this;
        }

        public RequestInfoBuilder modelOutput(String modelOutput) {
            this.modelOutput$value = modelOutput;
            this.modelOutput$set = true;
            return this;
        }

        public RequestInfoBuilder originModelOutput(String originModelOutput) {
            this.originModelOutput$value = originModelOutput;
            this.originModelOutput$set = true;
            return this;
        }

        public RequestInfoBuilder inputLines(String inputLines) {
            this.inputLines$value = inputLines;
            this.inputLines$set = true;
            return this;
        }

        /**
         * outputLines(null) produces a null outputLines after build(), not the "0" default,
         * because the flag is set regardless of the value.
         */
        public RequestInfoBuilder outputLines(String outputLines) {
            this.outputLines$value = outputLines;
            this.outputLines$set = true;
            return this;
        }

        public RequestInfoBuilder requestStatus(String requestStatus) {
            this.requestStatus$value = requestStatus;
            this.requestStatus$set = true;
            return this;
        }

        public RequestInfoBuilder modelName(String modelName) {
            this.modelName$value = modelName;
            this.modelName$set = true;
            return this;
        }

        public RequestInfoBuilder modelVersion(String modelVersion) {
            this.modelVersion$value = modelVersion;
            this.modelVersion$set = true;
            return this;
        }

        public RequestInfoBuilder modelId(String modelId) {
            this.modelId$value = modelId;
            this.modelId$set = true;
            return this;
        }

        public RequestInfoBuilder repositoryUrl(String repositoryUrl) {
            this.repositoryUrl$value = repositoryUrl;
            this.repositoryUrl$set = true;
            return this;
        }

        public RequestInfoBuilder repositoryBranch(String repositoryBranch) {
            this.repositoryBranch$value = repositoryBranch;
            this.repositoryBranch$set = true;
            return this;
        }

        public RequestInfoBuilder modifiedFilePath(String modifiedFilePath) {
            this.modifiedFilePath$value = modifiedFilePath;
            this.modifiedFilePath$set = true;
            return this;
        }

        public RequestInfoBuilder extraParams(String extraParams) {
            this.extraParams$value = extraParams;
            this.extraParams$set = true;
            return this;
        }

        public RequestInfoBuilder promptMasterType(String promptMasterType) {
            this.promptMasterType$value = promptMasterType;
            this.promptMasterType$set = true;
            return this;
        }

        /**
         * The five setters from here on only store the value; with no flag, calling
         * totalCodeCharacters(0) has the same effect as never calling it.
         */
        public RequestInfoBuilder totalCodeCharacters(int totalCodeCharacters) {
            this.totalCodeCharacters = totalCodeCharacters;
            return this;
        }

        public RequestInfoBuilder firstRenderTime(long firstRenderTime) {
            this.firstRenderTime = firstRenderTime;
            return this;
        }

        public RequestInfoBuilder lastRenderTime(long lastRenderTime) {
            this.lastRenderTime = lastRenderTime;
            return this;
        }

        /**
         * Keeps the caller's list reference, and build() hands that same reference to the new
         * object. Every RequestInfo built from this builder shares that one list.
         */
        public RequestInfoBuilder diffInfo(List<JSONObject> diffInfo) {
            this.diffInfo = diffInfo;
            return this;
        }

        public RequestInfoBuilder codeSnippetCnt(int codeSnippetCnt) {
            this.codeSnippetCnt = codeSnippetCnt;
            return this;
        }

        /**
         * For each String field, starts from the stored $value and swaps in the default only when
         * its flag is false. For example, builder().sessionId("s1").outputLines(null).build()
         * gives sessionId "s1", outputLines null, requestId "" and totalCodeCharacters 0. The
         * builder is not reset, so calling build() again returns a new object with the same
         * values.
         */
        public RequestInfo build() {
            // A local copy is used so that applying a default during build() never changes the
            // builder's own state. A later toString on the builder still shows null for fields
            // that were never set.
            String sessionId$value = this.sessionId$value;
            if (!this.sessionId$set) {
                sessionId$value = RequestInfo.defaultSessionId();
            }
            String requestId$value = this.requestId$value;
            if (!this.requestId$set) {
                requestId$value = RequestInfo.defaultRequestId();
            }
            String userId$value = this.userId$value;
            if (!this.userId$set) {
                userId$value = RequestInfo.defaultUserId();
            }
            String language$value = this.language$value;
            if (!this.language$set) {
                language$value = RequestInfo.defaultLanguage();
            }
            String requestType$value = this.requestType$value;
            if (!this.requestType$set) {
                requestType$value = RequestInfo.defaultRequestType();
            }
            String trigger$value = this.trigger$value;
            if (!this.trigger$set) {
                trigger$value = RequestInfo.defaultTrigger();
            }
            String dept$value = this.dept$value;
            if (!this.dept$set) {
                dept$value = RequestInfo.defaultDept();
            }
            String cnUsername$value = this.cnUsername$value;
            if (!this.cnUsername$set) {
                cnUsername$value = RequestInfo.defaultCnUsername();
            }
            String timestamp$value = this.timestamp$value;
            if (!this.timestamp$set) {
                timestamp$value = RequestInfo.defaultTimestamp();
            }
            String respStartTime$value = this.respStartTime$value;
            if (!this.respStartTime$set) {
                respStartTime$value = RequestInfo.defaultRespStartTime();
            }
            String respEndTime$value = this.respEndTime$value;
            if (!this.respEndTime$set) {
                respEndTime$value = RequestInfo.defaultRespEndTime();
            }
            String dept1$value = this.dept1$value;
            if (!this.dept1$set) {
                dept1$value = RequestInfo.defaultDept1();
            }
            String dept2$value = this.dept2$value;
            if (!this.dept2$set) {
                dept2$value = RequestInfo.defaultDept2();
            }
            String dept3$value = this.dept3$value;
            if (!this.dept3$set) {
                dept3$value = RequestInfo.defaultDept3();
            }
            String dept4$value = this.dept4$value;
            if (!this.dept4$set) {
                dept4$value = RequestInfo.defaultDept4();
            }
            String dept5$value = this.dept5$value;
            if (!this.dept5$set) {
                dept5$value = RequestInfo.defaultDept5();
            }
            String dept6$value = this.dept6$value;
            if (!this.dept6$set) {
                dept6$value = RequestInfo.defaultDept6();
            }
            String cardType$value = this.cardType$value;
            if (!this.cardType$set) {
                cardType$value = RequestInfo.defaultCardType();
            }
            String ideInfo$value = this.ideInfo$value;
            if (!this.ideInfo$set) {
                ideInfo$value = RequestInfo.defaultIdeInfo();
            }
            String pluginName$value = this.pluginName$value;
            if (!this.pluginName$set) {
                pluginName$value = RequestInfo.defaultPluginName();
            }
            String version$value = this.version$value;
            if (!this.version$set) {
                version$value = RequestInfo.defaultVersion();
            }
            String inputContent$value = this.inputContent$value;
            if (!this.inputContent$set) {
                inputContent$value = RequestInfo.defaultInputContent();
            }
            String modelOutput$value = this.modelOutput$value;
            if (!this.modelOutput$set) {
                modelOutput$value = RequestInfo.defaultModelOutput();
            }
            String originModelOutput$value = this.originModelOutput$value;
            if (!this.originModelOutput$set) {
                originModelOutput$value = RequestInfo.defaultOriginModelOutput();
            }
            String inputLines$value = this.inputLines$value;
            if (!this.inputLines$set) {
                inputLines$value = RequestInfo.defaultInputLines();
            }
            // This is the one branch whose fallback is "0" rather than "". Tracing an unset
            // builder: outputLines$set is false, so outputLines$value becomes
            // defaultOutputLines(), which is "0".
            String outputLines$value = this.outputLines$value;
            if (!this.outputLines$set) {
                outputLines$value = RequestInfo.defaultOutputLines();
            }
            String requestStatus$value = this.requestStatus$value;
            if (!this.requestStatus$set) {
                requestStatus$value = RequestInfo.defaultRequestStatus();
            }
            String modelName$value = this.modelName$value;
            if (!this.modelName$set) {
                modelName$value = RequestInfo.defaultModelName();
            }
            String modelVersion$value = this.modelVersion$value;
            if (!this.modelVersion$set) {
                modelVersion$value = RequestInfo.defaultModelVersion();
            }
            String modelId$value = this.modelId$value;
            if (!this.modelId$set) {
                modelId$value = RequestInfo.defaultModelId();
            }
            String repositoryUrl$value = this.repositoryUrl$value;
            if (!this.repositoryUrl$set) {
                repositoryUrl$value = RequestInfo.defaultRepositoryUrl();
            }
            String repositoryBranch$value = this.repositoryBranch$value;
            if (!this.repositoryBranch$set) {
                repositoryBranch$value = RequestInfo.defaultRepositoryBranch();
            }
            String modifiedFilePath$value = this.modifiedFilePath$value;
            if (!this.modifiedFilePath$set) {
                modifiedFilePath$value = RequestInfo.defaultModifiedFilePath();
            }
            String extraParams$value = this.extraParams$value;
            if (!this.extraParams$set) {
                extraParams$value = RequestInfo.defaultExtraParams();
            }
            String promptMasterType$value = this.promptMasterType$value;
            if (!this.promptMasterType$set) {
                promptMasterType$value = RequestInfo.defaultPromptMasterType();
            }
            // The arguments must follow the all-arguments constructor's parameter order exactly.
            // The non-String fields are read straight from the builder, with no default step,
            // after the 35 String values.
            return new RequestInfo(sessionId$value, requestId$value, userId$value, language$value, requestType$value, trigger$value, dept$value, cnUsername$value, timestamp$value, respStartTime$value, respEndTime$value, dept1$value, dept2$value, dept3$value, dept4$value, dept5$value, dept6$value, cardType$value, ideInfo$value, pluginName$value, version$value, inputContent$value, modelOutput$value, originModelOutput$value, inputLines$value, outputLines$value, requestStatus$value, modelName$value, modelVersion$value, modelId$value, repositoryUrl$value, repositoryBranch$value, modifiedFilePath$value, extraParams$value, promptMasterType$value, totalCodeCharacters, firstRenderTime, lastRenderTime, diffInfo, codeSnippetCnt);
        }

        /**
         * Prints the raw builder state by plain concatenation rather than JSON. Unset fields show
         * as null even though build() would turn them into "" or "0", and the output includes
         * originModelOutput and the other fields that RequestInfo.toString leaves out.
         */
        @Override
        public String toString() {
            return "RequestInfo.RequestInfoBuilder(sessionId$value=" + this.sessionId$value + ", requestId$value=" + this.requestId$value + ", userId$value=" + this.userId$value + ", language$value=" + this.language$value + ", requestType$value=" + this.requestType$value + ", trigger$value=" + this.trigger$value + ", dept$value=" + this.dept$value + ", cnUsername$value=" + this.cnUsername$value + ", timestamp$value=" + this.timestamp$value + ", respStartTime$value=" + this.respStartTime$value + ", respEndTime$value=" + this.respEndTime$value + ", dept1$value=" + this.dept1$value + ", dept2$value=" + this.dept2$value + ", dept3$value=" + this.dept3$value + ", dept4$value=" + this.dept4$value + ", dept5$value=" + this.dept5$value + ", dept6$value=" + this.dept6$value + ", cardType$value=" + this.cardType$value + ", ideInfo$value=" + this.ideInfo$value + ", pluginName$value=" + this.pluginName$value + ", version$value=" + this.version$value + ", inputContent$value=" + this.inputContent$value + ", modelOutput$value=" + this.modelOutput$value + ", originModelOutput$value=" + this.originModelOutput$value + ", inputLines$value=" + this.inputLines$value + ", outputLines$value=" + this.outputLines$value + ", requestStatus$value=" + this.requestStatus$value + ", modelName$value=" + this.modelName$value + ", modelVersion$value=" + this.modelVersion$value + ", modelId$value=" + this.modelId$value + ", repositoryUrl$value=" + this.repositoryUrl$value + ", repositoryBranch$value=" + this.repositoryBranch$value + ", modifiedFilePath$value=" + this.modifiedFilePath$value + ", extraParams$value=" + this.extraParams$value + ", promptMasterType$value=" + this.promptMasterType$value + ", totalCodeCharacters=" + this.totalCodeCharacters + ", firstRenderTime=" + this.firstRenderTime + ", lastRenderTime=" + this.lastRenderTime + ", diffInfo=" + this.diffInfo + ", codeSnippetCnt=" + this.codeSnippetCnt + ')';
        }
    }
}

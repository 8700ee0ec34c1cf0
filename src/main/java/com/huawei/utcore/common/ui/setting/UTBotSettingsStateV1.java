/*
 * Holds the unit-test generator's settings as strings in one shared instance, and each setter
 * updates its field and then persists the value through ConfigUtil under a fixed key. getInstance
 * reloads twelve fields from ConfigUtil on every call and mutates the shared instance in place, so
 * earlier references see the refreshed values. enableUTGenerate and enableBranchDepthCoverage are
 * not reloaded and hold their initializer or last set value. Every getter returns its field
 * unchanged.
 */
package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.utils.ConfigUtil;

public class UTBotSettingsStateV1 {
    /**
     * Single eagerly created instance that all getInstance callers share.
     */
    private static final UTBotSettingsStateV1 STATE = new UTBotSettingsStateV1();

    private String enableUTGenerate = "enabled";
    private String useLLMEnhance = "disabled";
    private String enableBranchDepthCoverage = "disabled";
    private String useRAG = "disabled";
    private String nameStyle = "snake case";
    private String enableAutoImport = "disabled";
    /**
     * This "enabled" initializer is overwritten on the first getInstance call, and the field
     * becomes "disabled" when ut.enable.directory.generate is unset.
     */
    private String enableDirectory = "enabled";
    private String enAssertThrow = "disabled";
    private String enGenerateAssertMsg = "disabled";
    private String testcaseNameSuffix = "number";
    /**
     * These two fields are null until getInstance loads them; after that an absent key yields
     * "disabled".
     */
    private String isEnhanceTestcaseDescription;
    private String enGenerateControllerTestCaseDoc;
    private String verifyMock = "disabled";

    //H2 database
    private String useH2Database = "disabled";

    /**
     * The reads run in a fixed sequence with the second argument of each getValue as the default,
     * and the instance is returned only after all twelve assignments.
     */
    public static UTBotSettingsStateV1 getInstance() {
        STATE.enableAutoImport = ConfigUtil.getValue("ut.check.test.framework", "disabled");
        STATE.enAssertThrow = ConfigUtil.getValue("ut.generate.assert.throw", "disabled");
        STATE.verifyMock = ConfigUtil.getValue("ut.generate.verification", "disabled");
        STATE.isEnhanceTestcaseDescription = ConfigUtil.getValue("ut.generate.case.description", "disabled");
        STATE.enableDirectory = ConfigUtil.getValue("ut.enable.directory.generate", "disabled");
        STATE.enGenerateAssertMsg = ConfigUtil.getValue("ut.generate.assertion.message", "disabled");
        STATE.enGenerateControllerTestCaseDoc = ConfigUtil.getValue("ut.generate.case.javadoc", "disabled");
        STATE.useH2Database = ConfigUtil.getValue("ut.use.h2.database", "disabled");
        STATE.useLLMEnhance = ConfigUtil.getValue("ut.use.llm.enhance", "disabled");
        STATE.useRAG = ConfigUtil.getValue("ut.use.rag", "disabled");
        STATE.nameStyle = ConfigUtil.getValue("ut.method.name.style", "snake case");
        STATE.testcaseNameSuffix = ConfigUtil.getValue("ut.method.name.suffix", "number");
        return STATE;
    }

    public String getEnableUTGenerate() {
        return enableUTGenerate;
    }

    /**
     * ut.enable.generate is written here but never read by getInstance, so this field changes only
     * through this setter.
     */
    public void setEnableUTGenerate(String enableUTGenerate) {
        this.enableUTGenerate = enableUTGenerate;
        ConfigUtil.setValue("ut.enable.generate", enableUTGenerate);
    }

    public String getUseLLMEnhance() {
        return useLLMEnhance;
    }

    public String getUseRAG() {
        return useRAG;
    }

    public void setUseLLMEnhance(String useLLMEnhance) {
        this.useLLMEnhance = useLLMEnhance;
        ConfigUtil.setValue("ut.use.llm.enhance", useLLMEnhance);
    }

    public void setUseRAG(String useRAG) {
        this.useRAG = useRAG;
        ConfigUtil.setValue("ut.use.rag", useRAG);
    }

    /**
     * No environment check is made. Since getInstance skips this key, the result reflects only the
     * initializer or the last setEnableBranchDepthCoverage call.
     */
    public String getEnableBranchDepthCoverage() {
        return enableBranchDepthCoverage;
    }

    /**
     * Stores and persists the argument unchanged; for example "enabled" becomes both the field
     * value and the ut.enable.branch.depth.coverage entry.
     */
    public void setEnableBranchDepthCoverage(String enableBranchDepthCoverage) {
        this.enableBranchDepthCoverage = enableBranchDepthCoverage;
        ConfigUtil.setValue("ut.enable.branch.depth.coverage", enableBranchDepthCoverage);
    }

    public String getNameStyle() {
        return nameStyle;
    }

    public void setNameStyle(String nameStyle) {
        this.nameStyle = nameStyle;
        ConfigUtil.setValue("ut.method.name.style", nameStyle);
    }

    public String getEnableAutoImport() {
        return enableAutoImport;
    }

    /**
     * The field name and key differ: auto import is stored under ut.check.test.framework.
     */
    public void setEnableAutoImport(String enableAutoImport) {
        this.enableAutoImport = enableAutoImport;
        ConfigUtil.setValue("ut.check.test.framework", enableAutoImport);
    }

    public String getEnableDirectory() {
        return enableDirectory;
    }

    public void setEnableDirectory(String enableDirectory) {
        this.enableDirectory = enableDirectory;
        ConfigUtil.setValue("ut.enable.directory.generate", enableDirectory);
    }

    public String getEnAssertThrow() {
        return enAssertThrow;
    }

    public void setEnAssertThrow(String enAssertThrow) {
        this.enAssertThrow = enAssertThrow;
        ConfigUtil.setValue("ut.generate.assert.throw", enAssertThrow);
    }

    public String getTestcaseNameSuffix() {
        return testcaseNameSuffix;
    }

    /**
     * Persisted under ut.method.name.suffix, the key that getInstance reloads with "number" as its
     * default.
     */
    public void setTestcaseNameSuffix(String testcaseNameSuffix) {
        this.testcaseNameSuffix = testcaseNameSuffix;
        ConfigUtil.setValue("ut.method.name.suffix", testcaseNameSuffix);
    }

    public String getIsEnhanceTestcaseDescription() {
        return isEnhanceTestcaseDescription;
    }

    public void setIsEnhanceTestcaseDescription(String isEnhanceTestcaseDescription) {
        this.isEnhanceTestcaseDescription = isEnhanceTestcaseDescription;
        ConfigUtil.setValue("ut.generate.case.description", isEnhanceTestcaseDescription);
    }

    public String getEnGenerateControllerTestCaseDoc() {
        return enGenerateControllerTestCaseDoc;
    }

    public void setEnGenerateControllerTestCaseDoc(String enGenerateControllerTestCaseDoc) {
        this.enGenerateControllerTestCaseDoc = enGenerateControllerTestCaseDoc;
        ConfigUtil.setValue("ut.generate.case.javadoc", enGenerateControllerTestCaseDoc);
    }

    public String getEnGenerateAssertMsg() {
        return enGenerateAssertMsg;
    }

    public void setEnGenerateAssertMsg(String enGenerateAssertMsg) {
        this.enGenerateAssertMsg = enGenerateAssertMsg;
        ConfigUtil.setValue("ut.generate.assertion.message", enGenerateAssertMsg);
    }

    public String getVerifyMock() {
        return verifyMock;
    }

    public void setVerifyMock(String verifyMock) {
        this.verifyMock = verifyMock;
        ConfigUtil.setValue("ut.generate.verification", verifyMock);
    }

    public String getUseH2Database() {
        return useH2Database;
    }

    /**
     * The field is assigned before ConfigUtil.setValue, so the in-memory value changes even if
     * persisting throws.
     */
    public void setUseH2Database(String useH2Database) {
        this.useH2Database = useH2Database;
        ConfigUtil.setValue("ut.use.h2.database", useH2Database);
    }
}

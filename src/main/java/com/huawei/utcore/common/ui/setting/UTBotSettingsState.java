/*
 * Holds the unit-test generator's settings as strings in one shared instance, and each setter
 * updates its field and then persists the value through ConfigUtil under a fixed key. getInstance
 * reloads twelve of the fields from ConfigUtil on every call and mutates the shared instance in
 * place, so callers holding an earlier reference also see the refreshed values. enableUTGenerate
 * and enableBranchDepthCoverage are not reloaded and keep their in-memory value. Branch-depth
 * coverage is forced to "disabled" on both read and write whenever CommonUtil.isInIdea() is true.
 */
package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.ConfigUtil;

public class UTBotSettingsState {
    /**
     * Eagerly created single instance returned by getInstance; all callers share it and see each
     * other's changes.
     */
    private static final UTBotSettingsState STATE = new UTBotSettingsState();

    /**
     * getInstance never reads ut.enable.generate, so callers get this initializer until
     * setEnableUTGenerate runs.
     */
    private String enableUTGenerate = "enabled";
    private String useLLMEnhance = "disabled";
    private String enableBranchDepthCoverage = "disabled";
    private String useRAG = "disabled";
    private String nameStyle = "snake case";
    private String enableAutoImport = "disabled";
    /**
     * The "enabled" initializer is replaced on the first getInstance call, and that call yields
     * "disabled" when ut.enable.directory.generate is unset.
     */
    private String enableDirectory = "enabled";
    private String enAssertThrow = "disabled";
    private String enGenerateAssertMsg = "disabled";
    private String testcaseNameSuffix = "number";
    /**
     * These two fields have no initializer and stay null until getInstance loads them; after that
     * an absent key gives "disabled".
     */
    private String isEnhanceTestcaseDescription;
    private String enGenerateControllerTestCaseDoc;
    private String verifyMock = "disabled";
    private String useH2Database = "disabled";

    /**
     * Each call re-reads the keys, passing the second argument of each getValue as the default, so
     * a value changed in config since the last call shows up here.
     */
    public static UTBotSettingsState getInstance() {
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
     * Persists under ut.enable.generate, a key getInstance does not read back, so this setter is
     * the only way the field changes.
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
     * Inside IDEA this returns "disabled" regardless of the field, so a field holding "enabled"
     * still reads as "disabled" there.
     */
    public String getEnableBranchDepthCoverage() {
        if (CommonUtil.isInIdea()) {
            return "disabled";
        }
        return this.enableBranchDepthCoverage;
    }

    /**
     * In IDEA the argument is ignored and both the field and ut.enable.branch.depth.coverage
     * become "disabled", so setEnableBranchDepthCoverage("enabled") leaves the feature off;
     * elsewhere the argument is stored and persisted unchanged.
     */
    public void setEnableBranchDepthCoverage(String enableBranchDepthCoverage) {
        if (CommonUtil.isInIdea()) {
            this.enableBranchDepthCoverage = "disabled";
            ConfigUtil.setValue("ut.enable.branch.depth.coverage", "disabled");
        } else {
            this.enableBranchDepthCoverage = enableBranchDepthCoverage;
            ConfigUtil.setValue("ut.enable.branch.depth.coverage", enableBranchDepthCoverage);
        }
    }

    public String getNameStyle() {
        return nameStyle;
    }

    /**
     * The value is a display string such as the default "snake case", persisted under the same key
     * that getInstance reloads from.
     */
    public void setNameStyle(String nameStyle) {
        this.nameStyle = nameStyle;
        ConfigUtil.setValue("ut.method.name.style", nameStyle);
    }

    public String getEnableAutoImport() {
        return enableAutoImport;
    }

    /**
     * The field name and config key differ: this setting is stored under ut.check.test.framework.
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
     * Persisted under ut.method.name.suffix, which getInstance reloads with "number" as its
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
     * As in every setter, the field is assigned before ConfigUtil.setValue, so the in-memory value
     * changes even if persisting throws.
     */
    public void setUseH2Database(String useH2Database) {
        this.useH2Database = useH2Database;
        ConfigUtil.setValue("ut.use.h2.database", useH2Database);
    }
}

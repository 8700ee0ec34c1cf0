/*
 * Holds the plugin's application-wide settings and flags, which the IDE saves to
 * CodeElfPersistentState.xml through PersistentStateComponent; getState hands out this very object
 * and loadState copies saved values into it. Other code reads and writes the public fields
 * directly. The JCEF switches are nullable so that, until set, each getter reads the current IDE
 * Registry value and caches it, and each setter stores the value and writes it back to the
 * Registry. updateProjectInitFlag trims the per-project init map to the open projects.
 */
package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Description: 插件的应用级持久化设置
 */
@State(
        name = "com.huawei.codeelf.common.settings.CodeElfPersistentState",
        storages = {@Storage("CodeElfPersistentState.xml")}
)
public class CodeElfPersistentState implements PersistentStateComponent<CodeElfPersistentState> {
    public boolean isFirstInstallationV3 = true;
    public boolean isFirstInstallationV4 = true;
    public boolean isFirstInstallationV5 = true;
    public boolean isFirstInstallationV6 = true;
    public boolean isFirstInstallationV7 = true;
    public boolean isFirstInstallationV8 = true;
    public boolean isFirstInstallationV9 = true;
    public boolean freeBenefitNotification = true;
    public boolean dailyClaimDontRemind = false;
    public Set<String> hasShowTrialTipSet = new HashSet<>();
    public Map<String, String> showFreeBenefitsMap = new HashMap<>();
    public Map<String, String> showCreditTipsMap = new HashMap<>();
    public String tsbotCreateSessionUrl = "";
    public String tsbotGetAnswerUrl = "";
    public int langSwitchFlag = 1;
    public String chatLangSwitchFlag = "Chinese";
    public int fontSize = 12;
    // Default depends on the build: true where VersionUtil reports an internal build.
    public boolean keepContext = VersionUtil.isInternal();
    // 个人智能体默认prompt
    public String personalPrompt;
    public String tsbotDomainUrl = "";
    public String region;
    // Private, but with a public getter and setter below, so the XML serializer still handles it
    // as a bean property.
    private String utTimerStateMap;
    public boolean isFullLineCompletionPluginDisabled = false;
    public String username = "";
    // Private with a getter and setter, like utTimerStateMap.
    private String gitInfoForCodeGen = null;
    // 用来标识是否展示我的额度气泡
    public boolean shouldTip = true;
    // 代码解释器
    public boolean codeInterpreterSwitch = false;
    public boolean reasoningProcessSwitch = true;
    // 日志级别
    public String logLevel = LogLevel.INFO.getLevel();
    // 端口
    public int webserverPort = 0;
    // 步骤指导
    public String stepGuideStorage = "";
    // 短按键策略
    public String shortCutKeyStrategy = "";
    // 内嵌对话框短按键策略
    public String inlineChatShortCutKeyStrategy = "";

    // Null means not yet read; the matching is... getter fills it from the Registry on first use,
    // so a saved value takes precedence over the current Registry value.
    public Boolean registryJcefSwitch;
    public Boolean registryJcefOsrSwitch;
    public Boolean registryJcefCodeMateOsrSwitch;
    public Boolean registryJcefGPUSwitch;
    public Boolean registryJcefSandBoxSwitch;

    public boolean betaCodeDebugSwitch = true;
    public boolean betaCodeOptimizeSwitch = true;
    // Opposite default to keepContext: enabled only on non-internal builds.
    public boolean betaUtFixSwitch = !VersionUtil.isInternal();
    // Enabled by default only when PluginInfoUtils reports a DevEco build.
    public boolean betaHarmonySwitch = PluginInfoUtils.isDevEcoVersion();

    // 规则开关
    public Map<String, Boolean> ruleOpenMapper = new ConcurrentHashMap<>();

    // 指定代码仓使用forkRepoUrl
    public Map<String, String> forkRepoUrlMap = new HashMap<>();

    public Map<String, Boolean> codemateDirGitignoreWriteStatusMap = new HashMap<>();

    // 存放项目初始化状态 key:basePath
    public Map<String, Boolean> projectInitFlag = new HashMap<>();

    // 目标模式引导是否已被用户关闭
    public boolean goalGuideDismissed = false;

    // 最近一次提示CPU占用的日期
    public String showCpuTips = "";

    // Returns the live map, not a copy, so changes through it become part of the saved state.
    public Map<String, Boolean> getProjectInitFlag() {
        return this.projectInitFlag;
    }

    // The IDE needs a no-argument constructor both to create the service and to build the bean it
    // deserializes.
    public CodeElfPersistentState() {
    }

    // Application-level service, so every project shares this one instance.
    public static CodeElfPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(CodeElfPersistentState.class);
    }

    @Override
    @Nullable
    public CodeElfPersistentState getState() {
        // Returning this means the IDE serializes the live object, so a field change is saved on
        // the next save without any extra call.
        return this;
    }

    /**
     * 将持久化的数据加载到state
     *
     * @param state 已持久化的状态
     */
    @Override
    public void loadState(@NotNull CodeElfPersistentState state) {
        // copyBean copies the loaded values onto this instance, so references to the service
        // obtained earlier stay valid.
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getUtTimerStateMap() {
        return this.utTimerStateMap;
    }

    public void setUtTimerStateMap(String utTimerStateMap) {
        this.utTimerStateMap = utTimerStateMap;
    }

    public void setGitInfoForCodeGen(String gitInfoForCodeGen) {
        this.gitInfoForCodeGen = gitInfoForCodeGen;
    }

    public String getGitInfoForCodeGen() {
        return this.gitInfoForCodeGen;
    }

    // Below IDE major version 224 the sandbox counts as enabled without reading the Registry; e.g.
    // 223 returns true, while 231 reads ide.browser.jcef.sandbox.enable.
    public boolean initRegistryJcefSandBoxSwitch() {
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            return Registry.get("ide.browser.jcef.sandbox.enable").asBoolean();
        } else {
            return true;
        }
    }

    public boolean isRegistryJcefSwitch() {
        // Only the first call reads the Registry; later calls return the cached field even if the
        // Registry value changes elsewhere.
        if (registryJcefSwitch == null) {
            this.registryJcefSwitch = Registry.get("ide.browser.jcef.enabled").asBoolean();
        }

        return this.registryJcefSwitch;
    }

    public boolean isRegistryJcefOsrSwitch() {
        if (registryJcefOsrSwitch == null) {
            this.registryJcefOsrSwitch = Registry.get("ide.browser.jcef.osr.enabled").asBoolean();
        }
        return this.registryJcefOsrSwitch;
    }

    public boolean isRegistryJcefCodeMateOsrSwitch() {
        if (registryJcefCodeMateOsrSwitch == null) {
            this.registryJcefCodeMateOsrSwitch = Registry.get(RegistryUtils.getOsrKey()).asBoolean();
        }
        return this.registryJcefCodeMateOsrSwitch;
    }

    public boolean isRegistryJcefGPUSwitch() {
        if (registryJcefGPUSwitch == null) {
            // The cached value mirrors the gpu.disable key, so true here means the GPU is
            // disabled.
            this.registryJcefGPUSwitch = Registry.get("ide.browser.jcef.gpu.disable").asBoolean();
        }
        return this.registryJcefGPUSwitch;
    }

    public boolean isRegistryJcefSandBoxSwitch() {
        if (registryJcefSandBoxSwitch == null) {
            this.registryJcefSandBoxSwitch = initRegistryJcefSandBoxSwitch();
        }
        return this.registryJcefSandBoxSwitch;
    }

    // Each setter keeps the cached field and the Registry in step, so the getter and the IDE see
    // the same value.
    public void setRegistryJcefSwitch(Boolean registryJcefSwitch) {
        this.registryJcefSwitch = registryJcefSwitch;
        updateRegistry("ide.browser.jcef.enabled", registryJcefSwitch);
    }

    public void setRegistryJcefOsrSwitch(Boolean registryJcefOsrSwitch) {
        this.registryJcefOsrSwitch = registryJcefOsrSwitch;
        updateRegistry("ide.browser.jcef.osr.enabled", registryJcefOsrSwitch);
    }

    public void setRegistryJcefCodeMateOsrSwitch(Boolean registryJcefCodeMateOsrSwitch) {
        this.registryJcefCodeMateOsrSwitch = registryJcefCodeMateOsrSwitch;
        updateRegistry(RegistryUtils.getOsrKey(), registryJcefCodeMateOsrSwitch);
    }

    public void setRegistryJcefGPUSwitch(Boolean registryJcefGPUSwitch) {
        this.registryJcefGPUSwitch = registryJcefGPUSwitch;
        updateRegistry("ide.browser.jcef.gpu.disable", registryJcefGPUSwitch);
    }

    public void setRegistryJcefSandBoxSwitch(Boolean registryJcefSandBoxSwitch) {
        this.registryJcefSandBoxSwitch = registryJcefSandBoxSwitch;
        updateRegistry("ide.browser.jcef.sandbox.enable", registryJcefSandBoxSwitch);
    }

    // Not cached: this getter always reads the Registry, and its setter only writes the Registry,
    // so this switch is not part of the saved state.
    public boolean getOutOfProcessSwitch() {
        return Registry.get("ide.browser.jcef.out-of-process.enabled").asBoolean();
    }

    public void setOutOfProcessSwitch(Boolean registryJcefSandBoxSwitch) {
        updateRegistry("ide.browser.jcef.out-of-process.enabled", registryJcefSandBoxSwitch);
    }

    // Shared by all the Registry setters; writes the Boolean straight to the given key.
    private static void updateRegistry(String key, Boolean registryJcefSwitch) {
        Registry.get(key).setValue(registryJcefSwitch);
    }

    // Drops init flags whose key is not a base path of the given projects; e.g. flags for /a and
    // /b with only /a open leave just /a.
    public void updateProjectInitFlag(Project[] openProjects) {
        Set<String> basePathSet = Arrays.stream(openProjects)
                .map(Project::getBasePath).collect(Collectors.toSet());
        getProjectInitFlag().entrySet().removeIf(entry -> !basePathSet.contains(entry.getKey()));
    }
}

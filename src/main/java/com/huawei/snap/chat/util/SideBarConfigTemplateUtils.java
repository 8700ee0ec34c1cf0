/*
 * Builds the JSON configuration for a settings sidebar and reads and writes the setting values
 * behind it. readSideBarConfigTemplate loads a bundled template once and caches it. It then
 * returns a copy in which whole-string placeholders are replaced by option lists, language lists,
 * description texts and delay ranges computed at call time. getPluginConfigValue turns each
 * setting id into an {id, value, display} object through the shared function, which reads IDE
 * properties, the persistent state and one HTTP endpoint. updatePluginConfigValue sends incoming
 * changes either to SkillAutoEvolveService or to updatePluginConfigValueByDisplayId, then answers
 * with the fresh values; the static displaySideBarList is filled only by
 * readSideBarConfigTemplate, so the sidebar-visibility paths see an empty list until that has run
 * once.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.LanguageStatusEnum;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.components.gutter.GutterMenuProvider;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.huawei.snap.chat.skills.SkillAutoEvolveService;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.ui.PopupUiManager;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.huawei.snap.code.ui.settings.tree.LanguageCheckTree;
import com.huawei.snap.code.ui.settings.tree.UTLanguageCheckTree;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SideBarConfigTemplateUtils {
    private static final Logger log = LoggerFactory.getLogger(SideBarConfigTemplateUtils.class);

    /**
     * Classpath resource chosen when PopupUiManager reports popup UI support; the other path below
     * is used otherwise.
     */
    private static final String SIDEBAR_CONFIG_TEMPLATE_PATH = "config/sideBar-config-template.jsonc";
    private static final String SIDEBAR_CONFIG_DEVECO_MAC_TEMPLATE_PATH =
            "config/sideBar-config-template-deveco-mac.jsonc";

    /**
     * Parsed template cached for the whole process. It keeps its "$..." placeholder strings
     * because callers only ever receive placeholder-replaced copies. Empty means either not yet
     * loaded or the last load failed.
     */
    public static JSONArray sideBarConfigTemplate = new JSONArray();
    /**
     * Property keys of the sidebar actions whose visibility the user can toggle. Filled once by
     * initDisplaySideBarList and read by changeDisplaySideBar and updateDisplaySideBar.
     */
    public static List<String> displaySideBarList = new ArrayList<>();

    /**
     * Returns the ready-to-send sidebar config: the cached template, loaded on first use, with
     * placeholders filled from the current state. A new copy is built on every call, so dynamic
     * parts such as the language lists reflect the moment of the call.
     */
    public static JSONArray readSideBarConfigTemplate() {
        // Once the template is cached, later calls reuse it whichever path this line selects.
        String templatePath = PopupUiManager.isPopupUiSupported()
                ? SIDEBAR_CONFIG_TEMPLATE_PATH
                : SIDEBAR_CONFIG_DEVECO_MAC_TEMPLATE_PATH;
        // Filled here so that reads and writes of the displaySideBar setting, which iterate this
        // list, have keys to work on.
        initDisplaySideBarList();
        // Loads only while the cache is empty, so a missing resource or a parse failure leaves it
        // empty and the next call tries again.
        if (ObjectUtils.isEmpty(sideBarConfigTemplate)) {
            try (InputStream input =
                         SideBarConfigTemplateUtils.class.getClassLoader().getResourceAsStream(templatePath)) {
                if (input != null) {
                    String jsonStr = FileUtil.loadTextAndClose(input);
                    // fastjson parses the resource text. An IOException or JSONException is only
                    // logged, and the cache stays as it was.
                    sideBarConfigTemplate = JSON.parseArray(jsonStr);
                }
            } catch (IOException | JSONException ex) {
                log.error("[SideBarConfigTemplateUtils] Failed to get SideBar Config from {}."
                        + " exception={}", templatePath, ex.getMessage());
            }
        }

        // Even when loading failed, the empty cached array is copied and returned, so callers get
        // an array rather than an exception.
        return replaceSideBarConfigTemplate(sideBarConfigTemplate);
    }

    /**
     * Copies the given array through its JSON text and replaces each string value that exactly
     * equals a key of the map built here. For example, an entry
     * {"options":"$unitTest.enableSpecifiedLanguage"} comes back with options set to one object
     * per language of the unit-test tree. Strings that only contain a key as a substring are left
     * as they are.
     */
    public static JSONArray replaceSideBarConfigTemplate(JSONArray configJsonArray) {
        Map<String, Object> values = new HashMap<>();
        // Option list in the order built by initDisplaySideBarOptionsList; the codeDebug option
        // appears only when DebugCodeAction.isSupport() is true.
        values.put("$commonConfig.displaySideBar", initDisplaySideBarOptionsList());
        // Both language placeholders reuse changeUnitTestsLanguage, once with the code-generation
        // tree and once with the unit-test tree.
        values.put("$codeGenerate.enableSpecifiedLanguage",
                changeUnitTestsLanguage(CodeLanguageCheckTree.getInstance()));
        values.put("$unitTest.enableSpecifiedLanguage",
                changeUnitTestsLanguage(UTLanguageCheckTree.getInstance()));
        // The descriptions depend on VersionUtil.isInternal() so that the upper bound they quote
        // (3,000 ms or 1,000 ms) matches getCompleteLineRange and getGenerateBlockRange.
        values.put("$codeGenerate.completeLine.zh_description", VersionUtil.isInternal()
                ? "当你敲击代码时（不含回车）AI自动帮你生成本行代码（75-3,000ms，部分情况会存在代码抑制，不会生成代码）\n为了减少误触，可以设置回车后的最低缓冲时延。"
                : "当你敲击代码时（不含回车）AI自动帮你生成本行代码（75-1,000ms，部分情况会存在代码抑制，不会生成代码）\n为了减少误触，可以设置回车后的最低缓冲时延。");
        values.put("$codeGenerate.completeLine.en_description", VersionUtil.isInternal()
                ? "While typing (excluding Enter), the AI automatically generates code for the current line (75–3,000 ms). In some cases, generation may be suppressed. \nSet a debounce delay after pressing Enter to mitigate accidental touches."
                : "While typing (excluding Enter), the AI automatically generates code for the current line (75–1,000 ms). In some cases, generation may be suppressed. \nSet a debounce delay after pressing Enter to mitigate accidental touches.");
        values.put("$codeGenerate.completeLine.delay", getCompleteLineRange());
        values.put("$codeGenerate.generateBlock.zh_description", VersionUtil.isInternal()
                ? "当你回车时，AI自动帮你生成最小代码块（部分情况会存在代码抑制，不会生成代码）\n为了减少误触，可以设置回车后的最低缓冲时延（10-3,000ms）。"
                : "当你回车时，AI自动帮你生成最小代码块（部分情况会存在代码抑制，不会生成代码）\n为了减少误触，可以设置回车后的最低缓冲时延（10-1,000ms）。");
        values.put("$codeGenerate.generateBlock.en_description", VersionUtil.isInternal()
                ? "When pressing Enter, the AI automatically generates a minimal code block. In some cases, generation may be suppressed.(10-3,000ms).  \nSet a debounce delay ({0} to {1} ms) after pressing Enter to mitigate accidental touches."
                : "When pressing Enter, the AI automatically generates a minimal code block. In some cases, generation may be suppressed.(10-1,000ms).  \nSet a debounce delay ({0} to {1} ms) after pressing Enter to mitigate accidental touches.");
        values.put("$codeGenerate.generateBlock.generateBlockDelay", getGenerateBlockRange());

        // Work on a copy so the cached template keeps its placeholders
        JSONArray newJsonArray = JSON.parseArray(configJsonArray.toString());
        // Replacement runs in place on the copy; the values map is not used after this call.
        replacePlaceholders(newJsonArray, values);

        return newJsonArray;
    }

    /**
     * Collects the current value of every sidebar setting, grouped as in the template sections,
     * followed by the values owned by SkillAutoEvolveService. Each entry comes from the shared
     * function, so a setting whose stored value is null still contributes an empty JSONObject.
     */
    public static JSONArray getPluginConfigValue() {
        JSONArray jsonArray = new JSONArray();

        // 通用设置
        jsonArray.add(function.apply("commonConfig.displayLanguage"));
        jsonArray.add(function.apply("commonConfig.fontSize"));
        jsonArray.add(function.apply("freeBenefitNotification"));
        jsonArray.add(function.apply("commonConfig.displaySideBar"));
        jsonArray.add(function.apply("commonConfig.displayLogLevel"));
        jsonArray.add(function.apply("commonConfig.privacyModeSwitch"));

        // 代码生成
        jsonArray.add(function.apply("codeGenerate.codeCompletion"));
        jsonArray.add(function.apply("codeGenerate.ideConflictManagement"));
        jsonArray.add(function.apply("codeGenerate.doNotDisturb"));
        // The hide-inline-chat entry is listed only when popup UI is supported, matching the
        // display flag the function sets for it.
        if (PopupUiManager.isPopupUiSupported()) {
            jsonArray.add(function.apply("codeGenerate.doNotDisturb.hideInlineChat"));
        }
        jsonArray.add(function.apply("codeGenerate.doNotDisturb.hideInlinePrompts"));
        jsonArray.add(function.apply("codeGenerate.doNotDisturb.hideToolbar"));
        jsonArray.add(function.apply("codeGenerate.enableSpecifiedLanguage"));
        jsonArray.add(function.apply("codeGenerate.completeLine"));
        jsonArray.add(function.apply("codeGenerate.completeLine.delay"));
        jsonArray.add(function.apply("codeGenerate.cursorPrediction"));
        jsonArray.add(function.apply("codeGenerate.generateBlock"));
        jsonArray.add(function.apply("codeGenerate.generateBlock.generateBlockDelay"));
        jsonArray.add(function.apply("codeGenerate.intelligentTruncation"));
        jsonArray.add(function.apply("codeGenerate.codeCompletionContextCache"));
        jsonArray.add(function.apply("codeGenerate.preAcceptanceFormatting"));
        jsonArray.add(function.apply("codeGenerate.postAcceptanceFormatting"));

        // Agent
        jsonArray.add(function.apply("devChat.responseLanguage"));
        jsonArray.add(function.apply("devChat.RemainContextReferenced"));

        // 单元测试
        jsonArray.add(function.apply("unitTest.enableSpecifiedLanguage"));
        jsonArray.add(function.apply("unitTest.enableBranchCoverage"));

        // 测试特性
        jsonArray.add(function.apply("betaFeature.optimizeCode"));
        jsonArray.add(function.apply("betaFeature.fixTestCase"));
        jsonArray.add(function.apply("betaFeature.omoPlugin"));
        jsonArray.add(function.apply("betaFeature.codeDebugging"));
        jsonArray.add(function.apply("betaFeature.harmonyOSNext"));
        jsonArray.add(function.apply("betaFeature.LSP"));

        // Kernel-owned values are appended last, after all locally stored settings.
        jsonArray.addAll(SkillAutoEvolveService.getKernelConfigValues());
        return jsonArray;
    }

    /**
     * Wraps one setting for the sidebar: its id, its current value and whether the control should
     * be shown. A null value yields an empty object with no id, so the display flag is dropped as
     * well. For example, an unset property gives {} rather than {"id":...,"value":null}.
     */
    public static JSONObject getPluginConfigValueJSonObject(String id, Object value, Boolean display) {
        JSONObject jsonObject = new JSONObject();
        if (value == null) {
            return jsonObject;
        }
        jsonObject.put("id", id);
        jsonObject.put("value", value);
        jsonObject.put("display", display);
        return jsonObject;
    }

    /**
     * Reads an IDE-level property and converts exactly "true" or "false" to a Boolean. Any other
     * text, such as "150", is returned as the String itself, and an unset key gives null. "TRUE"
     * stays a String because the comparison is case-sensitive.
     */
    private static Object getSettingValue(String settingKey) {
        PropertiesComponent properties = PropertiesComponent.getInstance();
        String settingValue = properties.getValue(settingKey);
        if (settingValue == null) {
            return null;
        }

        if ("true".equals(settingValue) || "false".equals(settingValue)) {
            return Boolean.valueOf(settingValue);
        }

        return settingValue;
    }

    /**
     * Applies a batch of {id, value} changes and returns the new values of the changed settings.
     * Ids that SkillAutoEvolveService claims are sent to it together. The rest are applied one by
     * one in their incoming order, which matters because some writes depend on values written
     * earlier in the same batch. The full incoming array, both kinds, is then recorded with
     * SideBarSettingPayloadService.
     */
    public static JSONArray updatePluginConfigValue(Project project, JSONArray jsonArray) {
        JSONArray pluginConfigValue = new JSONArray();
        JSONArray kernelUpdates = new JSONArray();
        JSONArray normalUpdates = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (SkillAutoEvolveService.isKernelConfig(jsonObject.getString("id"))) {
                kernelUpdates.add(jsonObject);
            } else {
                normalUpdates.add(jsonObject);
            }
        }

        // A failure here is logged and shown as an error notification, but it does not stop the
        // local settings below from being applied.
        if (!kernelUpdates.isEmpty()) {
            try {
                SkillAutoEvolveService.updateKernelConfigValues(kernelUpdates);
            } catch (Exception e) {
                log.error("update Skill Auto Evolve config failed", e);
                NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                        "Failed to update Skill Auto Evolve settings.", null);
            }
            // Appends the full set of kernel values, not just the changed ones. It does so even
            // after a failure, so the sidebar sees what is actually stored.
            pluginConfigValue.addAll(SkillAutoEvolveService.getKernelConfigValues());
        }

        for (int i = 0; i < normalUpdates.size(); i++) {
            JSONObject jsonObject = normalUpdates.getJSONObject(i);
            updatePluginConfigValueByDisplayId(project, jsonObject);
            // Re-reads through the function after writing, so the reply carries the stored value
            // and current display flag rather than echoing the request. A setting whose write was
            // skipped by a guard returns its old value.
            pluginConfigValue.add(function.apply(jsonObject.getString("id")));
        }

        SideBarSettingPayloadService.getInstance().addChatSettingChangeValueList(jsonArray);
        return pluginConfigValue;
    }

    /**
     * Maps a setting id to its {id, value, display} object; getPluginConfigValue uses it for the
     * full load and updatePluginConfigValue for replies. The third argument of each call is the
     * display flag, often the same condition that guards the matching write in
     * updatePluginConfigValueByDisplayId. Unknown ids yield an empty JSONObject.
     */
    public static Function<String, JSONObject> function = displayId -> {
        return switch (displayId) {
            case "commonConfig.displayLanguage" -> getPluginConfigValueJSonObject(
                    "commonConfig.displayLanguage", CodeElfPersistentState.getInstance().langSwitchFlag, true);
            case "commonConfig.fontSize" -> getPluginConfigValueJSonObject("commonConfig.fontSize",
                    CodeElfPersistentState.getInstance().fontSize, true);
            case "freeBenefitNotification" -> getPluginConfigValueJSonObject("freeBenefitNotification",
                    CodeElfPersistentState.getInstance().freeBenefitNotification, true);
            // The value is the list of toggled-on action keys from changeDisplaySideBar. It is
            // empty when displaySideBarList has not been filled yet.
            case "commonConfig.displaySideBar" -> getPluginConfigValueJSonObject("commonConfig.displaySideBar",
                    changeDisplaySideBar(), GutterMenuProvider.isSupported());
            case "commonConfig.displayLogLevel" -> {
                PrivacyService.getInstance().getPrivate();
                yield getPluginConfigValueJSonObject(
                        "commonConfig.displayLogLevel", CodeElfPersistentState.getInstance().logLevel, VersionUtil.isLogEnabled());
            }
            // Negated so that an enabled switch means data collection is off. The update path
            // hands the switch value to PrivacyService.postPrivacy unchanged.
            case "commonConfig.privacyModeSwitch" -> getPluginConfigValueJSonObject(
                    "commonConfig.privacyModeSwitch", !PrivacyService.isPrivacyCollectData(), PrivacyService.isPrivacyShowSwitch());

            // Values from getSettingValue arrive as a Boolean for "true"/"false" and as a String
            // otherwise, for example a delay stored as "300".
            case "codeGenerate.codeCompletion" -> getPluginConfigValueJSonObject(
                    "codeGenerate.codeCompletion", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt"), true);
            case "codeGenerate.ideConflictManagement" -> getPluginConfigValueJSonObject(
                    "codeGenerate.ideConflictManagement", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch"), true);
            case "codeGenerate.doNotDisturb" -> getPluginConfigValueJSonObject(
                    "codeGenerate.doNotDisturb", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode"), true);
            case "codeGenerate.doNotDisturb.hideInlineChat" -> getPluginConfigValueJSonObject(
                    "codeGenerate.doNotDisturb.hideInlineChat", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch"),
                    PopupUiManager.isPopupUiSupported());
            case "codeGenerate.doNotDisturb.hideInlinePrompts" -> getPluginConfigValueJSonObject(
                    "codeGenerate.doNotDisturb.hideInlinePrompts", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch"), true);
            case "codeGenerate.doNotDisturb.hideToolbar" -> getPluginConfigValueJSonObject(
                    "codeGenerate.doNotDisturb.hideToolbar", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"), true);
            // The value is the list of languages currently open in the tree. It is shown only for
            // internal builds, which also gate the write.
            case "codeGenerate.enableSpecifiedLanguage" -> getPluginConfigValueJSonObject(
                    "codeGenerate.enableSpecifiedLanguage", changeUnitTestsLanguageSelected(CodeLanguageCheckTree.getInstance()), VersionUtil.isInternal());
            case "codeGenerate.completeLine" -> getPluginConfigValueJSonObject(
                    "codeGenerate.completeLine", getSettingValue(SettingsPanel.MODELLEVELATUO), true);
            case "codeGenerate.completeLine.delay" -> getPluginConfigValueJSonObject(
                    "codeGenerate.completeLine.delay", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime"), true);
            case "codeGenerate.cursorPrediction" -> getPluginConfigValueJSonObject(
                    "codeGenerate.cursorPrediction", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch"), PolicyCenterService.supportEditSuggestion());
            case "codeGenerate.generateBlock" -> getPluginConfigValueJSonObject(
                    "codeGenerate.generateBlock", getSettingValue(SettingsPanel.NEWLINE), true);
            case "codeGenerate.generateBlock.generateBlockDelay" -> getPluginConfigValueJSonObject(
                    "codeGenerate.generateBlock.generateBlockDelay", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin"), true);
            case "codeGenerate.intelligentTruncation" -> getPluginConfigValueJSonObject(
                    "codeGenerate.intelligentTruncation", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enterBlock"), true);
            case "codeGenerate.codeCompletionContextCache" -> getPluginConfigValueJSonObject(
                    "codeGenerate.codeCompletionContextCache", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.XlContextEnableSwitch"), true);
            case "codeGenerate.preAcceptanceFormatting" -> getPluginConfigValueJSonObject(
                    "codeGenerate.preAcceptanceFormatting", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore"), false);
            case "codeGenerate.postAcceptanceFormatting" -> getPluginConfigValueJSonObject(
                    "codeGenerate.postAcceptanceFormatting", getSettingValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter"), PluginInfoUtils.isIDEAVersion());

            case "devChat.responseLanguage" -> getPluginConfigValueJSonObject(
                    "devChat.responseLanguage", CodeElfPersistentState.getInstance().chatLangSwitchFlag, VersionUtil.enableChatPreferredLanguage());

            case "unitTest.enableSpecifiedLanguage" -> getPluginConfigValueJSonObject(
                    "unitTest.enableSpecifiedLanguage", changeUnitTestsLanguageSelected(UTLanguageCheckTree.getInstance()), VersionUtil.isInternal());
            // Stored as the text "enabled" or "disabled". It is compared here without regard to
            // case and written back through getEnableValue.
            case "unitTest.enableBranchCoverage" -> getPluginConfigValueJSonObject(
                    "unitTest.enableBranchCoverage", "enabled".equalsIgnoreCase(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage()), PluginInfoUtils.supportHarmony());

            // The condition reduces to VersionUtil.isHc() or not
            // PluginInfoUtils.isDevEcoVersion(). The write case uses the same expression.
            case "betaFeature.optimizeCode" -> getPluginConfigValueJSonObject(
                    "betaFeature.optimizeCode", CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch, !VersionUtil.isHc() && !PluginInfoUtils.isDevEcoVersion() || VersionUtil.isHc());
            case "betaFeature.fixTestCase" -> getPluginConfigValueJSonObject(
                    "betaFeature.fixTestCase", CodeElfPersistentState.getInstance().betaUtFixSwitch, PluginInfoUtils.isIDEAVersion());
            case "betaFeature.codeDebugging" -> getPluginConfigValueJSonObject(
                    "betaFeature.codeDebugging", CodeElfPersistentState.getInstance().betaCodeDebugSwitch, DebugCodeAction.isSupport());
            case "betaFeature.harmonyOSNext" -> getPluginConfigValueJSonObject(
                    "betaFeature.harmonyOSNext", CodeElfPersistentState.getInstance().betaHarmonySwitch, PluginInfoUtils.supportHarmony());
            // Fetches the current state from the kernel server on every call, so each full read of
            // the settings makes one HTTP request.
            case "betaFeature.LSP" -> getPluginConfigValueJSonObject(
                    "betaFeature.LSP", getLSPSwitch(), VersionUtil.isHc());
            default -> new JSONObject();
        };
    };

    /**
     * GETs the LSP switch from the kernel server and returns the "enabled" flag of the reply. It
     * returns false whenever the request fails, the status is outside the success range or the
     * flag cannot be read. For a non-success status, the parsed body is passed to
     * CodeAgentKernelService.checkAndHandleKernelError for the current project under the global
     * session id.
     */
    private static Object getLSPSwitch() {
        Response response;
        try {
            response = OkHttpUtil.getWithResponse(CodeBaseKernelUtil.getKernelServerAddress()
                            + "/cag/codebase/v1/lsp", getHeader(), null);
        } catch (IOException e) {
            log.error("getLSPSwitch error", e);
            return false;
        }
        // The body is read once, before any branch, so it can be logged. A read failure leaves it
        // as an empty string.
        int code = response.code();
        ResponseBody bodyObj = response.body();
        String body = "";
        if (bodyObj != null) {
            try {
                body = bodyObj.string();
            } catch (IOException e) {
                log.error("getLSPSwitch error", e);
            }
        }
        log.info("getLSPSwitch code: {}, body: {}", code, body);
        JSONObject jsonObject;
        // Unparsable or empty bodies become an empty object, so later steps can query it without
        // null checks; on the success path this reads as enabled=false.
        try {
            jsonObject = JSONObject.parseObject(body);
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        // Success means a code from HttpStatusCode.SUCCESS, inclusive, up to MULTIPLE_CHOICES,
        // exclusive.
        if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
            if (bodyObj != null) {
                try {
                    // fastjson's getBooleanValue returns false when the key is missing.
                    return jsonObject.getBooleanValue("enabled");
                } catch (JSONException e) {
                    log.error("getLSPSwitch error", e);
                }
            }
        } else {
            log.error("getLSPSwitch code: {}, body: {}", code, body);
            try {
                Project project = ProjectUtils.getCurrentProject();
                // Exceptions thrown during error handling are caught and logged, so the settings
                // read still completes with false.
                CodeAgentKernelService.checkAndHandleKernelError(jsonObject, project,
                        ChatMessageManager.getInstance(project), true,
                        "__global_session__");
            } catch (Exception e) {
                log.error("getLSPSwitch error! msg: {}", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Request headers shared by the LSP GET and PUT: a JSON content type, a fixed User-Agent and
     * an Authorization value built by OkHttpUtil.getBase64UserNamePwd.
     */
    private static Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("Authorization", OkHttpUtil.getBase64UserNamePwd());
        return header;
    }

    /**
     * Writes one setting, identified by its "id", to where it is stored: the persistent state
     * object, an IDE property, a language tree, the UT settings, a service call or the kernel
     * server. Most property-backed cases store the value as a String via getString, which is what
     * getSettingValue later reads back. Guarded cases do nothing when their condition is false.
     * After any case, including an unknown id, the status widget of every open project is
     * refreshed.
     */
    public static void updatePluginConfigValueByDisplayId(Project myProject, JSONObject jsonObject) {
        String displayId = jsonObject.getString("id");
        switch (displayId) {
            case "commonConfig.displayLanguage" -> {
                // The flag is stored immediately, and the user is offered a notification action
                // that restarts the IDE through CommonUtil.restartIde.
                CodeElfPersistentState.getInstance().langSwitchFlag = jsonObject.getInteger("value");
                NotificationUtil.info(myProject, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("language.change.info.restart"), new NotificationAction(
                                I18nBundle.message("notify.restart.title")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                CommonUtil.restartIde();
                            }
                        });
            }
            case "commonConfig.fontSize" -> {
                CodeElfPersistentState.getInstance().fontSize = jsonObject.getInteger("value");

                // The new size is pushed to the chat and inline chat of every open project, not
                // just the one that sent the change, so all open views update.
                JSONObject chatMessage = new JSONObject();
                chatMessage.put("type", ChatMessagePostType.FONT_SIZE_CHANGE.getType());
                chatMessage.put("value", CodeElfPersistentState.getInstance().fontSize);

                String jsonMessage = JSON.toJSONString(chatMessage);
                Project[] projects = ProjectManager.getInstance().getOpenProjects();
                for (Project project : projects) {
                    ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage, false, false);
                    InlineChatService.getInstance(project).postRawMessage(jsonMessage);
                }
            }
            case "freeBenefitNotification" ->
                    CodeElfPersistentState.getInstance().freeBenefitNotification = jsonObject.getBooleanValue("value");
            // Ignored when GutterMenuProvider does not support the feature. Otherwise each known
            // action key is set to "true" or "false", and code analysis is restarted in every open
            // project so editors refresh their markers.
            case "commonConfig.displaySideBar" -> {
                if (GutterMenuProvider.isSupported()) {
                    updateDisplaySideBar(jsonObject.getJSONArray("value"));
                    for (Project project: ProjectManager.getInstance().getOpenProjects()) {
                        DaemonCodeAnalyzer.getInstance(project).restart();
                    }
                }
            }

            // Applies the level to the loggers and tells the chat whether DEBUG is now active
            // ("true" only for DEBUG). It also sends the level name in upper case to the agent;
            // Locale.ROOT keeps the upper-casing independent of the default locale.
            case "commonConfig.displayLogLevel" -> {
                if (VersionUtil.isLogEnabled()) {
                    LogLevel logLevel = LogLevel.getByName(jsonObject.getString("value"));
                    CodeElfPersistentState.getInstance().logLevel = logLevel.getLevel();
                    LogConfigUtil.setLoggerLevel(logLevel);
                    var displayLogLevelChatMessage = new ChatMessage();
                    displayLogLevelChatMessage.setType(ChatMessagePostType.RETURN_LOGGER_STATUS.getType());
                    displayLogLevelChatMessage.setValue(LogLevel.DEBUG.getLevel().equals(logLevel.getLevel()) ?
                            "true" : "false");
                    ChatMessageManager.getInstance(myProject).sendChatMessage(
                            JSON.toJSONString(displayLogLevelChatMessage), false, false);
                    AgentService.getInstance(myProject).sendLogLevel(logLevel.getLevel().toUpperCase(Locale.ROOT));
                }
            }

            case "commonConfig.privacyModeSwitch" -> {
                boolean mode = jsonObject.getBoolean("value");
                PrivacyService.getInstance().postPrivacy(mode);
            }

            // The value is written as text, so a JSON boolean true is stored as "true", which
            // getSettingValue turns back into Boolean.TRUE.
            case "codeGenerate.codeCompletion" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt", jsonObject.getString("value"));
            case "codeGenerate.ideConflictManagement" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch", jsonObject.getString("value"));
            case "codeGenerate.doNotDisturb" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode", jsonObject.getString("value"));
            case "codeGenerate.doNotDisturb.hideInlineChat" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch", jsonObject.getString("value"));
            case "codeGenerate.doNotDisturb.hideInlinePrompts" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch", jsonObject.getString("value"));
            case "codeGenerate.doNotDisturb.hideToolbar" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch", jsonObject.getString("value"));
            case "codeGenerate.enableSpecifiedLanguage" -> {
                if (VersionUtil.isInternal()) {
                    updateEnableSpecifiedLanguage(
                            jsonObject.getJSONArray("value"), CodeLanguageCheckTree.getInstance());
                }
            }
            case "codeGenerate.completeLine" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue(SettingsPanel.MODELLEVELATUO, jsonObject.getString("value"));
            // The delay is written only while the completeLine property currently parses as true.
            // If one batch turns completeLine on and sets the delay, the completeLine entry must
            // come first, since entries are applied in order. Boolean.parseBoolean treats null and
            // any text other than "true", ignoring case, as false.
            case "codeGenerate.completeLine.delay" -> {
                if (Boolean.parseBoolean(PropertiesComponent.getInstance().getValue(SettingsPanel.MODELLEVELATUO))) {
                    ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                            .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", jsonObject.getString("value"));
                }
            }
            case "codeGenerate.cursorPrediction" -> {
                if (PolicyCenterService.supportEditSuggestion()) {
                    ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch",
                            jsonObject.getString("value"));
                }
            }
            case "codeGenerate.generateBlock" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue(SettingsPanel.NEWLINE, jsonObject.getString("value"));
            // Same ordering rule as the completeLine delay: the generateBlock property must
            // already parse as true for the delay to be stored.
            case "codeGenerate.generateBlock.generateBlockDelay" -> {
                if (Boolean.parseBoolean(PropertiesComponent.getInstance().getValue(SettingsPanel.NEWLINE))) {
                    ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                            .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin", jsonObject.getString("value"));
                }
            }
            case "codeGenerate.intelligentTruncation" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enterBlock", jsonObject.getString("value"));
            case "codeGenerate.codeCompletionContextCache" -> ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                    .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.XlContextEnableSwitch", jsonObject.getString("value"));
            // When PluginInfoUtils.isIDEAVersion() is true, this stores "false" whatever value was
            // sent; otherwise nothing is written.
            case "codeGenerate.preAcceptanceFormatting" -> {
                if (PluginInfoUtils.isIDEAVersion()) {
                    ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore", "false");
                }

            }
            case "codeGenerate.postAcceptanceFormatting" -> {
                if (PluginInfoUtils.isIDEAVersion()) {
                    ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                            .setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter", jsonObject.getString("value"));
                }
            }
            // Any string, even a blank one, is stored. The token and language refresh on the
            // kernel runs only for non-blank values.
            case "devChat.responseLanguage" -> {
                if (VersionUtil.enableChatPreferredLanguage()) {
                    String language = jsonObject.getString("value");
                    CodeElfPersistentState.getInstance().chatLangSwitchFlag = language;
                    if (StringUtils.isNotBlank(language)) {
                        CodeAgentKernelService.getInstance(myProject).refreshTokenAndLanguage(null);
                    }
                }
            }
            case "unitTest.enableSpecifiedLanguage" -> {
                if (VersionUtil.isInternal()) {
                    updateEnableSpecifiedLanguage(
                            jsonObject.getJSONArray("value"), UTLanguageCheckTree.getInstance());
                }
            }
            // Converts the boolean to "enabled" or "disabled" with getEnableValue before storing
            // it in UTBotSettingsState.
            case "unitTest.enableBranchCoverage" -> {
                if (VersionUtil.supportHarmony() && com.huawei.utcore.common.utils.PluginInfoUtils.isCodeMateOrSnap()) {
                    UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(getEnableValue(jsonObject.getBooleanValue("value")));
                }
            }

            case "betaFeature.optimizeCode" -> {
                if (!VersionUtil.isHc() && !PluginInfoUtils.isDevEcoVersion() || VersionUtil.isHc()) {
                    CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch = jsonObject.getBooleanValue("value");
                }
            }

            case "betaFeature.fixTestCase" -> {
                if (PluginInfoUtils.isIDEAVersion()) {
                    CodeElfPersistentState.getInstance().betaUtFixSwitch = jsonObject.getBooleanValue("value");
                }
            }

            case "betaFeature.codeDebugging" -> {
                if (DebugCodeAction.isSupport()) {
                    CodeElfPersistentState.getInstance().betaCodeDebugSwitch = jsonObject.getBooleanValue("value");
                }
            }
            case "betaFeature.harmonyOSNext" -> {
                if (PluginInfoUtils.supportHarmony()) {
                    CodeElfPersistentState.getInstance().betaHarmonySwitch = jsonObject.getBooleanValue("value");
                }
            }
            // Not gated: the PUT is sent and the restart notification is shown even when
            // updateLSPSwitch only logged an error.
            case "betaFeature.LSP" -> {
                boolean value = jsonObject.getBooleanValue("value");
                updateLSPSwitch(value);
                NotificationUtil.info(myProject, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("lsp.change.info.restart"), new NotificationAction(
                                I18nBundle.message("notify.restart.title")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                CommonUtil.restartIde();
                            }
                        });
            }
            default -> {
            }
        }

        // Runs after every case, so the status bar widget of each open project picks up the
        // change.
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            LoginStatusChangedHandler.getWidget(project).ifPresent(StatusWidget::setStatus);
        }
    }

    /**
     * PUTs {"enabled": value} to the kernel LSP endpoint and only logs the outcome; nothing is
     * returned, and an IOException is caught and logged. The call counts as successful when the
     * status is in the success range and the reply body has "success" set to true.
     */
    private static void updateLSPSwitch(boolean value) {
        Pair<Integer, String> response;
        try {
            Map<Object, Object> body = new HashMap<>();
            body.put("enabled", value);
            response = OkHttpUtil.putWithCode(CodeBaseKernelUtil.getKernelServerAddress()
                            + "/cag/codebase/v1/lsp", getHeader(),
                    OkHttpUtil.getRequestBody(body));
        } catch (IOException e) {
            log.error("updateLSPSwitch error", e);
            return;
        }
        int code = response.first;
        String body = response.second;
        log.info("updateLSPSwitch code: {}, body: {}", code, body);
        if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
            JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject.containsKey("success") && jsonObject.getBoolean("success")) {
                log.info("updateLSPSwitch success");
            } else {
                log.error("updateLSPSwitch error, code: {}, body: {}", code, body);
            }
        } else {
            log.error("updateLSPSwitch error, code: {}, body: {}", code, body);
        }
    }

    /**
     * Builds the selectable options for a language tree, one per entry of the map from
     * ChatMessageService.getLanauageMap. The language name serves as the value and as both display
     * names. Languages that are not enabled are marked "disable".
     */
    private static List<JSONObject> changeUnitTestsLanguage(LanguageCheckTree instance) {
        Map<String, LanguageInfo> localLanguages = ChatMessageService.getInstance().getLanauageMap(instance);
        List<JSONObject> unitTestsLanguageList = new ArrayList<>();
        localLanguages.forEach((key, value) -> {
            JSONObject childrenValue = new JSONObject();
            childrenValue.put("value", value.getLanguage());
            childrenValue.put("zh_name", value.getLanguage());
            childrenValue.put("en_name", value.getLanguage());
            childrenValue.put("disable", !value.isEnabled());
            unitTestsLanguageList.add(childrenValue);
        });
        return unitTestsLanguageList;
    }

    /**
     * Returns the names of the tree's languages whose status is open. This is the selected-value
     * list paired with the options from changeUnitTestsLanguage.
     */
    private static List<String> changeUnitTestsLanguageSelected(LanguageCheckTree instance) {
        Map<String, LanguageInfo> localLanguages = ChatMessageService.getInstance().getLanauageMap(instance);

        List<String> openLanguage = new ArrayList<>();
        localLanguages.forEach((key, value) -> {
            if (value.isOpen()) {
                openLanguage.add(value.getLanguage());
            }
        });
        return openLanguage;
    }

    /**
     * Sets each enabled language of the tree to open if its name is in the array and to closed
     * otherwise, then passes the whole map to applyForNewSettingPage. For example, with ["Java"]
     * and both Java and Python enabled, Java opens and Python closes. A language that is not
     * enabled keeps its status even if it is listed.
     */
    private static void updateEnableSpecifiedLanguage(JSONArray jsonArray, LanguageCheckTree instance) {
        Map<String, LanguageInfo> localLanguages = ChatMessageService.getInstance().getLanauageMap(instance);
        localLanguages.forEach((key, value) -> {
            if (value.isEnabled()) {
                value.setOpenStatus(jsonArray.contains(value.getLanguage())
                        ? LanguageStatusEnum.OPEN.getStatus() : LanguageStatusEnum.CLOSE.getStatus());
            }
        });
        instance.applyForNewSettingPage(localLanguages, instance);
    }

    private static Map<String, LanguageInfo> convertToMap(List<LanguageInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>();
        }

        return list.stream().collect(Collectors.toMap(
                languageInfo -> languageInfo.getLanguage().toLowerCase(Locale.ROOT), languageInfo -> languageInfo));
    }

    /**
     * Adds the action keys only while the list is empty. Its contents, including whether codeDebug
     * is present, are therefore fixed by DebugCodeAction.isSupport() at the first call.
     */
    private static void initDisplaySideBarList() {
        if (ObjectUtils.isEmpty(displaySideBarList)) {
            displaySideBarList.add("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain");
            displaySideBarList.add("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment");
            displaySideBarList.add("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration");
            displaySideBarList.add("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize");
            if (DebugCodeAction.isSupport()) {
                displaySideBarList.add("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug");
            }
        }
    }

    /**
     * Builds the option objects for the sidebar-visibility control afresh on each call. Option
     * values must stay identical to the keys in initDisplaySideBarList, because those keys are
     * what changeDisplaySideBar reports as selected and what updateDisplaySideBar matches against.
     */
    public static List<JSONObject> initDisplaySideBarOptionsList() {
        List<JSONObject> displaySideBarOptionsList = new ArrayList<>();
        displaySideBarOptionsList.add(addOption("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain", "代码解释", "Explain Code"));
        displaySideBarOptionsList.add(addOption("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment", "代码注释", "Generate Comment"));
        displaySideBarOptionsList.add(addOption("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration", "单元测试", "Generate Unit Tests"));
        displaySideBarOptionsList.add(addOption("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize", "代码优化", "Optimize Code"));
        if (DebugCodeAction.isSupport()) {
            displaySideBarOptionsList.add(addOption("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug", "代码调试", "Debug Code"));
        }
        return displaySideBarOptionsList;
    }

    /**
     * Same shape as the language options: a value plus Chinese and English display names.
     */
    private static JSONObject addOption(String value, String zhName, String enName) {
        JSONObject option = new JSONObject();
        option.put("value", value);
        option.put("zh_name", zhName);
        option.put("en_name", enName);
        return option;
    }

    /**
     * Returns the keys whose IDE property parses as true, in list order, skipping duplicates. For
     * example, codeExplain set to "true" with the others "false" or unset gives just the
     * codeExplain key.
     */
    private static List<String> changeDisplaySideBar() {
        List<String> list = new ArrayList<>();

        displaySideBarList.forEach(value -> {
            if (Boolean.parseBoolean(PropertiesComponent.getInstance().getValue(value))
                    && !list.contains(value)) {
                list.add(value);
            }
        });

        return list;
    }

    /**
     * Sets every known action key to "true" if it appears in the array and to "false" otherwise.
     * Keys in the array that are not in displaySideBarList are ignored, and an empty
     * displaySideBarList writes nothing.
     */
    private static void updateDisplaySideBar(JSONArray jsonArray) {
        displaySideBarList.forEach(value -> {
            if (jsonArray.contains(value)) {
                ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(value, "true");
            } else {
                ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(value, "false");
            }
        });
    }

    /**
     * Inverse of the equalsIgnoreCase("enabled") check used when the branch-coverage value is
     * read.
     */
    private static String getEnableValue(boolean isEnable) {
        return isEnable ? "enabled" : "disabled";
    }

    /**
     * Lower bound 75 ms; the upper bound is 3000 ms for internal builds and 1000 ms otherwise,
     * giving [75, 3000] or [75, 1000].
     */
    private static List<Integer> getCompleteLineRange() {
        List<Integer> completeLineRange = new ArrayList<>();
        completeLineRange.add(75);
        completeLineRange.add(VersionUtil.isInternal() ? 3000 : 1000);
        return completeLineRange;
    }

    /**
     * Lower bound 10 ms; the upper bound is 3000 ms for internal builds and 1000 ms otherwise,
     * giving [10, 3000] or [10, 1000].
     */
    private static List<Integer> getGenerateBlockRange() {
        List<Integer> generateBlockRange = new ArrayList<>();
        generateBlockRange.add(10);
        generateBlockRange.add(VersionUtil.isInternal() ? 3000 : 1000);
        return generateBlockRange;
    }

    /**
     * Walks an object recursively. A string value is replaced when the whole string is a key of
     * values, and nested objects and arrays are descended into. put only overwrites existing keys
     * here, so the key set does not change while it is being iterated.
     */
    private static void replacePlaceholders(JSONObject jsonObject, Map<String, Object> values) {
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            if (value instanceof String strValue) {
                // 替换占位符
                if (values.containsKey(strValue)) {
                    jsonObject.put(key, values.get(strValue));
                }
            } else if (value instanceof JSONObject) {
                replacePlaceholders((JSONObject) value, values);
            } else if (value instanceof JSONArray) {
                replacePlaceholders((JSONArray) value, values);
            }
        }
    }

    /**
     * Descends into objects and arrays inside an array. Plain string elements of an array are not
     * replaced, so placeholders must sit as object values in the template.
     */
    private static void replacePlaceholders(JSONArray jsonArray, Map<String, Object> values) {
        for (Object value : jsonArray) {
            if (value instanceof JSONObject) {
                replacePlaceholders((JSONObject) value, values);
            } else if (value instanceof JSONArray) {
                replacePlaceholders((JSONArray) value, values);
            }
        }
    }
}

/*
 * Answers questions about the running IDE and about the plugin that loaded this class. The answers
 * feed request headers and feature switches. Most of them come from values fixed once when the
 * class initialises: the build string, the plugin descriptor taken from this class's own class
 * loader, and several flags that combine the IDE product code with VersionUtil and CommonUtil
 * checks. Every product check goes through isIdeSupported, which compares the part of the build
 * string before the first hyphen with a list of product codes. The flags are static finals, so a
 * later change in installed plugins or settings is not reflected in them.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.util.Pair;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IDE相关信息工具类
 */
public class PluginInfoUtils {
    private static final Logger log = LoggerFactory.getLogger(PluginInfoUtils.class);

    /**
     * Both IDE name strings come from CommonUtil once, at class load; getIdeNameVersion and
     * getIdeFullName just return them.
     */
    private static final String IDE_NAME_VERSION = CommonUtil.getIdeFullApplicationName();

    /**
     * The full build string with its product-code prefix, read once. getIdeProductCode, getIdeInfo
     * and isIdeSupported all split it on hyphens.
     */
    private static final String IDEA_VERSION = BuildNumber.currentVersion().asString();

    private static final String IDE_PRODUCT_CODE = BuildNumber.currentVersion().getProductCode();

    private static final String IDE_FULL_NAME = CommonUtil.getIdeFullProductName();

    /**
     * Read once at class load, so supportOhos and supportCodeGenie keep the value seen then.
     */
    private static final Boolean SUPPORT_OHOS = CommonUtil.hasOhosPlugin();

    /**
     * Descriptor of the plugin whose class loader defined this class. If that loader is not a
     * PluginAwareClassLoader, the cast fails during class initialisation and the class becomes
     * unusable. Static fields initialise in textual order, so this field must stay above
     * SUPPORT_ARKTS, which reads it. IDEA_VERSION must likewise stay above the flags that call
     * isDevEcoVersion.
     */
    private static final PluginDescriptor PLUGIN_INFO
            = ((PluginAwareClassLoader) PluginInfoUtils.class.getClassLoader()).getPluginDescriptor();

    // 是否支持鸿蒙
    private static final Boolean SUPPORT_DEVECO = VersionUtil.supportHarmony() && isDevEcoVersion();

    // 是否是鸿蒙
    private static final Boolean IS_DEVECO = isDevEcoVersion();

    // 是否支持纯鸿蒙，鸿蒙版本和企业版本优先级最高
    private static final Boolean SUPPORT_HARMONY = VersionUtil.supportHarmony()
            && (isDevEcoVersion() || isCLionVersion() && !VersionUtil.isHcs());

    // 当前适配了arkTS的版本
    private static final Boolean SUPPORT_ARKTS = supportDevEco() && CommonUtil.hasOhosPlugin()
          && "223.0".equals(PLUGIN_INFO.getSinceBuild());

    /**
     * Locale.ROOT keeps the lower-casing independent of the default locale before the "win"
     * substring test on os.name.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");

    /**
     * 获取插件ID
     *
     * @return 插件ID
     */
    public static String getPluginIdString() {
        return getPluginId().getIdString();
    }

    /**
     * 获取插件
     *
     * @return 插件
     */
    public static IdeaPluginDescriptor getPlugin() {
        return CommonUtil.getPlugin(PLUGIN_INFO.getPluginId());
    }

    /**
     * 获取插件ID
     *
     * @return 插件ID
     */
    public static PluginId getPluginId() {
        return PLUGIN_INFO.getPluginId();
    }

    /**
     * 获取当前插件的名字
     *
     * @return 插件名字
     */
    public static String getPluginName() {
        // Non-internal builds show the localised name from the bundle key; only internal builds
        // return the name from the plugin descriptor.
        if (!VersionUtil.isInternal()) {
            return I18nBundle.message("hc.plugin.name");
        }

        return PLUGIN_INFO.getName();
    }

    /**
     * 获取当前插件的版本号
     *
     * @return 版本号
     */
    public static String getPluginVersion() {
        return PLUGIN_INFO.getVersion();
    }

    /**
     * 获取插件根目录
     *
     * @return 插件根目录下的路径
     */
    public static Path getPluginPath() {
        return PLUGIN_INFO.getPluginPath();
    }

    /**
     * 获取Idea版本号
     *
     * @return Idea版本号
     */
    public static String getIdeaVersion() {
        return IDEA_VERSION;
    }

    /**
     * 获取Idea产品编号
     *
     * @return Idea产品编号
     */
    public static String getIdeProductCode() {
        // Takes the text before the first hyphen of the build string, e.g. "IU-1.2.3" gives "IU";
        // a string without a hyphen is returned whole.
        return getIdeaVersion().split("-")[0];
    }

    /**
     * 获取编辑器信息
     *
     * @return IDE名称、版本号二元组
     */
    public static Pair<String, String> getIdeInfo() {
        // Needs at least one hyphen in the build string. For "IU-1.2.3" the pair is (full product
        // name, "1.2.3"), while a string with no hyphen makes info[1] throw
        // ArrayIndexOutOfBoundsException. A version part that contains another hyphen is cut off
        // at it.
        String[] info = getIdeaVersion().split("-");
        return Pair.create(getIdeFullName(), info[1]);
    }

    /**
     * 具体IDE是否支持
     *
     * @param supportedIdeList IDE产品编号列表
     * @return 是否支持
     */
    public static boolean isIdeSupported(String... supportedIdeList) {
        String ideaVersion = getIdeaVersion();
        String[] result = ideaVersion.split("-");

        // Exact, case-sensitive match of the product code against each argument; with no arguments
        // the stream is empty and the result is false.
        return Arrays.stream(supportedIdeList).anyMatch(ide -> ide.equals(result[0]));
    }

    /**
     * 是否是IDEA
     *
     * @return 是否是IDEA
     */
    public static boolean isIDEAVersion() {
        return isIdeSupported("IC", "IU");
    }

    /**
     * 是否是PyCharm
     *
     * @return 是否是PyCharm
     */
    public static boolean isPyCharmVersion() {
        return isIdeSupported("PY", "PC");
    }

    /**
     * 是否是goland
     *
     * @return 是否是goland
     */
    public static boolean isGoVersion() {
        return isIdeSupported("GO");
    }

    /**
     * 是否是PhpStorm
     *
     * @return 是否是PhpStorm
     */
    public static boolean isPhpStormVersion() {
        return isIdeSupported("PS");
    }

    /**
     * 是否是RubyMine
     *
     * @return 是否是RubyMine
     */
    public static boolean isRubyMineVersion() {
        return isIdeSupported("RM");
    }

    /**
     * 是否是CLion
     *
     * @return 是否是CLion
     */
    public static boolean isCLionVersion() {
        return isIdeSupported("CL");
    }

    /**
     * 是否是鸿蒙版本
     *
     * @return 是否是鸿蒙
     */
    public static boolean isDevEcoVersion() {
        return isIdeSupported("DS");
    }

    /**
     * 是否是WebStorm
     *
     * @return 是否是WebStorm
     */
    public static boolean isWebstormVersion() {
        return isIdeSupported("WS");
    }

    /**
     * fill header for plugin info
     *
     * @return a hashmap for request's headers.
     */
    public static Map<String, String> getPluginInfoHeaders() {
        // A new map is built on each call, so a caller changing it does not affect other callers.
        Map<String, String> headers = new HashMap<>();
        Pair<String, String> ideInfo = getIdeInfo();

        // ide-name is the full product name and ide-version is the build without its product code,
        // both from getIdeInfo, so the same hyphen requirement applies here.
        headers.put("ide-name", ideInfo.getFirst());
        headers.put("ide-version", ideInfo.getSecond());

        // The plugin-name header comes from getPluginNameByVersion, not from the display name that
        // getPluginName returns.
        headers.put("plugin-name", getPluginNameByVersion());
        headers.put("plugin-version", getPluginVersion());
        return headers;
    }

    /**
     * Internal builds give "codemate_jetbrains" and all others "snap_jetbrains"; the shared suffix
     * is appended in both branches.
     */
    public static String getPluginNameByVersion() {
        final String suffix = "_jetbrains";
        if (VersionUtil.isInternal()) {
            return "codemate" + suffix;
        }

        return "snap" + suffix;
    }

    /**
     * 是否是jetbrains客户端
     *
     * @return 是否是jetbrains客户端
     */
    public static boolean isJetbrainsClient() {
        // The client is recognised by either of two independent signals: this markdown plugin id
        // being installed, or an IDE API version string that starts with "JBC".
        IdeaPluginDescriptor plugin = CommonUtil.getPlugin(
                PluginId.getId("com.intellij.jetbrains.client.markdown"));
        if (plugin != null) {
            log.info("Find Plugin Markdown For Jetbrains Client.");
        }
        // Starts empty, so if getIdeApiVersion is missing at run time (NoSuchMethodError) the
        // prefix test below simply fails. StringUtils also treats a null version as not matching.
        String apiVersion = "";
        try {
            apiVersion = CommonUtil.getIdeApiVersion();
        } catch (NoSuchMethodError error) {
            log.error("Get ApiVersion from getApiVersion failed. Not such method.", error);
        }
        // The version is trimmed first, so leading spaces before "JBC" still match.
        return plugin != null || StringUtils.startsWith(StringUtils.trim(apiVersion), "JBC");
    }

    /**
     * idea全名
     *
     * @return idea 全名
     */
    public static String getIdeFullName() {
        return IDE_FULL_NAME;
    }

    public static String getIdeNameVersion() {
        return IDE_NAME_VERSION;
    }

    /**
     * 是否支持ArkTS
     *
     * @return 是否支持ArkTS
     */
    public static boolean supportArkTS() {
        // Fixed at class load. It needs supportDevEco, an installed ohos plugin according to
        // CommonUtil, and a descriptor whose since-build equals the string "223.0"; any other
        // since-build, including null, yields false.
        return SUPPORT_ARKTS;
    }

    /**
     * 是否支持鸿蒙开发
     *
     * @return 是否支持鸿蒙开发
     */
    public static boolean supportHarmony() {
        // Fixed at class load as VersionUtil.supportHarmony() && (code DS || (code CL &&
        // !VersionUtil.isHcs())), because && binds tighter than ||. The isHcs exclusion therefore
        // applies only to the CL case.
        return SUPPORT_HARMONY;
    }

    /**
     * 是否支持鸿蒙DevEco Studio
     *
     * @return 是否支持鸿蒙DevEco Studio
     */
    public static boolean supportDevEco() {
        // Needs both VersionUtil.supportHarmony() and product code DS, whereas isDevEco checks the
        // product code alone.
        return SUPPORT_DEVECO;
    }

    /**
     * 是否是鸿蒙
     *
     * @return 是否是鸿蒙
     */
    public static boolean isDevEco() {
        return IS_DEVECO;
    }

    /**
     * 是否支持快码
     *
     * @return 是否支持快码
     */
    public static boolean supportCodeGenie() {
        return SUPPORT_OHOS && isCodeGenieDevEco();
    }

    /**
     * 是否支持ohos
     *
     * @return 是否支持ohos
     */
    public static boolean supportOhos() {
        return SUPPORT_OHOS;
    }

    /**
     * 是否是快码IDE版(DevEco-Studio + CodeGenie)
     *
     * @return 是否是快码IDE版(DevEco-Studio + CodeGenie)
     */
    public static boolean isCodeGenieDevEco() {
        Map<String, String> headers = getPluginInfoHeaders();
        String pluginVersion = headers.getOrDefault("plugin-name", null);

        if ("codegenie_deveco".equals(pluginVersion)) {
            return true;
        }

        return false;
    }

    /**
     * Gets the major version of IntelliJ IDEA.
     *
     * @return Returns the major version number of IntelliJ IDEA. If an exception occurs
     * during the retrieval process, it returns 0.
     */
    public static int getMajorIntelliJIDEAVersion() {
        // Parses the text before the first dot of the build without its product code, e.g. "1.2.3"
        // gives 1. Any failure, such as a non-numeric first part, is logged and 0 is returned, so
        // 0 means the version could not be read.
        try {
            BuildNumber build = BuildNumber.currentVersion();

            return Integer.parseInt(build.asStringWithoutProductCode().split("\\.")[0]);
        } catch (Exception e) {
            log.error("[UpdatePlugin][getMajorVersion] failed to get version: {}", e.getMessage());
        }

        return 0;
    }

    /**
     * 当前IDE版本号
     *
     * @return IDE完整版本号
     */
    public static String getFullVersion() {
        return CommonUtil.getIdeFullVersion();
    }

    /**
     * 工程文件是否支持的判断
     *
     * @return true为支持，false为不支持
     */
    public static boolean isCodebaseSupport() {
        // True for product codes IC, IU, GO, DS, WS, CL, PY and PC; each operand splits the build
        // string again.
        return isIDEAVersion() || isGoVersion() || isDevEcoVersion() || isWebstormVersion() || isCLionVersion()
                || isPyCharmVersion();
    }
}

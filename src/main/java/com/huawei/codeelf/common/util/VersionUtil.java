/*
 * Loads env_version.properties from the classpath once, when the class is initialised, into one
 * shared Properties object that every static accessor reads. Most accessors return a raw value or
 * turn a single key into a boolean flag. The release-type checks compare the releaseType key with
 * fixed names, and getScenario builds on those checks. isLogEnabled and getWindowMateConfig go
 * further and parse JSON held in property values with fastjson. Values stay as loaded unless a
 * caller edits the object returned by getPROPERTIES.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本管理工具类，根据env_version.properties判定是内部版、hc版、还是poc版本
 */
public class VersionUtil {
    private static final Logger log = LoggerFactory.getLogger(VersionUtil.class);

    /**
     * Filled during static initialisation, so each accessor below sees the loaded file without a
     * separate setup call.
     */
    private static final Properties PROPERTIES = initInstance();

    /**
     * If loading fails with an IOException, the error is logged and an empty or partly filled
     * Properties is returned instead of an exception, so later lookups yield null.
     */
    private static Properties initInstance() {
        Properties properties = new Properties();
        InputStreamReader reader = null;
        try (final InputStream is = VersionUtil.class.getClassLoader().getResourceAsStream("env_version.properties")) {
            reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            properties.load(reader);
        } catch (IOException e) {
            log.error("load properties error", e);
        } finally {
            // The reader wraps the stream closed by try-with-resources and is closed separately
            // here, with a second log line if closing fails.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                log.error("close properties InputStreamReader error", e);
            }
        }
        return properties;
    }

    /**
     * Returns null when the key is absent; use the two-argument overload below to supply a
     * fallback.
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    public static String getReleaseType() {
        return PROPERTIES.getProperty("releaseType");
    }

    public static String getProjectLevelRootName() {
        return PROPERTIES.getProperty("projectLevelRootName");
    }

    public static String getUserLevelRootName() {
        return PROPERTIES.getProperty("userLevelRootName");
    }

    public static String getSourceRootName() {
        return PROPERTIES.getProperty("sourceRootName");
    }

    /**
     * Release-type checks are exact, case-sensitive matches, so a releaseType of "HC" satisfies
     * none of them.
     */
    public static boolean isInternal() {
        return "internal".equals(getReleaseType());
    }

    public static boolean isHc() {
        return "hc".equals(getReleaseType());
    }


    public static boolean isHcs() {
        return "hcs".equals(getReleaseType());
    }

    public static boolean isPoc() {
        return "poc".equals(getReleaseType());
    }

    /**
     * Flags read with "true".equals accept only lowercase "true", whereas the Boolean.parseBoolean
     * flags further down also accept any casing such as "TRUE".
     */
    public static boolean shouldLogin() {
        return "true".equals(PROPERTIES.getProperty("login"));
    }

    public static boolean shouldDot() {
        return "true".equals(PROPERTIES.getProperty("dot"));
    }

    public static boolean enableGPTsCenter() {
        return "true".equals(PROPERTIES.getProperty("gptsCenter"));
    }

    public static boolean enableWorkspace() {
        return "true".equals(PROPERTIES.getProperty("workspace"));
    }

    public static boolean enableRagOnly() {
        return "true".equals(PROPERTIES.getProperty("ragOnly"));
    }

    public static boolean enableMcpMode() {
        return "true".equals(PROPERTIES.getProperty("mcpMode"));
    }

    public static boolean enableUTFixRun() {
        return "true".equals(PROPERTIES.getProperty("utFixRun"));
    }

    public static boolean enableUTBranchDepthCoverage() {
        return "true".equals(PROPERTIES.getProperty("utBranchDepthCoverage"));
    }

    public static boolean defaultEnableGutter() {
        return "true".equals(PROPERTIES.getProperty("defaultEnableGutter"));
    }

    /**
     * Every release type except hc logs unconditionally. For hc, logging turns on when the bundle
     * message gamma.log.enable is "true" or when the mate config marks the user as a partner.
     */
    public static boolean isLogEnabled() {
        // 内部和私有云，都可以记录日志。公有云HC需要区分灰度日志和正式日志
        if (!isHc()) {
            return true;
        }

        if ("true".equals(CommonBundle.message("gamma.log.enable"))) {
            return true;
        }

        // The window.mateConfig property holds a JSON object, and only its isPartner field is
        // consulted here.
        JSONObject mateConfig = JSON.parseObject(PROPERTIES.getProperty("window.mateConfig"));

        // 公有云如果是partner用户，也可以存储日志
        return "true".equals(mateConfig.getString("isPartner"));
    }

    /**
     * Returns window.mateConfig as a JSON string with codeTranslate replaced by the separately
     * stored codeTranslate object, whose isEnable is narrowed to the current IDE.
     */
    public static String getWindowMateConfig() {
        JSONObject mateConfig = JSON.parseObject(PROPERTIES.getProperty("window.mateConfig"));

        JSONObject codeTranslate = JSON.parseObject(PROPERTIES.getProperty("window.mateConfig.codeTranslate"));


        try {
            // Expected shape: {"isEnable":..., "params":{"supportedIde":[...]}}.
            JSONArray supportedIdes = codeTranslate.getJSONObject("params").getJSONArray("supportedIde");

            // An entry matches if it contains the current IDE product code or "default". For
            // example, ["default"] supports every IDE, and an array of only non-string entries
            // supports none.
            boolean isSupport = supportedIdes != null && supportedIdes.stream().anyMatch(ide -> ide instanceof String
                    && (((String) ide).contains(PluginInfoUtils.getIdeProductCode()) || ((String) ide).contains("default")));

            // isEnable stays true only if it was already true in the config and the IDE is
            // supported.
            codeTranslate.put("isEnable", codeTranslate.getBoolean("isEnable") && isSupport);

        } catch (Exception e) {
            // Any failure in the lookup above, such as a missing params object, switches
            // translation off instead of propagating.
            codeTranslate.put("isEnable", false);
        }
        mateConfig.put("codeTranslate", codeTranslate);
        return JSON.toJSONString(mateConfig);
    }

    public static boolean isSupportWebUrl() {
        return "true".equals(PROPERTIES.getProperty("isSupportWebUrl"));
    }

    public static boolean isSupportRules() {
        return "true".equals(PROPERTIES.getProperty("isSupportRules"));
    }

    /**
     * 单元测试生成，文件夹入口是否打开
     *
     * @return 文件夹入口是否打开
     */
    public static boolean isEnableDirectoryUTGenerate() {
        return "true".equals(PROPERTIES.getProperty("enableDirectoryUTGenerate"));
    }

    /**
     * The inline chat, Harmony, language and interpreter flags use Boolean.parseBoolean, which is
     * case-insensitive and treats a missing key as false.
     */
    public static boolean enableInlineChat() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("inline.chat.switch"));
    }

    public static boolean isRegeneratePaginationEnabled() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("inline.chat.regenerate.pagination"));
    }

    public static boolean supportHarmony() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("supportHarmony"));
    }
    
    public static boolean enableChatPreferredLanguage() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("chatPreferredLanguage"));
    }
    
    public static boolean enableCodeInterpreter() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("enableCodeInterpreter"));
    }

    /**
     * 是否开启插件自动化检查更新
     * @return 是否开启插件自动化检查更新
     */
    public static boolean autoCheckPluginUpdate() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("auto.check.update.enable"));
    }

    /**
     * 是否开启插件自动更新
     * @return 是否开启插件自动更新
     */
    public static boolean autoUpdatePlugin() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("auto.update.plugin"));
    }

    /**
     * Values are separated by semicolons, so "a;b" yields ["a", "b"].
     */
    public static String[] getPluginsToUpdate() {
        return PROPERTIES.getProperty("plugins.to.update").split(";");
    }

    /**
     * defaultValue is returned only when the key is absent from the loaded file.
     */
    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    /**
     * Each constant pairs a wire value with a human-readable description; getScenario uses only
     * OPENCODE and CODEARTSDOER.
     */
    public enum Scenario {
        OPENCODE("opencode", "原生场景"),
        CODEMATE("codemate", "内部版本,对应插件的internal内部版本"),
        CODEARTSDOER("codeartsdoer", "外部版本，对应插件的HC公有云、HCS私有云版本"),
        TESTMATE("testmate", "testmate"),
        CODEAGENT("codeagent", "codeagent");

        private final String value;
        private final String desc;

        Scenario(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * 获取当前场景
     *
     * @return 当前场景值：HC、HCS版本为codeartsdoer，其余为opencode
     */
    public static String getScenario() {
        // Only hc and hcs map to codeartsdoer; internal and any other release type, including a
        // missing one, map to opencode.
        String scenario;
        if (VersionUtil.isInternal()) {
            scenario = Scenario.OPENCODE.getValue();
        } else if (VersionUtil.isHc() || VersionUtil.isHcs()) {
            scenario = Scenario.CODEARTSDOER.getValue();
        } else {
            scenario = Scenario.OPENCODE.getValue();
        }
        return scenario;
    }

    /**
     * Hands out the shared instance itself, so changes made through it are seen by every accessor.
     */
    public static Properties getPROPERTIES() {
        return PROPERTIES;
    }
}

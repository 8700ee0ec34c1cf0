/*
 * Loads aicode.properties from the classpath once, when the class initializes, and resolves
 * configuration values and URL templates from it. get passes every value through EnvUtils.rebase.
 * getUrl builds on get: it fills the host and prompt-center placeholders, moves API gateway URLs
 * to the backup domain when the primary is flagged unavailable, and finally passes gateway URLs
 * through OkHttpUtil.getUrlAfterCheck.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每次创建新节点只修改各种地址的base url即可
 *
 */
public final class AICodeConfig {
    private static final Logger log = LoggerFactory.getLogger(AICodeConfig.class);

    /**
     * Built once at class load; every get call reads this one shared instance.
     */
    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream is = AICodeConfig.class.getClassLoader().getResourceAsStream("aicode.properties")) {
            properties.load(is);
        } catch (IOException e) {
            // A failed load is only logged, so an empty or partly filled Properties is kept and
            // lookups then return "".
            log.error("load properties error", e);
        }

        return properties;
    }

    /**
     * Absent keys yield "" rather than null, so callers can chain replace and blank checks without
     * null handling. Addresses follow the cloud base override as EnvUtils's do.
     */
    public static String get(String key) {
        return EnvUtils.rebase(PROPERTIES.getProperty(key, ""));
    }

    public static String getUrl(String urlKey) {
        String url = get(urlKey);
        // A blank template, such as the "" returned for an absent key, is returned as is and skips
        // every substitution.
        if (StringUtils.isBlank(url)) {
            return url;
        }
        if (url.contains("{http.host}")) {
            url = url.replace("{http.host}", get("http.host"));
        }
        // 替换正式地址
        if (url.contains("{hc.promptcenter.domain}")) {
            // International logins prefer the intl domain and fall back to the default domain when
            // the intl value is blank.
            if (LoginService.getInstance().isInternational()) {
                String domain = get("intl.hc.promptcenter.domain");
                url = url.replace("{hc.promptcenter.domain}",
                        StringUtils.isNotBlank(domain) ? domain : get("hc.promptcenter.domain"));
            } else {
                url = url.replace("{hc.promptcenter.domain}", get("hc.promptcenter.domain"));
            }
        }
         // 替换国际站地址
        if (url.contains("{intl.hc.promptcenter.domain}")) {
            String domain = get("intl.hc.promptcenter.domain");
            url = url.replace("{intl.hc.promptcenter.domain}",
                    StringUtils.isNotBlank(domain) ? domain : get("hc.promptcenter.domain"));
        }
        // 替换主备域名
        if (url.contains(TsBotServiceUtil.getApigUrl()) || url.contains(TsBotServiceUtil.getApigUrlBak())) {
            // 主域名不可用
            if (!OkHttpUtil.PRIMARY_DOMAIN_NAME_AVAILABLE.get()) {
                // Every occurrence of the primary host becomes the backup host; getUrlAfterCheck
                // is applied whether or not this swap happened.
                url = url.replace(TsBotServiceUtil.getApigUrl(), TsBotServiceUtil.getApigUrlBak());
            }
            url = OkHttpUtil.getUrlAfterCheck(url);
        }
        return url;
    }

}

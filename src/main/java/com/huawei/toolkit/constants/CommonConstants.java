/*
 * Plugin-wide constants: fixed values, JSON body templates and settings read through ConfigUtils,
 * all fixed once when the interface is first initialized. PLUGIN_INFO casts this interface's class
 * loader to PluginAwareClassLoader, so initialization needs the IDE's plugin class loader. Derived
 * fields come after the ones they read: with IAM_ENDPOINT E, IAM_TOKEN_URL is E +
 * "/v3/auth/tokens", and PLATFORM_ID and EXTENSION_POINT_NAME switch on IS_PLUGIN_HCS. ConfigUtils
 * must return non-null for PLUGIN_TYPE, PLUGIN_SUPPORTED and HCS_TYPE, since equals is called on
 * each result.
 */
package com.huawei.toolkit.constants;

import com.huawei.toolkit.i18n.I18nUtils;
import com.huawei.toolkit.util.ConfigPropertiesKey;
import com.huawei.toolkit.util.ConfigUtils;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.extensions.PluginDescriptor;

/**
 * 插件通用常量
 *
 */
public interface CommonConstants {

    /**
     * 插件信息
     */
    PluginDescriptor PLUGIN_INFO = ((PluginAwareClassLoader) CommonConstants.class.getClassLoader())
            .getPluginDescriptor();

    /**
     * 插件名称
     */
    String PLUGIN_NAME = "snap_jetbrains";

    /**
     * 插件名版本
     */
    String PLUGIN_VERSION = CommonConstants.PLUGIN_INFO.getVersion();

    /**
     * Windows系统名称
     */
    String WINDOWS_SYSTEM = "Windows";

    /**
     * 会话管理：登录
     */
    int SESSION_MANAGER_LOGIN = 0;

    /**
     * 会话管理：登出
     */
    int SESSION_MANAGER_LOGOUT = 1;


    /**
     * 判断是否为HCS版本
     */
    boolean IS_PLUGIN_HCS = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_TYPE).equals("HCS");


    /**
     * 判断是否为第三方版本
     */
    boolean IS_PLUGIN_THIRD = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_SUPPORTED).equals("third");

    /**
     * HCS版本显示名称
     */
    String HCS = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_TYPE).equals("HCS") ? "Login" : "HCS(O)";

    /**
     * 声明的隐私声明地址
     */
    String DECLARATION_URL = ConfigUtils.getProperty(ConfigPropertiesKey.DECLARATION_URL);

    /**
     * IAM Endpoint
     */
    String IAM_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_ENDPOINT);

    /**
     * 授权地址
     */
    String IAM_AUTHORIZATION_URL = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_AUTHORIZATION_URL);

    /**
     * Read from the CODEARTS_WEB_NEW_URL key when the interface initializes, like the other
     * endpoint values.
     */
    String CODEARTS_WEB_NEW_URL = ConfigUtils.getProperty(ConfigPropertiesKey.CODEARTS_WEB_NEW_URL);

    /**
     * CloudIDE Endpoint
     */
    String CLOUDIDE_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.CLOUDIDE_ENDPOINT);

    /**
     * 刷新拿取访问令牌
     */
    String SNAP_MANAGER_TOKEN_RENEW_URL = ConfigUtils.getProperty(ConfigPropertiesKey.SNAP_MANAGER_TOKEN_RENEW_URL);
    /**
     * 云登录重定向域名
     */
    String HUAWEI_LOGIN_REDIRECT_HOST = ConfigUtils.getProperty(ConfigPropertiesKey.HUAWEI_LOGIN_REDIRECT_HOST);

    /**
     * Counterpart of HUAWEI_LOGIN_REDIRECT_HOST for the CSDN login, read from its own
     * configuration key.
     */
    String CSDN_LOGIN_REDIRECT_HOST = ConfigUtils.getProperty(ConfigPropertiesKey.CSDN_LOGIN_REDIRECT_HOST);

    /**
     * The THIRD_ values hold the third-party login page, endpoint, icon and token get and refresh
     * addresses, each read from its own key.
     */
    String THIRD_LOGIN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_LOGIN_URL);

    String THIRD_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_ENDPOINT);

    String THIRD_ICON_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_ICON_URL);

    String THIRD_ICON_NAME = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_ICON_NAME);

    String THIRD_GET_TOKEN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_GET_TOKEN_URL);

    String THIRD_REFRESH_TOKEN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_REFRESH_TOKEN_URL);

    /**
     * Login and user-info addresses of the IAM STS open service; IAM_STS_OPEN_DOMAIN below holds
     * the matching domain.
     */
    String IAM_STS_OPEN_LOGIN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_STS_OPEN_LOGIN_URL);

    String IAM_STS_OPEN_QUERY_USER_INFO_URL = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_STS_OPEN_QUERY_USER_INFO_URL);

    /**
     * 用来获取临时AKSK的域名
     */
    String IAM_STS_OPEN_DOMAIN = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_STS_OPEN_DOMAIN);

    /**
     * HCS 站点地址
     */

    String HCS_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_ENDPOINT);


    /**
     * 平台名称
     */
    String TOOLKIT_PLATFORM_TITLE = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_NAME);

    /**
     * Fixed title; unlike the HCS title below, it does not depend on the plugin type.
     */
    String TOOLKIT_LOGIN_CONFIG_TITLE = "Login config";

    /**
     * Derived from HCS: PLUGIN_TYPE "HCS" gives "Login config", any other value gives "HCS(O)
     * config".
     */
    String TOOLKIT_HCS_CONFIG_TITLE = String.format("%s config", HCS);

    String TOOLKIT_HCS_PSBC_CONFIG_TITLE = "PSBC config";
    /**
     * User-Agent 的key
     */
    String POLARIS_AGENT_KEY = "User-Agent";

    /**
     * User-Agent 的value
     */
    String POLARIS_AGENT_VALUE = "DevKit-IntelliJ" + ":%s";

    /**
     * 平台名称
     */
    String TOOLKIT_PLATFORM_NAME = "Huawei Cloud Toolkit Platform";

    /**
     * IAM用户域名鉴权基础连接
     */
    String IAM_DOMAIN_URL= IAM_ENDPOINT+"/v3/auth/domains";

    /**
     * IAM用户项目鉴权基础连接
     */
    String IAM_PROJECTS_URL= IAM_ENDPOINT+"/v3/projects";

    /**
     * 插件查询 Token基础URL
     */
    String IAM_TOKEN_URL = IAM_ENDPOINT+"/v3/auth/tokens";

    /**
     * 日报线程池线程数量
     */
    int DAILY_REPORT_THREAD_POOL_NUM = 3;

    /**
     * 日报定时器时长
     */
    int DAILY_REPORT_TIMER_DURATION = 1;

    /**
     * 触发事件数据平台ID
     */
    String PLATFORM_ID = IS_PLUGIN_HCS ? "toolkitPlatform" : "com.huawei.toolkit";

    /**
     * 触发事件数据扩展点区分不同平台
     */
    String EXTENSION_POINT_NAME = IS_PLUGIN_HCS ? "toolkitPlatform.toolkitPlatformApiExtensionPoint" : "com.huawei.toolkit.toolkitPlatformApiExtensionPoint";

    /**
     * Relative path appended to an HCS endpoint; the same path ends IAM_TOKEN_URL.
     */
    String HCS_API_GET_TOKEN = "/v3/auth/tokens";

    /**
     * Relative path for the single sign-on token check, used with HCS_SINGLE_SIGN_ON_LOGIN_BODY.
     */
    String HCS_SINGLE_SIGN_ON_API_GET_TOKEN = "/v3/auth/tokens-check";

    /**
     * String.format template with four %s filled in order: user domain name, user name, password
     * and scope domain name; values are inserted as they are, so they must already be valid inside
     * a JSON string.
     */
    String HCS_API_LOGIN_BODY = "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":{" +
            "\"domain\":{\"name\":\"%s\"},\"name\":\"%s\",\"password\":\"%s\"}}},\"scope\":{" +
            "\"domain\":{\"name\":\"%s\"}}}}";

    /**
     * One %s, the token id, used with the securitytoken identity method.
     */
    String HCS_FEDERAL_TOKENS = "{\"auth\":{\"identity\":{\"methods\":[\"securitytoken\"],\"token\":{\"id\":\"%s\"}}}}";

    /**
     * One %s, the single sign-on token.
     */
    String HCS_SINGLE_SIGN_ON_LOGIN_BODY = "{\"token\":\"%s\"}";

    /**
     * Relative IAM path of the security token API that issues temporary AK/SK.
     */
    String API_GET_AKSK = "/v3.0/OS-CREDENTIAL/securitytokens";

    /**
     * Two placeholders: the token id, then the duration, which sits unquoted and must format as a
     * number; with SESSION_DURATION_SECONDS the body reads "duration_seconds":86400.
     */
    String API_TOKEN_BODY = "{\"auth\":{\"identity\":{\"methods\":[\"token\"],\"token\":{" +
            "\"id\":\"%s\",\"duration_seconds\":%s}}}}";
    /**
     * Only the duration placeholder; unlike API_TOKEN_BODY, no token id goes into the body.
     */
    String API_AKSK_BODY = "{\"auth\":{\"identity\":{\"methods\":[\"token\"],\"token\":{" +
            "\"duration_seconds\":%s}}}}";

    /**
     * 同意
     */
    String PRIVACY_STATEMENT_AGREE_BTN = I18nUtils.getInternationalMsg("PRIVACY_STATEMENT_AGREE_BTN");

    /**
     * 隐私声明
     */
    String PRIVACY_STATEMENT_CONTENT = "<html>" +
            TOOLKIT_PLATFORM_TITLE +
            " " +
            I18nUtils.getInternationalMsg("PRIVACY_STATEMENT_CONTENT") +
            "<a href='" +
            DECLARATION_URL +
            "'>《" +
            I18nUtils.getInternationalMsg("PRIVACY_POLICY_STATEMENT") +
            "》</a>。</html>";

    /**
     * Display name used when no user is logged in.
     */
    String UNAUTHORIZED_USER_NAME = "Guest";

    /**
     * 未登入
     */
    String LOGIN_UNAUTHORIZED_CONTENT = I18nUtils.getInternationalMsg("LOGIN_UNAUTHORIZED_CONTENT");

    /**
     * Privacy statement choice: -1 means no option chosen yet.
     */
    int PRIVACY_STATEMENT_NOT_OPTION = -1;

    /**
     * Privacy statement choice: 0 means the user agreed.
     */
    int PRIVACY_STATEMENT_AGREE_OPTION = 0;

    /**
     * 临时AKSK的有效期 86400s
     */
    int SESSION_DURATION_SECONDS = 86400;

    /**
     * 1代表1个小时
     */
    int RENEWAL_INTERVAL_HOURS = 1;

    /**
     * 10代表10分钟
     */
    int RENEWAL_INTERVAL_MINUTES = 10;

    /**
     * 线程池初始线程数量
     */
    int POOL_SIZE = 1;


    /**
     * Buffer size of 4096, shared through this interface.
     */
    int BUFFER_SIZE = 4096;
    /**
     * 判断是否为HCS独立站点版本
     */
    boolean IS_PLUGIN_HCS_SITE = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_TYPE).equals("site");

    /**
     * HCS third-party login addresses for login, logout, ticket, token and token renewal, each
     * read from its own key.
     */
    String HCS_THIRD_GET_LOGIN= ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_LOGIN);

    String HCS_THIRD_GET_LOGOUT= ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_LOGOUT);

    String HCS_THIRD_GET_TICKET= ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_TICKET);

    String HCS_THIRD_GET_TOKEN= ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_TOKEN);

    String HCS_THIRD_RENEW_TOKEN= ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_RENEW_TOKEN);

    String MK_T_SECRET= ConfigUtils.getProperty(ConfigPropertiesKey.MK_T_SECRET);

    String DISALLOW_DOCTYPE_DECL_URL= ConfigUtils.getProperty(ConfigPropertiesKey.DISALLOW_DOCTYPE_DECL_URL);

    String EXTERNAL_GENERAL_ENTITIES_URL= ConfigUtils.getProperty(ConfigPropertiesKey.EXTERNAL_GENERAL_ENTITIES_URL);

    String EXTERNAL_PARAMETER_DECL_URL= ConfigUtils.getProperty(ConfigPropertiesKey.EXTERNAL_PARAMETER_DECL_URL);

    /**
     * 刷新登入状态定时器时间(分钟)
     */
    int REFRESH_LOGIN_STATUS_INTERVAL_MINUTES = 2;
}

/*
 * Text for the Swing login screens: fixed English strings, messages looked up by key through
 * I18nUtils, and strings prefixed with CommonConstants.TOOLKIT_PLATFORM_TITLE. Several values
 * switch on IS_HCS; for example HCS is "Login" when PLUGIN_TYPE is "HCS" and "HCS(O)" otherwise,
 * which HCS_CHECK_LOGIN turns into "<title>: HCS(O) Check login...". LOGIN_WITH_THIRD uses the
 * LOGIN_WITH_HAIER message as a format string and upper-cases THIRD_NAME with Locale.ROOT, so the
 * result does not vary with the default locale. Every value is fixed once the interface
 * initializes.
 */
package com.huawei.toolkit.constants;

import com.huawei.toolkit.i18n.I18nUtils;
import com.huawei.toolkit.util.ConfigPropertiesKey;
import com.huawei.toolkit.util.ConfigUtils;

import java.util.Locale;

/**
 * Swing页面常量
 *
 */
public interface SwingText {

    /**
     * Same test as CommonConstants.IS_PLUGIN_HCS but evaluated on its own; PLUGIN_TYPE must be
     * non-null, since equals is called on it.
     */
    boolean IS_HCS = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_TYPE).equals("HCS");

    /**
     * Must be non-null, because LOGIN_WITH_THIRD calls toUpperCase on it during initialization.
     */
    String THIRD_NAME = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_NAME);
    /**
     * 不同环境的版本名
     */
    String HCS = IS_HCS ? "Login" : "HCS(O)";


    /**
     * PLUGIN_TYPE "HCS" gives "Log in now?", any other value gives "Log in HCS/HCSO now?".
     */
    String HCS_LOGIN_TIP = IS_HCS ? "Log in now?" : "Log in HCS/HCSO now?";

    /**
     * textField的默认文本值
     */
    String PLZ_LOGIN = "Please Log In";

    /**
     * 欢迎用户
     */
    String WEL_USER = "Welcome: ";

    /**
     * 打开浏览器失败
     */
    String FAILED_LOGIN_WEB = "Failed to open the login page. Check the default browser and try again.";

    /**
     * 检查登录状态
     */
    String CHECK_LOGIN = CommonConstants.TOOLKIT_PLATFORM_TITLE + ": Check login...";

    /**
     * 检查华为云登录状态
     */
    String HCS_CHECK_LOGIN = String.format("%s: %s Check login...", CommonConstants.TOOLKIT_PLATFORM_TITLE, HCS);

    /**
     * 重新获取账号授权
     */
    String RENEW_SESSION = CommonConstants.TOOLKIT_PLATFORM_TITLE + ": Renew session...";

    /**
     * 使用华为云登录
     */
    String LOGIN_WITH_HUAWEI_CLOUD = I18nUtils.getInternationalMsg("LOGIN_WITH_HUAWEI_CLOUD");

    /**
     * 使用华为云AK/SK登录
     */
    String LOGIN_WITH_HUAWEI_AKSK = I18nUtils.getInternationalMsg("LOGIN_WITH_HUAWEI_AKSK");

    /**
     * Localized label looked up by its key; the third-party label below is built from a format
     * message instead.
     */
    String LOGIN_WITH_CSDN = I18nUtils.getInternationalMsg("LOGIN_WITH_CSDN");

    /**
     * 使用第三方账号登录
     */
    String LOGIN_WITH_THIRD = String.format(I18nUtils.getInternationalMsg("LOGIN_WITH_HAIER"), THIRD_NAME.toUpperCase(Locale.ROOT));

    /**
     * 登录中
     */
    String LOGIN_ING = I18nUtils.getInternationalMsg("LOGIN_ING");

    /**
     * 取消登入按钮
     */
    String CANCEL_LOGIN = I18nUtils.getInternationalMsg("CANCEL_LOGIN");

    /**
     * 登录已取消
     */
    String LOGIN_CANCELED = I18nUtils.getInternationalMsg("LOGIN_CANCELED");

    /**
     * 第三方开放平台登录
     */
    String THIRD_LOGIN = I18nUtils.getInternationalMsg("THIRD_LOGIN");


    /**
     * 华为云配置信息
     */
    String HCS_CONFIGURATION = I18nUtils.getInternationalMsg("HCS_CONFIGURATION");


    /**
     * Labels for the HCS login form fields (domain, tenant, user, password, remember option), each
     * localized by its own key.
     */
    String HCS_CONFIGURATION_DOMAIN = I18nUtils.getInternationalMsg("HCS_CONFIGURATION_DOMAIN");

    String HCS_LOGIN_TENANT = I18nUtils.getInternationalMsg("HCS_LOGIN_TENANT");

    String HCS_LOGIN_USER = I18nUtils.getInternationalMsg("HCS_LOGIN_USER");

    String HCS_LOGIN_PASSWARD = I18nUtils.getInternationalMsg("HCS_LOGIN_PASSWARD");

    String HCS_LOGIN_REMEMBER = I18nUtils.getInternationalMsg("HCS_LOGIN_REMEMBER");

    /**
     * 华为云配置信息提示
     */
    String HCS_CONFIGURATION_TIP = IS_HCS ? I18nUtils.getInternationalMsg("ONLY_HCS_CONFIGURATION_TIP") : I18nUtils.getInternationalMsg(
            "HCS_CONFIGURATION_TIP");

    /**
     * 第三方配置信息提示
     */
    String THIRD_LOGIN_TIP = I18nUtils.getInternationalMsg("THIRD_LOGIN_TIP");

    /**
     * 无法获取密码提示
     */
    String CAN_NOT_GET_PASSWORD_TIP = I18nUtils.getInternationalMsg("CAN_NOT_GET_PASSWORD_TIP");

    /**
     * HCS第三方登录
     */
    String HCS_THIRD_LOGIN = I18nUtils.getInternationalMsg("HCS_THIRD_LOGIN");

    /**
     * Localized label for HCS single sign-on.
     */
    String HCS_SINGLE_SIGN_ON = I18nUtils.getInternationalMsg("HCS_SINGLE_SIGN_ON");

    /**
     * Localized label for the HCS file path.
     */
    String HCS_FILE_PATH = I18nUtils.getInternationalMsg("HCS_FILE_PATH");
    /**
     * hcs第三方登录
     */
    String HCS_THIRD_LOGIN_TASK = String.format("%s: %s third-party login...", CommonConstants.TOOLKIT_PLATFORM_TITLE, HCS);

    /**
     * 检查华为云第三方登录状态
     */
    String HCS_THIRD_CHECK_LOGIN = String.format("%s: %s Check third-party login...", CommonConstants.TOOLKIT_PLATFORM_TITLE, HCS);

    /**
     * 获取华为云联邦登录URL失败
     */
    String FAILED_GET_LOGIN_URL = I18nUtils.getInternationalMsg("FAILED_GET_LOGIN_URL");


    /**
     * 获取华为云联邦票据失败
     */
    String FAILED_GET_TICKET = I18nUtils.getInternationalMsg("FAILED_GET_TICKET");
    /**
     * hcs联邦登录
     */
    String HCS_FEDERAL_LOGIN_TIP = "Log in third-party account now?";

    /**
     * Fixed English text, like HCS_FEDERAL_LOGIN_TIP above, rather than a localized message.
     */
    String HCS_FEDERAL_CANCEL_LOGIN = "Login in progress, click to cancel.";

    /**
     * Localized title looked up by its key.
     */
    String PANGU_DOER_TITLE = I18nUtils.getInternationalMsg("PANGU_DOER_TITLE");

    /**
     * Message shown when an HCS login is cancelled, localized by key.
     */
    String HCS_LOGIN_CANCEL = I18nUtils.getInternationalMsg("HCS_LOGIN_CANCEL");

    /**
     * Six HCS error messages, keys ONE to SIX, each looked up separately.
     */
    String HCS_ERROR_MSG_ONE = I18nUtils.getInternationalMsg("HCS_ERROR_MSG_ONE");

    String HCS_ERROR_MSG_TWO = I18nUtils.getInternationalMsg("HCS_ERROR_MSG_TWO");

    String HCS_ERROR_MSG_THREE = I18nUtils.getInternationalMsg("HCS_ERROR_MSG_THREE");

    String HCS_ERROR_MSG_FOUR = I18nUtils.getInternationalMsg("HCS_ERROR_MSG_FOUR");

    String HCS_ERROR_MSG_FIVE = I18nUtils.getInternationalMsg("HCS_ERROR_MSG_FIVE");

    String HCS_ERROR_MSG_SIX = I18nUtils.getInternationalMsg("HCS_ERROR_MSG_SIX");

    /**
     * Messages for a failed HCS refresh and an expired HCS login.
     */
    String HCS_REFRESH_FAIL = I18nUtils.getInternationalMsg("HCS_REFRESH_FAIL");

    String HCS_LOGIN_EXPIRE = I18nUtils.getInternationalMsg("HCS_LOGIN_EXPIRE");

    String HCS_CONFIG_DOMAIN = I18nUtils.getInternationalMsg("HCS_CONFIG_DOMAIN");

    /**
     * Third-party login messages for cancel, timeout, expiry, error and error tip, each localized
     * by key.
     */
    String THIRD_LOGIN_CANCEL = I18nUtils.getInternationalMsg("THIRD_LOGIN_CANCEL");

    String THIRD_TIME_OUT = I18nUtils.getInternationalMsg("THIRD_TIME_OUT");

    String THIRD_LOGIN_EXPIRE = I18nUtils.getInternationalMsg("THIRD_LOGIN_EXPIRE");

    String THIRD_ERROR_MSG = I18nUtils.getInternationalMsg("THIRD_ERROR_MSG");

    String THIRD_ERROR_TIP = I18nUtils.getInternationalMsg("THIRD_ERROR_TIP");

    /**
     * Prompt asking the user to enter their information.
     */
    String ENTER_USER_INFO = I18nUtils.getInternationalMsg("ENTER_USER_INFO");

    /**
     * HC_ login messages for failure, welcome, expiry, timeout and goodbye, each localized by key.
     */
    String HC_LOGIN_FAIL = I18nUtils.getInternationalMsg("HC_LOGIN_FAIL");

    String HC_LOGIN_WELCOME = I18nUtils.getInternationalMsg("HC_LOGIN_WELCOME");

    String HC_LOGIN_EXPIRE = I18nUtils.getInternationalMsg("HC_LOGIN_EXPIRE");

    String HC_LOGIN_TIME_OUT = I18nUtils.getInternationalMsg("HC_LOGIN_TIME_OUT");

    String HC_LOGIN_BYE = I18nUtils.getInternationalMsg("HC_LOGIN_BYE");

    /**
     * Same key as CommonConstants.LOGIN_UNAUTHORIZED_CONTENT, looked up again here.
     */
    String LOGIN_UNAUTHORIZED_CONTENT = I18nUtils.getInternationalMsg("LOGIN_UNAUTHORIZED_CONTENT");

    /**
     * Login tips for the third-party and HCS flows, localized by key.
     */
    String LOGIN_THIRD_LOGIN_TIP = I18nUtils.getInternationalMsg("LOGIN_THIRD_LOGIN_TIP");

    String LOGIN_HCS_LOGIN_TIP = I18nUtils.getInternationalMsg("LOGIN_HCS_LOGIN_TIP");


}

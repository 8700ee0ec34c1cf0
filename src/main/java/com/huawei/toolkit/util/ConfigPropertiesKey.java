/*
 * Lists configuration keys, each pairing a property name read from config.properties with an
 * optional international variant. ConfigUtils.getProperty reads only value; getPropertyBySite also
 * tries intlValue, and an empty intlValue means the constant has no international variant.
 */
package com.huawei.toolkit.util;

/**
 * ConfigPropertiesKey
 */
public enum ConfigPropertiesKey {
    /**
     * REGISTER_ACCOUNT_URL
     */
    REGISTER_ACCOUNT_URL("register.account.url", ""),

    /**
     * Like most constants here it has no international key, so a site-aware lookup always reads
     * the domestic one.
     */
    AK_SK_HELPER_URL("aksk.helper.url", ""),

    DECLARATION_URL("declaration.url", ""),

    IAM_ENDPOINT("iam.endpoint", ""),

    IAM_AUTHORIZATION_URL("iam.authorization.url", ""),

    IAM_STS_OPEN_LOGIN_URL("iam.sts.open.login.url", ""),

    IAM_STS_OPEN_QUERY_USER_INFO_URL("iam.sts.open.query.user.info.url", ""),

    IAM_STS_OPEN_DOMAIN("iam.sts.open.domain", ""),

    /**
     * One of three constants with a non-empty international key, which getPropertyBySite tries
     * first for international users.
     */
    CODEARTS_WEB_NEW_URL("codearts.web.new.url", "intl.codearts.web.new.url"),

    CLOUDIDE_ENDPOINT("cloudide.endpoint", "intl.cloudide.endpoint"),

    SNAP_MANAGER_TOKEN_RENEW_URL("snap.manager.token.renew", ""),

    HUAWEI_LOGIN_REDIRECT_HOST("huawei.login.redirect.host", "intl.huawei.login.redirect.host"),

    CSDN_LOGIN_REDIRECT_HOST("csdn.login.redirect.host", ""),

    HCS_PROXY("hcs.proxy", ""),

    THIRD_LOGIN_URL("third.login.url", ""),

    THIRD_ENDPOINT("third.endpoint", ""),

    THIRD_GET_TOKEN_URL("third.get.token.url", ""),

    THIRD_REFRESH_TOKEN_URL("third.refresh.token.url", ""),

    THIRD_ICON_URL("third.icon.url", ""),

    PLUGIN_TYPE("plugin.type", ""),

    PLUGIN_SUPPORTED("plugin.supported", ""),

    THIRD_NAME("third.name", ""),

    THIRD_ICON_NAME("third.icon.name", ""),

    HCS_TYPE("hcs.type", ""),

    HCS_ENDPOINT("hcs.endpoint", ""),

    HCS_THIRD_GET_LOGIN("hcs.third.get.login", ""),

    HCS_THIRD_GET_LOGOUT("hcs.third.get.logout", ""),

    HCS_THIRD_GET_TICKET("hcs.third.get.ticket", ""),

    HCS_THIRD_GET_TOKEN("hcs.third.get.token", ""),

    HCS_THIRD_RENEW_TOKEN("hcs.third.renew.token", ""),

    MK_T_SECRET("mk.t.secret", ""),

    PLUGIN_NAME("plugin.name", ""),

    DISALLOW_DOCTYPE_DECL_URL("disallow.doctype.decl.url", ""),

    EXTERNAL_GENERAL_ENTITIES_URL("external.general.entities.url", ""),

    EXTERNAL_PARAMETER_DECL_URL("external.parameter.decl.url", "");

    /**
     * value
     */
    public final String value;

    /**
     * An empty string marks no international key; it is tested with isNotBlank before any lookup.
     */
    public final String intlValue;

    /**
     * Both strings are stored as given; value is used directly as a Properties key.
     */
    ConfigPropertiesKey(String value, String intlValue) {
        this.value = value;
        this.intlValue = intlValue;
    }

}

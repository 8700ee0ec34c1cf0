/*
 * Builds the report string sent with login. Each whitelisted plugin id that resolves to a
 * descriptor adds "id|name;". The trailing semicolon is removed and ":D0" is appended. When no
 * plugin resolves, a fixed platform entry is used instead. getApigReportStringForLogin can also
 * add ";Platform:" and the login type's platform name. Example: plugins a (named A) and b (named
 * B) give "a|A;b|B:D0".
 */
package com.huawei.toolkit.service;

import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.CommonConstants;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * APIG上报服务类
 *
 */
public class ApigReportService {
    // 单例
    private static final ApigReportService INSTANCE = new ApigReportService();

    private static final String SEPARATOR_STRING = "|";
    private static final String SEMICOLON_STRING = ";";
    private static final String PLATFORM_STRING = ";Platform:";
    private static final String D0_ENDS_STRING = ":D0";

    /**
     * 获取实例
     *
     * @return ApigReportService
     */
    public static ApigReportService getInstance() {
        return INSTANCE;
    }

    /**
     * 组装APIG上报字符串
     *
     * @return apigReportString
     */
    private String getApigReportStringWithNullLoginType() {
        final StringBuilder apiLoginReport = new StringBuilder();
        VersionCompatibleService.getInstance()
            .getPluginWhiteList()
            .forEach(
                pluginId -> {
                    final PluginDescriptor pluginDescriptor = Optional.ofNullable(CommonUtil.getPlugin(PluginId.getId(pluginId)))
                .orElse(null);
                    // Ids with no descriptor are skipped, so only plugins that resolve appear in
                    // the report.
                    if (ObjectUtils.isNotEmpty(pluginDescriptor)) {
                        apiLoginReport.append(pluginId).append(SEPARATOR_STRING).append(pluginDescriptor.getName()).append(SEMICOLON_STRING);
                    }
                });

        if (apiLoginReport.toString().endsWith(SEMICOLON_STRING)) {
            // The end index is length + 1/1, one past the end; StringBuilder.delete clamps it to
            // the length, so only the final ";" goes. Example: "a|A;b|B;" becomes "a|A;b|B".
            apiLoginReport.delete(apiLoginReport.lastIndexOf(SEMICOLON_STRING), apiLoginReport.length() + SEPARATOR_STRING.length() / SEMICOLON_STRING.length());
        }

        // An empty builder means no plugin resolved, so the fixed PLATFORM_ID entry stands in.
        // That entry also ends in ":D0".
        return StringUtils.isBlank(apiLoginReport.toString()) ? CommonConstants.PLATFORM_ID + SEPARATOR_STRING + "Huawei Cloud Toolkit Platform" + D0_ENDS_STRING
            : apiLoginReport.append(D0_ENDS_STRING).toString();
    }

    /**
     * 获取APIG登录上报字符串（登录）
     *
     * @param loginType 登录类型
     * @return apigReportString
     */
    public String getApigReportStringForLogin(LoginType loginType) {
        final String apigReportStringForLogin = getApigReportStringWithNullLoginType();

        // A null login type leaves the plugin part unchanged, with no Platform suffix.
        return loginType == null ? apigReportStringForLogin : apigReportStringForLogin + PLATFORM_STRING + loginType.getPlatformName();
    }
}

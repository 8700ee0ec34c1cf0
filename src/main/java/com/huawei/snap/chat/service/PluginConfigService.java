/*
 * Applies length limits from a policy bundle to static limits held by other classes, and keeps a
 * per-agent table of dialog input limits for the chat UI. initLengthLimit parses the config string
 * of the first plugin config into a list of entries and passes each one to
 * updateContextLengthLimit. That method sends the context limit to the agent it names and records
 * the dialog input limit under the upper-cased agent name. getMaxInputLength reads that table for
 * one id, and getMaxInputLengthToWebview returns a new map without the INLINECHAT and LocalCore
 * entries.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.model.language.PluginConfig;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.localcore.common.util.GlobalConstants;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.util.ConstantUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConfigService {
    private static final Logger log = LoggerFactory.getLogger(PluginConfigService.class);

    /**
     * Keys are upper-cased agent names. The seeded INLINECHAT value of 2000 holds until a config
     * entry for that agent supplies inputLengthLimitDialog.
     */
    private static final Map<String, Integer> maxInputLengthMap = new HashMap<String, Integer>() {{
        put("INLINECHAT", 2000);
    }};


    /**
     * A null bundle or null list returns without logging, and an empty list logs and returns.
     * Entries are applied one by one inside the try, so if a later entry throws, the limits set by
     * earlier entries stay in place.
     */
    public static void initLengthLimit(PolicyBundleResponse policyBundleResponse) {
        if (policyBundleResponse == null || policyBundleResponse.getPluginConfigs() == null) {
            return;
        }

        List<PluginConfig> pluginConfigs = policyBundleResponse.getPluginConfigs();

        if (CollectionUtils.isEmpty(pluginConfigs)) {
            log.info("No plugin configs found.");
            return;
        }

        try {
            // Only the first PluginConfig is read, and its config string must be a JSON array of
            // per-agent entries.
            List<PluginConfig.Config> configList = JSON.parseArray(pluginConfigs.get(0).getConfig(), PluginConfig.Config.class);

            configList.forEach(PluginConfigService::updateContextLengthLimit);
        } catch (Exception e) {
            log.error("Load plugin config error: {}", e.getMessage());
        }
    }

    /**
     * The context limit is applied only when both the agent and contextLengthLimit are non-empty,
     * and the agent is matched case-insensitively after the default-agent check. For example,
     * agent "workspace" with limit 8000 sets MAX_SENDMESSAGE_LENGTH_WORKSPACE to 8000. The dialog
     * input limit and the UT truncate length are handled separately below, and the truncate length
     * is applied even when no agent is given.
     */
    private static void updateContextLengthLimit(PluginConfig.Config config) {
        String agent = config.getAgent();
        if (ObjectUtils.isNotEmpty(agent) && ObjectUtils.isNotEmpty(config.getContextLengthLimit())) {
            int maxLength = config.getContextLengthLimit();
            // The default agent sets four message limits to the same value.
            if (AgentUtil.isDefaultAgent(agent)) {
                ConstantUtil.MAX_SENDMESSAGE_LENGTH = maxLength;
                ConstantUtil.MAX_DEBUG_LOG_LENGTH = maxLength;
                ConstantUtil.MAX_UT_MESSAGE_LENGTH = maxLength;
                ConstantUtil.MAX_XTS_MESSAGE_LENGTH = maxLength;
            } else if ("Workspace".equalsIgnoreCase(agent)) {
                ConstantUtil.MAX_SENDMESSAGE_LENGTH_WORKSPACE = maxLength;
            } else if ("INLINECHAT".equalsIgnoreCase(agent)) {
                InlineChatHtml.MAX_SELECTION_LENGTH =  maxLength;
            } else if ("LocalCore".equalsIgnoreCase(agent)) {
                GlobalConstants.setMaxLength(maxLength);
                if (ObjectUtils.isNotEmpty(config.getAboveBelowTokenLimit())) {
                    GlobalConstants.setMaxAboveBelowTokenNum(config.getAboveBelowTokenLimit());
                }
                if (ObjectUtils.isNotEmpty(config.getXlContextTokenLimit())) {
                    GlobalConstants.setMaxXlContextTokenNum(config.getXlContextTokenLimit());
                }
            }
        }

        if (ObjectUtils.isNotEmpty(agent) && ObjectUtils.isNotEmpty(config.getInputLengthLimitDialog())) {
            // Upper-casing with Locale.ROOT makes "Workspace" and "WORKSPACE" share the key
            // WORKSPACE, whatever the default locale.
            maxInputLengthMap.put(agent.toUpperCase(Locale.ROOT), config.getInputLengthLimitDialog());
        }
        if (ObjectUtils.isNotEmpty(config.getTruncateLengthUT())) {
            TruncateUtil.updateMaxLength(config.getTruncateLengthUT());
        }
    }

    public static int getMaxInputLength(String id) {
        // The stored Integer is unboxed, so an id that is not a key, including one not in upper
        // case, throws NullPointerException.
        return maxInputLengthMap.get(id);
    }

    public static Map<String, Integer> getMaxInputLengthToWebview() {
        // The exclusions are compared case-insensitively, so the stored key LOCALCORE is filtered
        // out too.
        return maxInputLengthMap.entrySet().stream()
                .filter(entry -> !"INLINECHAT".equalsIgnoreCase(entry.getKey())
                        && !"LocalCore".equalsIgnoreCase(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}

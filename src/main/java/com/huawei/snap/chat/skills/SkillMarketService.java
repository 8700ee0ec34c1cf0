/*
 * Fetches skill-market data that the webview asks for and posts the result back for a project
 * through SkillSetting.sendMessage. getSkillMarketDetail reads a skill id from the incoming JSON
 * message and sends a GET with that id to the detail endpoint. It parses the body into a remote
 * skill, asks SkillMarketListService how that skill is installed, and posts a combined view.
 * getSkillMarketCategoryList follows the same path of GET, status check, parse and post for the
 * category list, with no query parameters. Both endpoint URLs are looked up from AICodeConfig by
 * config key. Each failure path (blank id, empty response, rejected status or a caught exception)
 * posts the same localized error under the request's post type.
 */
package com.huawei.snap.chat.skills;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.SkillOperateResult;
import com.huawei.snap.chat.skills.market.InstallResolveResult;
import com.huawei.snap.chat.skills.market.SkillCenterRemoteSkill;
import com.huawei.snap.chat.skills.market.SkillMarketCategory;
import com.huawei.snap.chat.skills.market.SkillMarketItemView;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkillMarketService {
    private static final Logger log = LoggerFactory.getLogger(SkillMarketService.class);
    /**
     * Config keys, not URLs; AICodeConfig.getUrl turns them into the endpoints used below.
     */
    private static final String INTERNAL_PROMPTCENTER_SKILL_MARKET_CATEGORY_URL = "hc.promptcenter.skill.market.category.url";
    private static final String INTERNAL_PROMPTCENTER_SKILL_MARKET_DETAIL_URL = "hc.promptcenter.skill.market.detail.url";

    /**
     * Answers on RETURN_SKILL_MARKET_DETAIL with either a SkillMarketItemView or the
     * "skill.market.detail.get.failed" message.
     */
    public static void getSkillMarketDetail(Project project, JSONObject jsonObjectMessage) {
        try {
            String skillDetailUrl = getSkillMarketDetailUrl();

            // isBlank covers both a null from a missing skill_id key and the empty string returned
            // when the message or its value object is absent.
            String skillId = getSkillIdFromWebview(jsonObjectMessage);
            if (StringUtils.isBlank(skillId)) {
                log.error("Failed to get skill market detail for project: {}, skill id is empty.", project.getName());
                SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_DETAIL.getType(),
                    I18nBundle.message("skill.market.detail.get.failed")));
                return;
            }

            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            // Marks the request as a prompt-center call on top of the common headers.
            headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());
            // Each query key maps to a list so a parameter could repeat; here it carries one
            // value, e.g. skill_id=abc.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            params.put("skill_id", List.of(skillId));

            Optional<HttpResponse> opResponse = LoginService.getInstance().syncGet(skillDetailUrl, headers, params);
            // An empty Optional means syncGet produced no response at all, as distinct from a
            // response with a bad status.
            if (opResponse.isEmpty()) {
                log.error("Failed to get skill market detail, response is empty! ");
                SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_DETAIL.getType(),
                    I18nBundle.message("skill.market.detail.get.failed")));
                return;
            }
            HttpResponse response = opResponse.get();
            Integer statusCode = response.getStatusCode();
            String responseBody = response.getBodyAsString();
            // Non-success codes are logged with the full body to aid diagnosis, then the same
            // error is posted.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                log.error("Failed to get skill market detail for project: {}, skill id: {}, status: {}, body: {}.",
                    project.getName(), skillId, statusCode, responseBody);
                SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_DETAIL.getType(),
                    I18nBundle.message("skill.market.detail.get.failed")));
                return;
            }

            log.info("[SkillMarket] getSkillMarketDetail, skill id: {}, response code: {}", skillId, statusCode);
            SkillCenterRemoteSkill skillDetail = JSON.parseObject(responseBody, SkillCenterRemoteSkill.class);
            // Falls back to nameEn when skillName is null or empty, e.g. skillName "" and nameEn
            // "lint" gives "lint".
            String skillName = StringUtils.isNotEmpty(skillDetail.getSkillName())
                    ? skillDetail.getSkillName() : skillDetail.getNameEn();
            // The name and version decide the install status and source type, which are folded
            // into the view sent to the webview.
            InstallResolveResult install = SkillMarketListService.resolveInstall(
                    project, skillName, skillDetail.getVersion());
            SkillMarketItemView result = SkillMarketItemView.fromRemote(
                    skillDetail, install.getStatus(), install.getSourceType());
            SkillSetting.sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_MARKET_DETAIL.getType(),
                result));
        } catch (Exception e) {
            // Catches anything from URL lookup, the request, JSON parsing or install resolution,
            // so the webview still gets an error reply.
            log.error("Failed to get skill market detail for project: {}", project.getName(), e);
            SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_DETAIL.getType(),
                I18nBundle.message("skill.market.detail.get.failed")));
        }
    }

    /**
     * Expects a message shaped like {"value": {"skill_id": ...}}; returns whatever getString
     * yields for the key, which may be null.
     */
    private static String getSkillIdFromWebview(JSONObject jsonObjectMessage) {
        if (jsonObjectMessage != null) {
            JSONObject value = jsonObjectMessage.getJSONObject("value");
            if (value != null) {
                return value.getString("skill_id");
            }
        }
        return "";
    }

    public static void getSkillMarketCategoryList(Project project) {
        try {
            String categoryUrl = getSkillMarketCategoryUrl();
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());

            // Passes an empty parameter map, so the category request carries no query string.
            Optional<HttpResponse> opResponse = LoginService.getInstance().syncGet(categoryUrl, headers, new LinkedHashMap<>());
            if (opResponse.isEmpty()) {
                log.error("Failed to retrieve skill market category list, response is empty! ");
                SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_CATEGORY_LIST.getType(),
                    I18nBundle.message("skill.market.category.select.failed")));
                return;
            }
            HttpResponse response = opResponse.get();
            Integer statusCode = response.getStatusCode();
            String responseBody = response.getBodyAsString();
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                log.error("Failed to retrieve skill market category list for project: {}, status: {}, body: {}.",
                    project.getName(), statusCode, responseBody);
                SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_CATEGORY_LIST.getType(),
                    I18nBundle.message("skill.market.category.select.failed")));
                return;
            }

            log.info("[SkillMarket] getSkillMarketCategoryList, response code: {}", statusCode);
            // The whole body is deserialized into one SkillMarketCategory and sent unchanged as
            // the success payload.
            SkillMarketCategory category = JSON.parseObject(responseBody, SkillMarketCategory.class);
            SkillSetting.sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_MARKET_CATEGORY_LIST.getType(),
                category));
        } catch (Exception e) {
            log.error("Failed to retrieve skill market category list for project: {}", project.getName(), e);
            SkillSetting.sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MARKET_CATEGORY_LIST.getType(),
                I18nBundle.message("skill.market.category.select.failed")));
        }
    }

    /**
     * The URL is resolved from config on every call rather than kept in a field.
     */
    public static String getSkillMarketCategoryUrl() {
        return AICodeConfig.getUrl(INTERNAL_PROMPTCENTER_SKILL_MARKET_CATEGORY_URL);
    }

    public static String getSkillMarketDetailUrl() {
        return AICodeConfig.getUrl(INTERNAL_PROMPTCENTER_SKILL_MARKET_DETAIL_URL);
    }


    /**
     * Builds the header map by double-brace initialization: an anonymous HashMap subclass whose
     * instance initializer fills it at construction.
     */
    private static Map<String, String> getAgentHeader() {
        return new HashMap<String, String>() {
            {
                // The auth token header is added only when VersionUtil.isInternal() is true;
                // otherwise the map has just the three headers below.
                if(VersionUtil.isInternal()){
                    put("x-auth-token", LoginService.getInstance().getToken());
                }

                put("X-Language", I18nUtil.getXLanguage());
                // Uses the literal "AgentCenter", unlike the PROMPT_CENTER agent type set on the
                // market requests above.
                put("Agent-Type", "AgentCenter");
                // A fresh trace id is generated each time the map is built.
                put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            }
        };
    }

}

/*
 * Gathers the static helpers used to call backend services. It builds request header maps,
 * resolves endpoint URLs, holds trace and span ids, and classifies failed calls by a JSON status
 * code found in the exception message. Most URL getters pass one EnvPropertiesKey to
 * EnvUtils.getPropertyBySite, so the site-specific value is chosen there; several others return a
 * fixed empty string, null or constant instead. The trace and span ids are plain static fields
 * shared by every caller, so a set from anywhere replaces the value everyone reads. The two header
 * builders differ in where the auth token comes from; both add the plugin info headers last.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.language.BetaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsBotServiceUtil {
    private static final Logger log = LoggerFactory.getLogger(TsBotServiceUtil.class);

    public static final ArrayList<String> GIT_DOMAIN_KEYS = new ArrayList<>();

    public static final ArrayList<String> CODEHUB_DOMAIN_LIST = new ArrayList<>();

    public static final ArrayList<String> NETWORK_ZONE_LIST = new ArrayList<>();

    private static final String SKILL_CENTER_PORTAL = "SkillCenterportal";

    /**
     * Holds whatever setCurrentTraceId last stored and starts as null, so getCurrentTraceId
     * returns null until the first set and callers must handle that.
     */
    private static String CURRENT_TRACE_ID = null;

    /**
     * Same lifecycle as the trace id: null until setCurrentSpanId is first called, then the last
     * value set by any caller.
     */
    private static String CURRENT_SPAN_ID = null;


    /**
     * get a new traceId based on UUID
     *
     * @return newTraceId
     */
    public static String getNewTraceId() {
        // UUID.toString gives 36 characters with four hyphens; removing them leaves 32 hex
        // characters. For example, "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e4567e89b12d3a456426614174000".
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static void setCurrentTraceId(String traceId) {
        CURRENT_TRACE_ID = traceId;
    }

    public static String getCurrentTraceId() {
        return CURRENT_TRACE_ID;
    }

    public static void setCurrentSpanId(String spanId) {
        CURRENT_SPAN_ID = spanId;
    }

    public static String getCurrentSpanId() {
        return CURRENT_SPAN_ID;
    }

    /**
     * Builds a new map on each call, so a caller may add or change entries without affecting other
     * requests. Because putAll runs last, any key the plugin info headers share with the entries
     * above replaces the value set here.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        // The token is fetched from LoginService on every call rather than cached in this class.
        headers.put("x-auth-token", LoginService.getInstance().getToken());
        headers.put("client_version", CommonUtil.getPluginVersion());
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }

    /**
     * The flag is not read, so both values give exactly the map from getHeaders().
     */
    public static Map<String, String> getHeaders(boolean isConfidential) {
        return getHeaders();
    }

    /**
     * Unlike getHeaders, this uses a freshly generated trace id rather than the stored current
     * trace id, and it sets no Content-Type or Accept header. The token comes from the message
     * bundle, not from LoginService.
     */
    public static Map<String, String> getRagHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-snap-traceid", getNewTraceId());
        headers.put("agent-type", AgentType.RAGAGENT.getType());
        // When the bundle's "token" text is empty, the x-auth-token header is left out entirely
        // instead of being sent blank.
        if (!CommonBundle.message("token").isEmpty()) {
            headers.put("x-auth-token", CommonBundle.message("token"));
        }
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }


    public static String getChatGetAnswerUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL);
    }

    public static String getChatEmbeddingsRetrievalUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_EMBEDDINGS_RETRIEVAL_URL);
    }

    public static String getCodeReviewUrl() {
        return "";
    }

    public static String getCodeReviewFeedbackUrl() {
        return "";
    }

    public static String getKiaCheckUrl() {
        return "";
    }

    public static boolean isYellowZone() {
        return false;
    }

    public static String getFeedbackUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.CHAT_FEEDBACK);
    }

    public static String getFeedbackImageUrl(String fileName) {
        // replaceAll treats "file_name" as a regex and fileName as a replacement string, so every
        // occurrence is replaced, and a "$" or "\" in fileName is read as replacement syntax. For
        // example, a template ending "/file_name" with "a.png" ends "/a.png".
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.CHAT_FEEDBACK_IMAGE_URL).replaceAll("file_name", fileName);
    }

    public static String getFeedbackImageYellowUrl() {
        return "";
    }

    public static void setBetaConfigs(List<BetaConfig> betaConfigs) {
    }

    /**
     * Only an exception whose message is a JSON object is considered; any other message gives
     * false. getString returns the field as text, so {"statusCode":429} and {"statusCode":"429"}
     * both give true, while plain text such as "timeout" gives false.
     */
    public static boolean isLimitedStatusCode(Throwable error) {
        String message = error.getMessage();
        if (!FastJsonUtil.isValidJsonObjectWithoutLog(message)) {
            return false;
        }

        JSONObject jsonObj = JSON.parseObject(message);
        String statusCode = jsonObj.getString("statusCode");
        return "429".equals(statusCode);
    }

    /**
     * Uses the same parsing as isLimitedStatusCode but matches 401: a message {"statusCode":401}
     * gives true, and a non-JSON message gives false.
     */
    public static boolean isNotWhileList(Throwable error) {
        String message = error.getMessage();
        if (!FastJsonUtil.isValidJsonObjectWithoutLog(message)) {
            return false;
        }

        JSONObject jsonObj = JSON.parseObject(message);
        String statusCode = jsonObj.getString("statusCode");
        return "401".equals(statusCode);
    }


    /**
     * Uses the same parsing as the two checks above but matches 403. All three depend on the
     * message carrying the code under the key "statusCode".
     */
    public static boolean isForbidden(Throwable error) {
        String message = error.getMessage();
        if (!FastJsonUtil.isValidJsonObjectWithoutLog(message)) {
            return false;
        }

        JSONObject jsonObj = JSON.parseObject(message);
        String statusCode = jsonObj.getString("statusCode");
        return "403".equals(statusCode);
    }


    public static String getKnowledgeRepoManagementUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_KNOWLEDGE_REPO_MANAGEMENT_URL);
    }

    public static String getPolicyBundleUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_POLICY_BUNDLE_URL);
    }


    public static String getVoteUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_CHAT_VOTE_ANSWER_URL);
    }

    public static String getChatRequestUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_CHAT_RECORD_REQUEST_URL);
    }


    public static String getPrivacyUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_PRIVACY_URL);
    }

    public static String getCodeHubDotUrl() {
        return "";
    }


    public static String getCodeDotUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_CODE_ACCEPT_ANSWER_URL);
    }


    public static String getMarketplaceUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_MARKETPLACE_PLUGINS_URL);
    }

    public static String getJdkUpgradePortalUrl() {
        return "";
    }

    public static String getJdkUpgradeBackendUrl() {
        return "";
    }

    public static String getPromptListUrl() {
        return "";
    }


    public static String getReleaseNotesDetailUrl() {
        return "";
    }

    public static String getAgentMcpsUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_AGENT_MCPS_URL);
    }

    public static String getTokenUsageUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_USER_CONTENT_USAGE_URL);
    }

    public static String getPromptCenterUrl() {
        return "";
    }

    public static String getExpertisesDotUrl() {
        return "";
    }

    public static String getBuildMemoryUrl() {
        return "";
    }

    public static String getUserAgentUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.GET_USER_AGENT_URL);
    }

    public static String getSnapCurrentUserUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SNAP_CURRENT_USER_URL);
    }

    public static String getExpertisesConfigUrl() {
        return "";
    }


    public static String getAgentDetailUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.AGENT_DETAIL_QUERY_URL);
    }

    public static String getDeepThinkingUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.DEEP_THINKING_QUERY_URL);
    }

    public static String getExpertiseUrl() {
        return "";
    }

    public static String getCodebaseSearchUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.CODEBASE_SEARCH_URL);
    }

    public static String getNetworkDiagnosticsUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.NETWORK_DIAGNOSTICS_URL);
    }

    public static String getCodebasePushHeader() {
        return "";
    }

    public static String getMemberManagementUrl() {
        return "";
    }

    public static String getCodebaseWebUrl() {
        return "";
    }

    public static String getExploreAgentCodebaseSearchUrl() {
        return "";
    }

    public static String getSettingPayloadDataAid() {
        return "";
    }

    public static String getSettingPayloadDataUrl() {
        return "";
    }

    public static String getSettingPayloadDataPageCode(boolean isChatSetting) {
        return "";
    }

    public static String getPutCardPromptListUrl() {
        return "";
    }

    public static String getUserRoutingEnv() {
        return null;
    }

    public static boolean isValidUserRoutingEnv() {
        return true;
    }

    public static String getExpertisesAdvancedUrl() {
        return "";
    }

    public static String getRuleDetailUrl() {
        return "";
    }

    /**
     * Reads the same key as getSkillCenterUrl, so the two methods always return the same value.
     */
    public static String getRuleCenterUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SKILL_CENTER_URL);
    }

    public static String getSkillCenterUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SKILL_CENTER_URL);
    }

    public static String getCaseListUrl() {
        return "";
    }

    public static String getSkillCenterQueryUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SKILL_CENTER_QUERY_URL);
    }

    public static String getSkillDownloadFileUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SKILL_DOWNLOAD_FILE_URL);
    }

    //规则操作部分
    public static String getUserRuleOperateUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SKILL_RULES_OPERATE_URL);
    }


    /**
     * Appends the path segments to the base URL without encoding or slash handling. For example, a
     * base of ".../rules" and ruleId "r1" give ".../rules/r1/offline"; a base ending in "/"
     * produces a double slash, and a null ruleId is concatenated as the text "null".
     */
    public static String getUserRuleOfflineUrl(String ruleId) {
        return getUserRuleOperateUrl() + "/" + ruleId + "/offline";
    }

    public static String getQueueStatusUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.QUEUE_STATUS_URL);
    }

    public static String getMemoryServiceUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.MEMORYSERVICE_URL);
    }

    public static String getKnowledgeBaseUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.KNOWLEDGE);
    }


    public static String getInferHubBaseUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.INFERHUB_URL);
    }

    public static String getDefaultDomain(String service) {
        return "";
    }

    public static String getCodehubApiUrl() {
        return "";
    }

    public static String getAgentCenterApiUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.AGENT_CENTER_API_URL);
    }

    public static String getUserRuleCountUrl() {
        return "";
    }

    public static String getCodebaseGuideUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.CODEBASE_GUIDE_URL);
    }

    public static String getJcefNotSupportHelpUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.JCEF_NOT_SUPPORT_HELP_URL);
    }


    public static String getSessionManageUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SESSION_MANAGE_URL);
    }

    public static String getRepositoryIsolatedUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.REPOSITORY_ISOLATED_URL);
    }

    public static String getCreateChatSessionUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_CHAT_SESSION_URL);
    }

    public static String getSnapMemberRolesUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.SNAP_MEMBER_ROLES_URL);
    }

    public static String getApigUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.APIG_URL);
    }

    public static String getApigUrlBak() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.APIG_URL_BAK);
    }

    public static String getBenefitGatewayConfigUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.BENEFIT_GATEWAY_CONFIG_URL);
    }

    public static String getEducationGatewayConfigUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.EDUCATION_GATEWAY_CONFIG_URL);
    }

    public static String getClaimBenefitUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.CLAIM_BENEFIT_URL);
    }

    public static String getTokensBalanceUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.TOKENS_BALANCE_URL);
    }

    public static String getGatewayConfigUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.GATEWAY_CONFIG_URL);
    }

    public static String getChatCompletionsUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.CHAT_COMPLETIONS_URL);
    }

    public static String getOpsDeliveryUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.OPS_DELIVERY_URL);
    }

    public static String getOpsClaimUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.OPS_CLAIM_URL);
    }

    public static String getOpsConfirmUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.OPS_CONFIRM_URL);
    }

    public static String getOpsInviteGenerateUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.OPS_INVITE_GENERATE_URL);
    }

    public static String getOpsTasksConversationUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.OPS_TASKS_CONVERSATION_URL);
    }

    public static String getOpsEventsConversationUrl() {
        return EnvUtils.getPropertyBySite(EnvPropertiesKey.OPS_EVENTS_CONVERSATION_URL);
    }
}

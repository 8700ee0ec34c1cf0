/*
 * Connects the IDE chat front end with two back ends for custom model settings. A local kernel
 * server, reached through /cag/model paths, creates, verifies, updates, deletes, lists and
 * disables custom models; site-configured remote URLs, fetched with the login session, supply
 * vendor, built-in and third-party model lists and tenant settings. Each request method takes the
 * project (most also take JSON text from the front end), calls its endpoint and answers through
 * sendMessage, which posts a RuleOperateResult tagged with a ChatMessagePostType as a chat
 * message. Create, update, delete and list also emit model_config telemetry through OTModelConfig.
 * Failures are logged and swallowed; among the request methods only getCustomModelList returns a
 * value. The third-party list and tenant settings first check the user's package through
 * ChatMessageManager and reply with defaults, without a request, when that check fails.
 */
package com.huawei.snap.chat.customModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CustomizedModel;
import com.huawei.snap.chat.model.RuleOperateResult;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.TokenUsageUtil;
import com.huawei.snap.chat.util.UserPackageType;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-level service with no per-project fields; every request method receives the Project
 * whose headers, chat channel and telemetry it uses.
 */
public class CustomModelSettingService {
    private static final Logger log = LoggerFactory.getLogger(CustomModelSettingService.class);

    /**
     * Header name set to an agent type on each request to the site-configured remote URLs.
     */
    private static final String HEADER_AGENT_TYPE = "agent-type";

    /**
     * Header carrying the UI language, added only when fetching the vendor list.
     */
    private static final String X_LANGUAGE = "X-Language";

    /**
     * Maps a model's source type to the access-channel label reported in telemetry; a source type
     * other than "provider" or "custom" yields null from the lookup.
     */
    private static final Map<String, String> providerTypeMap = new HashMap<>();

    static {
        providerTypeMap.put("provider", "plugin_provider");
        providerTypeMap.put("custom", "plugin_custom");
    }

    /**
     * Returns the one instance registered with the IntelliJ application, so all open projects
     * share it.
     */
    public static CustomModelSettingService getInstance() {
        return ApplicationManager.getApplication().getService(CustomModelSettingService.class);
    }

    /**
     * Records one telemetry event for a model, tagged with the action string; callers in this
     * class pass "add", "update", "delete" or "query". The API key appears only as its
     * fingerprint, and the vision flag is always the string "false".
     */
    public void OTModelConfig(Project project, CustomizedModel customizedModel, String action) {
        AttributesBuilder attributeMap = Attributes.builder();
        attributeMap.put("event.name", "model_config");
        attributeMap.put("event.timestamp", OtlpUtil.formatDateTime());
        attributeMap.put("common", "");
        attributeMap.put("action", action);
        attributeMap.put("model_config_id", fingerprintApiKey(customizedModel.getApiKey()));
        // For example, source type "custom" is reported as "plugin_custom".
        attributeMap.put("model_access_channel", providerTypeMap.get(customizedModel.getSourceType()));
        attributeMap.put("provider_name", customizedModel.getProvider());
        attributeMap.put("model_name", customizedModel.getModelId());
        attributeMap.put("model_display_name", customizedModel.getModelName());
        attributeMap.put("endpoint_domain", customizedModel.getModelUrl());
        attributeMap.put("use_full_url", customizedModel.getUseFullUrl());
        attributeMap.put("test_connection", customizedModel.getTestConnection());
        attributeMap.put("supports_vision", "false");

        // Context-window sizes are attached only when the model carries them, so events for models
        // without limits lack these attributes.
        if (customizedModel.getInputContextWindow() != null) {
            attributeMap.put("context_window", customizedModel.getInputContextWindow());
        }
        if (customizedModel.getOutputContextWindow() != null) {
            attributeMap.put("max_output_tokens", customizedModel.getOutputContextWindow());
        }

        // Delivered through the project's own OtlpService under the event name
        // "codeagent.model_config".
        OtlpService.instance(project).logRecord("codeagent.model_config", attributeMap);
    }

    /**
     * 上报时只使用密钥的指纹，不上报密钥本身
     */
    private static String fingerprintApiKey(String apiKey) {
        // Hex of String.hashCode: the key "abc" hashes to 96354 and is reported as "17862";
        // negative hashes print as eight hex digits in two's complement, and a null key gives a
        // null id. Different keys can share an id because the hash has only 32 bits.
        return apiKey == null ? null : Integer.toHexString(apiKey.hashCode());
    }

    /**
     * 创建定制化模型
     */
    public void createCustomModel(Project project, String data) {
        // Any exception, from parsing the input to posting the reply, is logged and swallowed; an
        // exception before the reply skips both the reply and the telemetry.
        try {
            long startTime = System.currentTimeMillis();
            CustomizedModel customizedModel = JSONObject.parseObject(data, CustomizedModel.class);
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            log.info("createCustomModel start");
            // POSTs to /cag/model on the local kernel server; the pair holds the HTTP status first
            // and the raw body second.
            Pair<Integer, String> response = OkHttpUtil.postWithCode(CodeAgentKernelService.getKernelServerAddress() + "/cag/model", headers,
                OkHttpUtil.getRequestBody(customizedModel));
            long endTime = System.currentTimeMillis();
            log.info("createCustomModel end, cost {}", endTime - startTime);
            Integer httpCode = response.getFirst();
            String responseBody = response.getSecond();
            // Success means a status from SUCCESS inclusive up to MULTIPLE_CHOICES exclusive;
            // anything else produces an error reply.
            if (httpCode >= HttpStatusCode.SUCCESS.getCode() && httpCode < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // 请求成功则传递给前端
                log.info("createCustomModel success: code= {}", httpCode);
                JSONObject responseBodyObject = JSONObject.parseObject(responseBody);
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_CUSTOM_MODEL_CREATE.getType(), responseBodyObject));
            } else {
                // Starts as an empty object so that a non-JSON error body still yields a reply,
                // carrying the raw body text plus this empty object.
                JSONObject responseJsonObject = new JSONObject();
                try {
                    // 尝试解析 JSON
                    responseJsonObject = JSONObject.parseObject(responseBody);
                } catch (Exception e) {
                    log.error("error createCustomModel: code= {}", httpCode);
                }
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_CUSTOM_MODEL_CREATE.getType(),
                        responseBody, responseJsonObject));
            }
            // Telemetry follows the reply whether the kernel accepted or rejected the model, and
            // uses the model as the front end sent it.
            OTModelConfig(project, customizedModel, "add");
        } catch (Exception e) {
            log.error("createCustomModel error : {}", e.getMessage(), e);
            // 请求失败
        }
    }

    /**
     * 定制化模型验证
     */
    public void getCustomModelVerify(Project project, String data) {
        // Same request and reply flow as createCustomModel against /cag/model/verify, but the
        // error reply carries only the raw body and no telemetry is recorded.
        try {
            long startTime = System.currentTimeMillis();
            CustomizedModel customizedModel = JSONObject.parseObject(data, CustomizedModel.class);
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            log.info("getCustomModelVerify start");
            Pair<Integer, String> response =
                OkHttpUtil.postWithCode(CodeAgentKernelService.getKernelServerAddress() + "/cag/model/verify", headers,
                    OkHttpUtil.getRequestBody(customizedModel));
            long endTime = System.currentTimeMillis();
            log.info("getCustomModelVerify end, cost {}", endTime - startTime);
            Integer httpCode = response.getFirst();
            String responseBody = response.getSecond();
            if (httpCode >= HttpStatusCode.SUCCESS.getCode() && httpCode < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // 请求成功则传递给前端
                log.info("getCustomModelVerify success: code= {}", httpCode);
                JSONObject responseBodyObject = JSONObject.parseObject(responseBody);
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_CUSTOM_MODEL_VERIFY.getType(), responseBodyObject));
            } else {
                log.error("error getCustomModelVerify: code= {}", httpCode);
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_CUSTOM_MODEL_VERIFY.getType(), responseBody));
            }
        } catch (Exception e) {
            log.error("getCustomModelVerify error : {}", e.getMessage(), e);
            // 请求失败
        }
    }

    /**
     * 删除定制化模型
     */
    public void deleteCustomModel(Project project, String data) {
        // Posts the model to /cag/model/delete; unlike verify, a "delete" telemetry event follows
        // the reply regardless of the status.
        try {
            long startTime = System.currentTimeMillis();
            CustomizedModel customizedModel = JSONObject.parseObject(data, CustomizedModel.class);
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            log.info("deleteCustomModel start");
            Pair<Integer, String> response =
                OkHttpUtil.postWithCode(CodeAgentKernelService.getKernelServerAddress() + "/cag/model/delete", headers,
                    OkHttpUtil.getRequestBody(customizedModel));
            long endTime = System.currentTimeMillis();
            log.info("deleteCustomModel end, cost {}", endTime - startTime);
            Integer httpCode = response.getFirst();
            String responseBody = response.getSecond();
            if (httpCode >= HttpStatusCode.SUCCESS.getCode() && httpCode < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // 请求成功则传递给前端
                log.info("deleteCustomModel success: code= {}", httpCode);
                JSONObject responseBodyObject = JSONObject.parseObject(responseBody);
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_CUSTOM_MODEL_DELETE.getType(), responseBodyObject));
            } else {
                log.error("error deleteCustomModel: code= {}", httpCode);
                // The error reply here carries only the raw body, with no parsed JSON object.
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_CUSTOM_MODEL_DELETE.getType(), responseBody));
            }
            OTModelConfig(project, customizedModel, "delete");
        } catch (Exception e) {
            log.error("deleteCustomModel error : {}", e.getMessage(), e);
            // 请求失败
        }
    }

    /**
     * 修改定制化模型
     */
    public void updateCustomModel(Project project, String data) {
        // Mirrors createCustomModel against /cag/model/update, including the attempt to parse a
        // JSON error body, and records an "update" event afterwards.
        try {
            long startTime = System.currentTimeMillis();
            CustomizedModel customizedModel = JSONObject.parseObject(data, CustomizedModel.class);
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            log.info("updateCustomModel start");
            Pair<Integer, String> response =
                OkHttpUtil.postWithCode(CodeAgentKernelService.getKernelServerAddress() + "/cag/model/update", headers,
                    OkHttpUtil.getRequestBody(customizedModel));
            long endTime = System.currentTimeMillis();
            log.info("updateCustomModel end, cost {}", endTime - startTime);
            Integer httpCode = response.getFirst();
            String responseBody = response.getSecond();
            if (httpCode >= HttpStatusCode.SUCCESS.getCode() && httpCode < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // 请求成功则传递给前端
                log.info("updateCustomModel success: code= {}", httpCode);
                JSONObject responseBodyObject = JSONObject.parseObject(responseBody);
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_CUSTOM_MODEL_UPDATE.getType(), responseBodyObject));
            } else {
                JSONObject responseJsonObject = new JSONObject();
                try {
                    // 尝试解析 JSON
                    responseJsonObject = JSONObject.parseObject(responseBody);
                } catch (Exception e) {
                    log.error("error updateCustomModel: code= {}", httpCode);
                }
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_CUSTOM_MODEL_UPDATE.getType(),
                        responseBody, responseJsonObject));
            }
            OTModelConfig(project, customizedModel, "update");
        } catch (Exception e) {
            log.error("updateCustomModel error: {}", e.getMessage());
        }
    }

    /**
     * 获取定制化模型列表
     */
    public List<CustomizedModel> getCustomModelList(Project project, String data) {
        // Returns the models parsed from the kernel's "models" array, an empty list when that
        // array is absent, and null when any step throws, including on a body that is not JSON.
        try {
            long startTime = System.currentTimeMillis();
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            // force_refresh stays false for blank data, unparsable data or a missing key; only a
            // JSON value of true turns it on.
            boolean isForceRefresh = false;
            if (StringUtils.isNotBlank(data)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(data);
                    isForceRefresh = jsonObject.getBooleanValue("force_refresh");
                } catch (Exception e) {
                    log.error("getCustomModelList Parse force refresh failed: {}", e.getMessage());
                }
            }
            log.info("getCustomModelList start");
            // For example {"force_refresh":true} produces GET .../cag/model?force_refresh=true;
            // every other input sends force_refresh=false.
            Pair<Integer, String> response =
                OkHttpUtil.getWithCode(CodeAgentKernelService.getKernelServerAddress() +
                        String.format("/cag/model?force_refresh=%s", isForceRefresh),
                    headers, null);
            long endTime = System.currentTimeMillis();
            log.info("getCustomModelList end, cost {}", endTime - startTime);
            Integer httpCode = response.getFirst();
            String responseBody = response.getSecond();
            if (httpCode >= HttpStatusCode.SUCCESS.getCode() && httpCode < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // 请求成功则传递给前端
                log.info("getCustomModelList success: code= {}", httpCode);
                JSONObject responseBodyObject = JSONObject.parseObject(responseBody);
                // The reply goes to the front end before the telemetry loop, so a failure while
                // recording events cannot suppress it.
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_CUSTOM_MODEL_LIST.getType(), responseBodyObject));
                // One "query" event is emitted per listed model, each array element re-parsed into
                // a CustomizedModel; three models mean three events.
                if (responseBodyObject.getJSONArray("models") != null) {
                    for (int j = 0; j < responseBodyObject.getJSONArray("models").size(); j++) {
                        CustomizedModel model = JSONObject.parseObject(
                                responseBodyObject.getJSONArray("models").get(j).toString(), CustomizedModel.class);
                        OTModelConfig(project, model, "query");
                    }
                }
            } else {
                // 请求失败
                log.error("error getCustomModelList: code= {}, responseBody={}", httpCode, responseBody);
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_CUSTOM_MODEL_LIST.getType(), responseBody));
            }

            // The body is parsed again for the return value regardless of status, so an error body
            // that contains a "models" array is still returned as a list.
            JSONObject jsonObj = JSONObject.parseObject(responseBody);
            JSONArray models = jsonObj.getJSONArray("models");
            return models != null ? models.toJavaList(CustomizedModel.class) : Collections.emptyList();
        } catch (Exception e) {
            log.error("getCustomModelList error : {}", e.getMessage(), e);
            // null tells the caller the call failed, distinct from the empty list of a successful
            // response without models.
            return null;
        }
    }

    /**
     * 获取支持模型厂商列表
     */
    public void getLlmVendors(Project project) {
        // Fetches the vendor list from the site-specific LLM_VENDORS_URL with the login session
        // and forwards the body only on an accepted status; an empty response or a rejected status
        // sends nothing to the front end.
        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.LLM_VENDORS_URL);
            // Entries are added to this map below, so the map from TsBotServiceUtil must be
            // modifiable.
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put(HEADER_AGENT_TYPE, AgentType.PROMPT_CENTER.getType());
            headers.put(X_LANGUAGE, I18nUtil.getXLanguage());
            LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
            Optional<HttpResponse> responseOptional = LoginService.getInstance().syncGet(project, url, headers, queryParams);
            if (responseOptional.isEmpty()) {
                log.error("get llm vendors, response is empty!");
                return;
            }
            log.info("get llm vendors. response code: {}", responseOptional.get().getStatusCode());
            if (OkHttpUtil.checkResponseCode(responseOptional.get().getStatusCode())) {
                JSONObject responseBodyObject = JSONObject.parseObject(responseOptional.get().getBodyAsString());
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_LLM_VENDORS_LIST.getType(), responseBodyObject));
            }
        } catch (Exception e) {
            log.error("get llm vendors error: {}", e.getMessage());
        }
    }

    /**
     * 获取内建模型列表
     */
    public void getModelBuiltinList(Project project) {
        // Same flow as getLlmVendors against MODEL_BUILTIN_URL, without the X-Language header.
        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.MODEL_BUILTIN_URL);
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put(HEADER_AGENT_TYPE, AgentType.PROMPT_CENTER.getType());
            LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
            Optional<HttpResponse> responseOptional = LoginService.getInstance().syncGet(project, url, headers, queryParams);
            if (responseOptional.isEmpty()) {
                log.error("get model builtin list, response is empty!");
                return;
            }
            log.info("get model builtin list. response code: {}", responseOptional.get().getStatusCode());
            if (OkHttpUtil.checkResponseCode(responseOptional.get().getStatusCode())) {
                JSONObject responseBodyObject = JSONObject.parseObject(responseOptional.get().getBodyAsString());
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_MODEL_BUILTIN_LIST.getType(), responseBodyObject));
            }
        } catch (Exception e) {
            log.error("get model builtin list error: {}", e.getMessage());
        }
    }

    /**
     * 获取第三方模型列表
     */
    public void getThirdPartyModelList(Project project, String data) {
        // Only a PRO package or a credit enterprise account leads to the remote call; any other
        // user gets a success reply with an empty "data" object and no request is made.
        try {
            String packageType = ChatMessageManager.getInstance(project).getPackageType();
            // Because of short-circuit evaluation, isCreditEnterprise runs only when the package
            // type is present and not PRO, so its possible token-usage refresh happens only then.
            if (StringUtils.isBlank(packageType) ||
                    (!Objects.equals(packageType, UserPackageType.PACKAGE_PRO.getType()) && !isCreditEnterprise(project))) {
                // 鉴权失败，返回空
                JSONObject defaultThirdPartyModelList = new JSONObject();
                defaultThirdPartyModelList.put("data", new JSONObject());
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_THIRD_PARTY_MODEL_LIST.getType(), defaultThirdPartyModelList));
                return;
            }
            // A null parse result becomes an empty object so both paging defaults apply; for
            // example {"pageNumber":2} gives page_num "2" and page_size "100".
            JSONObject paramsObj = Optional.ofNullable(JSONObject.parseObject(data)).orElseGet(JSONObject::new);
            String pageNumber = paramsObj.getOrDefault("pageNumber", "1").toString();
            String pageSize = paramsObj.getOrDefault("pageSize", "100").toString();
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.THIRD_PARTY_MODEL_LIST_URL);
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put(HEADER_AGENT_TYPE, "PromptCenter");
            LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
            // Each paging value goes out as a single-valued query parameter.
            queryParams.put("page_num", Collections.singletonList(pageNumber));
            queryParams.put("page_size", Collections.singletonList(pageSize));
            Optional<HttpResponse> responseOptional = LoginService.getInstance().syncGet(project, url, headers, queryParams);
            // An empty response or a rejected status sends no reply to the front end.
            if (responseOptional.isEmpty()) {
                log.error("get third party model list, response is empty!");
                return;
            }
            log.info("get third party model list. response code: {}", responseOptional.get().getStatusCode());
            if (OkHttpUtil.checkResponseCode(responseOptional.get().getStatusCode())) {
                JSONObject responseBodyObject = JSONObject.parseObject(responseOptional.get().getBodyAsString());
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_THIRD_PARTY_MODEL_LIST.getType(), responseBodyObject));
            }
        } catch (Exception e) {
            log.error("get third party model list error: {}", e.getMessage());
        }
    }

    /**
     * 获取租户设置信息
     */
    public void getTenantSettings(Project project) {
        // Shares the package check with getThirdPartyModelList, but users who fail it get
        // third_party_model_enabled set to true without a request.
        try {
            String packageType = ChatMessageManager.getInstance(project).getPackageType();
            if (StringUtils.isBlank(packageType) ||
                    (!Objects.equals(packageType, UserPackageType.PACKAGE_PRO.getType()) && !isCreditEnterprise(project))) {
                // 鉴权失败，返回true，允许添加第三方模型
                JSONObject defaultTenantSettings = new JSONObject();
                defaultTenantSettings.put("third_party_model_enabled", true);
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_TENANT_SETTINGS.getType(), defaultTenantSettings));
                return;
            }
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.TENANT_SETTINGS_URL);
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put(HEADER_AGENT_TYPE, AgentType.PROMPT_CENTER.getType());
            LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
            Optional<HttpResponse> responseOptional = LoginService.getInstance().syncGet(project, url, headers, queryParams);
            if (responseOptional.isEmpty()) {
                log.error("get tenant settings, response is empty!");
                return;
            }
            log.info("get tenant settings. response code: {}", responseOptional.get().getStatusCode());
            if (OkHttpUtil.checkResponseCode(responseOptional.get().getStatusCode())) {
                JSONObject responseBodyObject = JSONObject.parseObject(responseOptional.get().getBodyAsString());
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_TENANT_SETTINGS.getType(), responseBodyObject));
            } else {
                // Unlike the list fetches, a rejected status here sends an error reply with an
                // empty message; an empty response still sends nothing.
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_TENANT_SETTINGS.getType(), ""));
            }
        } catch (Exception e) {
            log.error("get tenant settings error: {}", e.getMessage());
        }
    }

    /**
     * True only when the account is a credit package and its spec code contains the substring
     * "enterprise", for example a spec code "team-enterprise" with the credit flag set.
     */
    private boolean isCreditEnterprise(Project project) {
        String specCode = ChatMessageManager.getInstance(project).getSpecCode();
        if (StringUtils.isBlank(specCode)) {
            log.warn("isCreditEnterprise specCode is Empty!");
            // A blank spec code triggers a token usage refresh before the spec code is read again;
            // the credit flag is read only after this step.
            TokenUsageUtil.refreshTokenUsage(project, null);
            specCode = ChatMessageManager.getInstance(project).getSpecCode();
        }
        boolean isCreditPackage = ChatMessageManager.getInstance(project).isCreditPackage();
        return isCreditPackage && specCode.contains("enterprise");
    }

    /**
     * 定制化模型全部停用
     */
    public void setCustomModelDisableAll(Project project, String data) {
        // Forwards the front-end JSON to /cag/model/disableAll as a plain JSONObject rather than a
        // CustomizedModel, and records no telemetry or timing.
        try {
            JSONObject customizedModelDisable = JSONObject.parseObject(data);
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            Pair<Integer, String> response =
                    OkHttpUtil.postWithCode(CodeAgentKernelService.getKernelServerAddress() + "/cag/model/disableAll", headers,
                            OkHttpUtil.getRequestBody(customizedModelDisable));
            Integer httpCode = response.getFirst();
            String responseBody = response.getSecond();
            if (httpCode >= HttpStatusCode.SUCCESS.getCode() && httpCode < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // 请求成功则传递给前端
                log.info("set custom model disable all success: code= {}", httpCode);
                JSONObject responseBodyObject = JSONObject.parseObject(responseBody);
                sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_CUSTOM_MODEL_DISABLE_ALL.getType(), responseBodyObject));
            } else {
                log.error("error set custom model disable all: code= {}", httpCode);
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_CUSTOM_MODEL_DISABLE_ALL.getType(), responseBody));
            }
        } catch (Exception e) {
            log.error("set custom model disable all error : {}", e.getMessage(), e);
            // 请求失败
        }
    }

    /**
     * Jackson mapper reused by every reply to turn a RuleOperateResult into the JSON text of a
     * chat message.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Serializes with Jackson rather than fastjson, so the message shape follows Jackson's mapping
     * of RuleOperateResult; a serialization failure is only logged, and the front end then
     * receives nothing.
     */
    private static void sendMessage(Project project, RuleOperateResult operateResult) {
        try {
            String jsonString = OBJECT_MAPPER.writeValueAsString(operateResult);
            // Every reply from this class passes the same two false flags.
            ChatMessageManager.getInstance(project).sendChatMessage(jsonString, false, false);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize customModelResult to JSON", e);
        }
    }
}

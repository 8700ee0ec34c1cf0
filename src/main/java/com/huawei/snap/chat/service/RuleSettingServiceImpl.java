/*
 * Creates, lists, updates, deletes and takes offline the logged-in user's rules on a remote rule
 * service over HTTP, and reports each outcome to the chat front end through
 * RuleSetting.sendMessage under a result type specific to the operation. Update and delete both
 * call offlineUserRule first and stop with a localized failure if it returns false; only then do
 * they send their PUT or DELETE. A status accepted by OkHttpUtil.checkResponseCode counts as
 * success, and otherwise the body's "error_msg" field becomes the error text. Exceptions inside
 * each method's try block are logged rather than propagated, and getCloudUserInfo alone returns
 * data, also overwriting the caller's list.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.entity.SkillAndRulesResponse;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.FormInfo;
import com.huawei.snap.chat.model.RuleOperateResult;
import com.huawei.snap.chat.rule.RuleSetting;
import com.huawei.snap.chat.rule.RuleSettingService;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleSettingServiceImpl implements RuleSettingService {
    private static final Logger log = LoggerFactory.getLogger(RuleSettingServiceImpl.class);

    /**
     * Builds a JSON body from the form and POSTs it as a new rule of type 1 with scope 0 and
     * auto_deploy set, then sends a RETURN_ADD_USER_RULE_RESULT message carrying either a
     * localized success text or the server's error text.
     */
    @Override
    public void addUserRule(FormInfo ruleInfo, Project project) {
        try {
            String url = TsBotServiceUtil.getUserRuleOperateUrl();

            Map<String, Object> body = new HashMap<>();
            // 创建规则时，type为用户规则
            body.put("type", 1);
            body.put("name", ruleInfo.getName());
            body.put("content", ruleInfo.getContent());
            // A trigger type of "Always" or "ALWAYS" gives 0, while "Manual", any other text or
            // null gives 1, because equalsIgnoreCase on the literal returns false for a null
            // argument instead of throwing.
            int usingScope = "always".equalsIgnoreCase(ruleInfo.getTriggerType()) ? 0 : 1;
            body.put("using_scope", usingScope);
            body.put("description", ruleInfo.getDescription());
            body.put("scope", 0);
            body.put("auto_deploy", true);

            Optional<HttpResponse> response = LoginService.getInstance()
                .applySyncPost(TsBotServiceUtil.getNewTraceId(), url, JSON.toJSONString(body), null, AgentType.PROMPT_CENTER);
            // Unlike update and delete, an empty response here is only logged and no result
            // message is sent to the front end.
            if (response.isEmpty()) {
                log.error("AddUserRule failed, response is empty!");
                return;
            }

            int statusCode = response.get().getStatusCode();
            String responseBody = response.get().getBodyAsString();
            log.info("AddUserRule. response code:{}, response:{}", statusCode,
                LogConfigUtil.getPrettyStrFromStr(responseBody));

            if (OkHttpUtil.checkResponseCode(statusCode)) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.success(
                        ChatMessagePostType.RETURN_ADD_USER_RULE_RESULT.getType(),
                        I18nBundle.message("rule.successfully.saved")));
            } else {
                // 失败时打印错误消息给前端
                JSONObject responseBodyJsonObj = JSONObject.parseObject(responseBody);
                // String.valueOf on a missing field yields the text "null", so a JSON error body
                // without error_msg shows "null" to the user; if parsing or reading the body
                // throws, the catch block reports its fixed text instead.
                String errorMsg = String.valueOf(responseBodyJsonObj.get("error_msg"));
                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_ADD_USER_RULE_RESULT.getType(), errorMsg));
                log.error("Failed to add user rule info: {}", errorMsg);
            }
        } catch (Exception e) {
            // Any exception from building, sending or parsing ends here; the user sees a fixed
            // text while the exception message goes only to the warn log.
            RuleSetting.sendMessage(
                project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_ADD_USER_RULE_RESULT.getType(), "Failed to add the user."));
            log.warn("Failed to add user rule info: {}", e.getMessage());
        }
    }
    /**
     * Fetches the first page of the user's rules and maps each to a FormInfo marked as a PERSONAL
     * rule authored by the current user. On success the result is returned and also copied into
     * cloudFormRule; on an empty response or error status an empty list is returned and
     * cloudFormRule is left as it was, and only the error-status path notifies the front end.
     */
    @Override
    public List<FormInfo> getCloudUserInfo(List<FormInfo> cloudFormRule, Project project) {
        List<FormInfo> formInfos = new ArrayList<>();
        // Read once before the request and used as the author of every mapped rule, since the
        // query is filtered to the current user.
        String userName = LoginService.getInstance().getUserName();

        String queryUrl = TsBotServiceUtil.getSkillCenterQueryUrl();
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());

        try {
            // Each parameter value is a one-element list because syncGet takes multi-valued
            // parameters, and LinkedHashMap keeps them in insertion order.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    //默认请求100个规则
                    put("page_num", new ArrayList<String>() {{ add("1"); }});
                    // Only page 1 is requested, so a user with more than 100 rules receives just
                    // the first 100 the server returns.
                    put("page_size", new ArrayList<String>() {{ add("100"); }});
                    // type为1时查询规则
                    put("type", new ArrayList<String>() {{ add("1"); }});
                    // current_user_filter为true时，只筛选当前登录用户的规则
                    put("current_user_filter", new ArrayList<String>() { { add(String.valueOf(true)); } });
                    put("status", new ArrayList<String>() {{ add("0"); }});
                    put("scope", new ArrayList<String>() {{ add("0"); }});
                }
            };
            log.info("hcQuerySkillList method queryUrl = {}", queryUrl);
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(queryUrl, headers, params);
            if (response.isEmpty()) {
                return formInfos;
            }

            int statusCode = response.get().getStatusCode();
            String responseBody = response.get().getBodyAsString();
            log.info("[GetCloudRules] Response code: {}, body:{}", statusCode, responseBody);

            if (OkHttpUtil.checkResponseCode(statusCode)) {
                SkillAndRulesResponse skillAndRulesResponse = JSON.parseObject(responseBody, SkillAndRulesResponse.class);
                // A response without data or list throws here, which the catch block turns into an
                // empty result with only a warning logged.
                List<SkillAndRulesResponse.SkillRuleInfo> list = skillAndRulesResponse.getData().getList();

                for(SkillAndRulesResponse.SkillRuleInfo skillRuleInfo: list) {
                    FormInfo formInfo = new FormInfo();
                    // 将 SkillRuleInfo 对象的属性映射到 FormInfo 对象
                    formInfo.setId(skillRuleInfo.getId());
                    formInfo.setName(skillRuleInfo.getName());
                    formInfo.setAuthor(userName);
                    formInfo.setSource("PERSONAL");
                    formInfo.setContent(skillRuleInfo.getContent());
                    formInfo.setDescription(skillRuleInfo.getDescription());
                    // 根据 using_scope 的值得到触发类型
                    Integer usingScope = skillRuleInfo.getUsingScope();
                    // Null or 0 maps to "Always" and any other value, such as 1, to "Manual", the
                    // inverse of the mapping in addUserRule, whose case-insensitive check accepts
                    // this "Always" again.
                    String triggerType =  usingScope == null ? "Always" : usingScope.equals(0) ? "Always" : "Manual";
                    formInfo.setTriggerType(triggerType);

                    formInfos.add(formInfo);
                }
                // The caller's list is replaced only after every item has been mapped, so an
                // exception partway through the loop leaves it untouched, although the returned
                // list then holds the items mapped so far.
                cloudFormRule.clear();
                cloudFormRule.addAll(formInfos);
            } else {
                // 失败时打印错误消息给前端
                JSONObject responseBodyJsonObj = JSONObject.parseObject(responseBody);
                String errorMsg = String.valueOf(responseBodyJsonObj.get("error_msg"));
                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_RULE_LIST.getType(), errorMsg));
                log.error("Failed to get rule list info: {}", errorMsg);
            }
        } catch (Exception e) {
            // No message is sent to the front end on this path, so the caller only sees the
            // returned list.
            log.warn("Failed to get rule list: {}", e.getMessage());
        }

        return formInfos;
    }

    /**
     * Takes the rule offline, then PUTs the edited fields to the operate URL followed by "/" and
     * the rule id. The body omits the "scope" field that addUserRule sends, and a failure after
     * the offline call does not bring the rule back online here.
     */
    @Override
    public void updateUserRule(FormInfo ruleInfo, Project project) {
        try {
            boolean offlineSuccess = offlineUserRule(ruleInfo.getId(), project);
            if (!offlineSuccess) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(ChatMessagePostType.RETURN_UPDATE_USER_RULE_RESULT.getType(),
                        I18nBundle.message("rule.offline.failed")));
                return;
            }

            String url = TsBotServiceUtil.getUserRuleOperateUrl() + "/" + ruleInfo.getId();
            Map<String, Object> body = new HashMap<>();
            body.put("type", 1);
            body.put("name", ruleInfo.getName());
            body.put("content", ruleInfo.getContent());
            body.put("description", ruleInfo.getDescription());
            int usingScope = "always".equalsIgnoreCase(ruleInfo.getTriggerType()) ? 0 : 1;
            body.put("using_scope", usingScope);
            body.put("auto_deploy", true);

            Optional<HttpResponse> response = LoginService.getInstance()
                .applySyncPut(TsBotServiceUtil.getNewTraceId(), url, JSON.toJSONString(body), null, AgentType.PROMPT_CENTER);
            if (response.isEmpty()) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_UPDATE_USER_RULE_RESULT.getType(), "Failed to update the user rule."));
                log.error("UpdateUserRule failed, response is empty!");
                return;
            }

            int statusCode = response.get().getStatusCode();
            String responseBody = response.get().getBodyAsString();
            log.info("UpdateUserRule. response code:{}, response:{}", statusCode,
                LogConfigUtil.getPrettyStrFromStr(responseBody));

            if (OkHttpUtil.checkResponseCode(statusCode)) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.success(
                        ChatMessagePostType.RETURN_UPDATE_USER_RULE_RESULT.getType(),
                        I18nBundle.message("rule.successfully.updated")));
            } else {
                // 失败时打印错误消息给前端
                JSONObject responseBodyJsonObj = null;
                // The body is parsed only when non-empty and error_msg is used only when present,
                // so an empty body or a missing field leaves "Unknown error" as the text sent to
                // the front end.
                String errorMsg = "Unknown error"; // 设置一个默认的错误消息
                if (responseBody != null && !responseBody.isEmpty()) {
                    responseBodyJsonObj = JSONObject.parseObject(responseBody);
                }

                if (responseBodyJsonObj != null && responseBodyJsonObj.get("error_msg") != null) {
                    errorMsg = String.valueOf(responseBodyJsonObj.get("error_msg"));
                }

                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_UPDATE_USER_RULE_RESULT.getType(), errorMsg));
                log.error("Failed to update user rule info: {}", errorMsg);
            }
        } catch (Exception e) {
            RuleSetting.sendMessage(
                project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_UPDATE_USER_RULE_RESULT.getType(), "Failed to update the user rule."));
            log.warn("Failed to update user rule info: {}", e.getMessage());
        }
    }

    /**
     * Takes the rule offline, then sends a DELETE for it with headers extended by Agent-Type and
     * the x-Language value, and reports the result as RETURN_DELETE_USER_RULE_RESULT; a failed
     * offline call stops it before the DELETE.
     */
    @Override
    public void deleteUserRule(String ruleId, Project project) {
        try {
            boolean offlineSuccess = offlineUserRule(ruleId, project);
            if (!offlineSuccess) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(ChatMessagePostType.RETURN_DELETE_USER_RULE_RESULT.getType(),
                        I18nBundle.message("rule.offline.failed")));
                return;
            }

            String url = TsBotServiceUtil.getUserRuleOperateUrl() + "/" + ruleId;
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());
            headers.put("x-Language", I18nUtil.getXLanguage());

            Optional<HttpResponse> response = LoginService.getInstance()
                .syncDelete(project, url, headers, new LinkedHashMap<>());
            if (response.isEmpty()) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_DELETE_USER_RULE_RESULT.getType(), "Failed to delete the user rule."));
                log.error("DeleteUserRule failed, response is empty!");
                return;
            }

            int statusCode = response.get().getStatusCode();
            String responseBody = response.get().getBodyAsString();
            log.info("DeleteUserRule. response code:{}, response:{}", statusCode,
                LogConfigUtil.getPrettyStrFromStr(responseBody));

            if (OkHttpUtil.checkResponseCode(statusCode)) {
                RuleSetting.sendMessage(
                    project, RuleOperateResult.success(
                        ChatMessagePostType.RETURN_DELETE_USER_RULE_RESULT.getType(),
                        I18nBundle.message("rule.successfully.deleted")));
            } else {
                // 失败时打印错误消息给前端
                JSONObject responseBodyJsonObj = null;
                // As in updateUserRule, an empty body or one without error_msg leaves "Unknown
                // error", while a body that fails to parse falls through to the catch block and
                // its fixed text.
                String errorMsg = "Unknown error"; // 设置一个默认的错误消息
                if (responseBody != null && !responseBody.isEmpty()) {
                    responseBodyJsonObj = JSONObject.parseObject(responseBody);
                }

                if (responseBodyJsonObj != null && responseBodyJsonObj.get("error_msg") != null) {
                    errorMsg = String.valueOf(responseBodyJsonObj.get("error_msg"));
                }

                RuleSetting.sendMessage(
                    project, RuleOperateResult.error(
                        ChatMessagePostType.RETURN_DELETE_USER_RULE_RESULT.getType(), errorMsg));
                log.error("Failed to delete user rule info: {}", errorMsg);
            }
        } catch (Exception e) {
            RuleSetting.sendMessage(
                project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_DELETE_USER_RULE_RESULT.getType(), "Failed to delete the user rule."));
            log.warn("Failed to delete user rule info: {}", e.getMessage());
        }
    }

    /**
     * Sends a PUT with an empty JSON object to the rule's offline URL and returns true only for a
     * status that checkResponseCode accepts; an empty response, error status or exception returns
     * false. It never messages the front end itself, leaving the update and delete callers to
     * report "rule.offline.failed".
     */
    @Override
    public boolean offlineUserRule(String ruleId, Project project) {
        try {
            String url = TsBotServiceUtil.getUserRuleOfflineUrl(ruleId);

            // "body"大括号内无内容
            Optional<HttpResponse> response = LoginService.getInstance()
                .applySyncPut(TsBotServiceUtil.getNewTraceId(), url, "{}", null, AgentType.PROMPT_CENTER);
            if (response.isEmpty()) {
                log.error("OfflineUserRule failed, response is empty!");
                return false;
            }

            int statusCode = response.get().getStatusCode();
            String responseBody = response.get().getBodyAsString();
            log.info("OfflineUserRule. response code:{}, response:{}", statusCode,
                LogConfigUtil.getPrettyStrFromStr(responseBody));

            if (OkHttpUtil.checkResponseCode(statusCode)) {
                return true;
            }

            JSONObject responseBodyJsonObj = null;
            // The extracted error text is used only for the log line below, since this method
            // reports failure to its caller through its false result.
            String errorMsg = "Unknown error"; // 设置一个默认的错误消息
            if (responseBody != null && !responseBody.isEmpty()) {
                responseBodyJsonObj = JSONObject.parseObject(responseBody);
            }

            if (responseBodyJsonObj != null && responseBodyJsonObj.get("error_msg") != null) {
                errorMsg = String.valueOf(responseBodyJsonObj.get("error_msg"));
            }
            log.error("Failed to offline user rule info: {}", errorMsg);
            return false;
        } catch (Exception e) {
            log.warn("Failed to offline user rule info: {}", e.getMessage());
            return false;
        }
    }
}

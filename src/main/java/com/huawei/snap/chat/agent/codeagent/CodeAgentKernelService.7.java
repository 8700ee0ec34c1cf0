package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {

    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    Project project;

    private QuestionBodyData body;

    /**
     * Written from pooled threads and read by the reporting methods, so it is volatile;
     * memoryPluginCache is also written from pooled threads but is not.
     */
    public volatile Boolean preferenceStatusSwitchCache = false;

    // 记忆插件开关状态
    public Boolean memoryPluginCache = false;

    public void listPreferences(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCES_LIST.getType());
            try {
                // Null or unparsable input returns without sending a reply, unlike exceptions,
                // which send an error message.
                if (messageValue == null) {
                    log.error("listPreferences error: messageValue is null");
                    return;
                }
                JSONObject message = JSON.parseObject(messageValue);
                if (message == null) {
                    log.error("listPreferences error: parse messageValue failed");
                    return;
                }
                String prefType = message.getString("type");
                JSONObject valueObj;
                // Any type other than "project", including a missing one, lists the user-level
                // preferences.
                if ("project".equalsIgnoreCase(prefType)) {
                    valueObj = listProjectPreferences(message);
                } else {
                    // 默认为用户级查询
                    valueObj = listPersonalPreferences();
                }

                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            } catch (Exception e) {
                log.error("listPreferences error : {}", e.getMessage());
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.list.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });
    }

    public void preferencesOperate(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                if (messageValue == null) {
                    log.error("preferencesOperate error: messageValue is null");
                    return;
                }
                JSONObject message = JSON.parseObject(messageValue);
                if (message == null) {
                    log.error("preferencesOperate error: parse messageValue failed");
                    return;
                }

                String action = message.getString("action");
                String prefType = message.getString("type");
                JSONObject preference = message.getJSONObject("preference");
                String otlpType = "";
                Boolean otlpOverwrite = false;
                // 根据类型决定调用的 API（默认为用户级操作）
                if ("project".equalsIgnoreCase(prefType)) {
                    otlpType = operateProjectPreference(action, preference);
                } else {
                    // 默认为用户级操作
                    otlpType = operatePersonalPreference(action, message, preference);
                }

                // The event is marked as an overwrite only when the operation returned "updated".
                otlpOverwrite = "updated".equals(otlpType);

                // otlp接口
                userOperationPreferencesAndDot(project, otlpType, otlpOverwrite, prefType);

                // 操作后调用列表查询 API
                listPreferences(messageValue);

            } catch (Exception e) {
                log.error("preferencesOperate error : {}", e.getMessage());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCES_LIST.getType());

                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.operate.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);

                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });

    }

    private void initProjectMemoryConfig(Project project) {
        PolicyBundleResponse policyBundleResponse = PolicyCenterService.getPolicyBundleResponse();
        boolean memoryPluginEnable = false;
        if (policyBundleResponse != null) {
            List<LanguageInfo> memoryPluginList = policyBundleResponse.getMemoryPlugin();
            // The plugin counts as enabled only if the policy bundle exists and its first
            // memory-plugin entry is present and open.
            memoryPluginEnable = CollectionUtils.isNotEmpty(memoryPluginList) && memoryPluginList.get(0) != null
                    && memoryPluginList.get(0).isOpen();
        }
        // 更新项目级记忆插件状态
        updateProjectMemoryPluginStatus(memoryPluginEnable);
        // The project preference report is emitted only after the status update has been queued;
        // both run on pooled threads, so their order is not guaranteed.
        if (memoryPluginEnable) {
            pluginsInitOverListProjectPreferencesAndDot(project);
        }
    }

    /**
     * 记忆插件状态
     * 
     * @param memoryPluginEnable 是否开启记忆插件
     */
    public void updateProjectMemoryPluginStatus(boolean memoryPluginEnable) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // The cache is set before the PUT, so it reflects the policy value even when the
                // kernel update fails.
                memoryPluginCache = memoryPluginEnable;
                JSONObject body = new JSONObject();
                body.put("memory_plugin", memoryPluginCache);
                OkHttpUtil.put(getKernelServerAddress() + "/cag/memory/status", new HashMap<>(),
                        OkHttpUtil.getRequestBody(body));

                log.info("updateProjectMemoryPluginStatus memory_plugin: {}", memoryPluginEnable);
            } catch (Exception e) {
                log.error("updateProjectMemoryPluginStatus error : {}", e.getMessage());
            }

        });
    }

    private void pluginsInitOverListPreferencesAndDot(Project project) {
        // Reporting is skipped while preferences are switched off; this reads the cache, which
        // queryPreferenceStatus or modifyPreferenceStatus must have filled.
        if (!preferenceStatusSwitchCache) {
            log.info("listPreferencesAndDot switch close!");
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONArray respObj = queryPreferences();
                respObj.forEach(per -> {
                    JSONObject preJs = (JSONObject) per;
                    AttributesBuilder attributes = Attributes.builder()
                            .put("setting.source", "inferred")
                            .put("preference.key", preJs.getString("type"))
                            .put("preference.category", "")
                            .put("preference.scope", "user")
                            .put("preference.value_type", "string")
                            .put("setting.status", "pluginActive")
                            .put("setting.overwrite", false)
                            .put("memory.project", "user");
                    OtlpService.instance(project).userPreferences("memory.preference_setting", attributes);
                });
            } catch (Exception e) {
                log.error("listPreferencesAndDot error : {}", e.getMessage(), e);
            }
        });
    }

    private void pluginsInitOverListProjectPreferencesAndDot(Project project) {
        if (!preferenceStatusSwitchCache) {
            log.info("listPreferencesAndDot switch close!");
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // One event is sent per stored project preference, all with the same fixed key
                // "memory".
                JSONArray respObj = queryProjectPreferences(new JSONObject());
                respObj.forEach(per -> {
                    JSONObject preJs = (JSONObject) per;
                    AttributesBuilder attributes = Attributes.builder()
                            .put("setting.source", "manual")
                            .put("preference.key", "memory")
                            .put("preference.category", "")
                            .put("preference.scope", "project")
                            .put("preference.value_type", "string")
                            .put("setting.status", "pluginActive")
                            .put("setting.overwrite", false)
                            .put("memory.project", "project");
                    OtlpService.instance(project).userPreferences("memory.preference_setting", attributes);
                });
            } catch (Exception e) {
                log.error("listProjectPreferencesAndDot error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 查询记忆配置开关状态
     */
    public void queryPreferenceStatus() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCE_STATUS.getType());
            try {
                String resp = OkHttpUtil.get(getKernelServerAddress() + "/cag/memory/status", new HashMap<>(), null);
                log.info("queryPreferenceStatus resp : {}", resp);

                // An empty response returns without any message, so the chat view gets no status
                // reply in this case.
                if (resp == null || resp.isEmpty()) {
                    log.error("queryPreferenceStatus error: resp is null or empty");
                    return;
                }

                JSONObject respObj = JSON.parseObject(resp);
                if (respObj == null) {
                    log.error("queryPreferenceStatus error: parse resp failed");
                    return;
                }
                // Keys absent from the response leave the caches unchanged; Boolean.valueOf maps
                // anything but "true" (any case) to false.
                if (respObj.containsKey("status")) {
                    preferenceStatusSwitchCache = Boolean.valueOf(respObj.getString("status"));
                }
                if (respObj.containsKey("memory_plugin")) {
                    memoryPluginCache = Boolean.valueOf(respObj.getString("memory_plugin"));
                }
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.query.success"));
                valueObj.put("result", "success");
                valueObj.put("data", respObj);
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            } catch (Exception e) {
                log.error("queryPreferenceStatus error : {}", e.getMessage());
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.query.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });
    }

    /**
     * 开关按钮设置
     * 
     * @param messageValue 开关设置消息
     */
    public void modifyPreferenceStatus(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            if (messageValue == null) {
                log.error("modifyPreferenceStatus error: messageValue is null");
                return;
            }
            JSONObject body = JSON.parseObject(messageValue);
            if (body == null) {
                log.error("modifyPreferenceStatus error: parse messageValue failed");
                return;
            }
            // The cache is updated before the kernel call, so it keeps the requested value even if
            // the PUT later fails.
            if (body.containsKey("status")) {
                preferenceStatusSwitchCache = Boolean.valueOf(body.getString("status"));
            }
            // The current memory-plugin flag is echoed in the PUT so that switching preferences on
            // or off does not reset the plugin state on the kernel.
            body.put("memory_plugin", memoryPluginCache);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCE_STATUS.getType());
            try {
                String resp = OkHttpUtil.put(getKernelServerAddress() + "/cag/memory/status", new HashMap<>(),
                        OkHttpUtil.getRequestBody(body));
                log.info("modifyPreferenceStatus resp : {}", resp);

                JSONObject respObj = JSON.parseObject(resp);
                if (respObj == null) {
                    log.error("modifyPreferenceStatus error: parse resp failed");
                    return;
                }
                // Values from the kernel response overwrite the optimistic cache, so the reply
                // shows what the kernel actually stored.
                if (respObj.containsKey("status")) {
                    preferenceStatusSwitchCache = Boolean.valueOf(respObj.getString("status"));
                }
                if (respObj.containsKey("memory_plugin")) {
                    memoryPluginCache = Boolean.valueOf(respObj.getString("memory_plugin"));
                }
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.save.success"));
                valueObj.put("result", "success");
                JSONObject dataObj = new JSONObject();
                dataObj.put("status", preferenceStatusSwitchCache);
                dataObj.put("memory_plugin", memoryPluginCache);
                valueObj.put("data", dataObj);
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            } catch (Exception e) {
                log.error("modifyPreferenceStatus error : {}", e.getMessage());
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.save.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });
    }

    /**
     * 获取计划任务列表
     */
    public void getCronTasks(boolean isRefresh, String messageValue) {
        if (StringUtils.isBlank(messageValue)) {
            log.error("getCronTasks: the messageValue is empty");
            return;
        }
        log.info("getCronTasks: messageValue : {}, isRefresh {}", messageValue, isRefresh);
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String projectPath = project.getBasePath();
                JSONObject messageObj = (JSONObject) JSON.parse(messageValue);

                // The project base path is appended unencoded, unlike the keywords below, so path
                // characters reach the URL as they are.
                String path = "/cag/cron/tasks?directory=" + projectPath;

                StringBuilder pathBuilder = new StringBuilder();

                if (isRefresh) {
                    pathBuilder.append("&refresh=true");
                }
                // getBoolean returns null for an absent key, and unboxing it throws, so "hasLogs"
                // and "excludeDeleted" are required in the message.
                boolean hasLogs = messageObj.getBoolean("hasLogs");
                if (hasLogs) {
                    pathBuilder.append("&hasLogs=true");
                } else {
                    pathBuilder.append("&hasLogs=false");
                }
                String titleKeyword = messageObj.getString("titleKeyword");
                if (StringUtils.isNotBlank(titleKeyword)) {
                    pathBuilder.append("&titleKeyword=").append(URLEncoder.encode(titleKeyword, StandardCharsets.UTF_8));
                }

                String keyword = messageObj.getString("keyword");
                if (StringUtils.isNotBlank(keyword)) {
                    pathBuilder.append("&keyword=").append(URLEncoder.encode(keyword, StandardCharsets.UTF_8));
                }

                boolean excludeDeleted = messageObj.getBoolean("excludeDeleted");
                if (excludeDeleted) {
                    pathBuilder.append("&excludeDeleted=").append(excludeDeleted);
                }

                // Absent paging values read as 0 and are still sent, e.g. "&pageSize=0&pageNum=0".
                int pageSize = messageObj.getIntValue("pageSize");

                int pageNum = messageObj.getIntValue("pageNum");

                pathBuilder.append("&pageSize=").append(pageSize).append("&pageNum=").append(pageNum);

                path = path + pathBuilder.toString();

                String resp = OkHttpUtil.get(getKernelServerAddress() + path, new HashMap<>(), null);
                log.debug("getCronTasks resp : {}", resp);
                JSONObject respObj = JSON.parseObject(resp);
                // 判断是否成功
                sendCronTasksResult(respObj, StringUtils.isBlank(respObj.getString("error")), "");
            } catch (Exception e) {
                log.error("getCronTasks error : {}", e.getMessage());
                sendCronTasksResult(new JSONObject(), false,
                        I18nBundle.message("scheduled.task.list.exception.tip"));
            }
        });
    }

    /**
     * 发送计划任务列表结果
     */
    private void sendCronTasksResult(JSONObject respObj, boolean success, String error) {
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_CRON_TASKS.getType());
        // Tasks are rewritten even on failure; with no "tasks" key an empty array is put so the
        // view always gets a list.
        respObj.put("tasks", transformAgentId(respObj));
        // 判断是否成功
        if (success) {
            respObj.put("success", success);
        } else {
            respObj.put("success", success);
            // 取报错信息
            respObj.put("error",
                    StringUtils.isBlank(error) ? getError(respObj.getJSONArray("error")) : error);
        }
        result.put("value", respObj);
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    /**
     * 获取列表接口错误信息
     */
    private String getError(JSONArray error) {
        // A null or empty error array gives an empty message rather than throwing.
        if (error == null || error.isEmpty()) {
            return "";
        }
        JSONObject errorObj = (JSONObject) error.get(0);
        return errorObj.getString("message");
    }

    /**
     * 智能体枚举变更
     */
    private JSONArray transformAgentId(JSONObject respObj) {
        JSONArray tasks = respObj.getJSONArray("tasks");
        if (tasks == null) {
            return new JSONArray();
        }
        JSONArray res = new JSONArray();
        for (Object task : tasks) {
            JSONObject temp = (JSONObject) task;
            String agentId = temp.getString("agentID");
            String agentIdTransformed = "";
            // A task without "agentID" makes this switch throw NullPointerException, which fails
            // the whole list and sends the generic list error.
            switch (agentId) {
                // Kernel ids are mapped to the names the chat view uses; getCreateRequestBody
                // applies the reverse mapping, so both tables must change together.
                case "build":
                    agentIdTransformed = "CodeAgent";
                    break;
                case "team-leader":
                    agentIdTransformed = "AgentTeam";
                    break;
                default:
                    agentIdTransformed = agentId;
                    break;
            }

            temp.put("agentID", agentIdTransformed);
            res.add(temp);
        }
        return res;
    }

    /**
     * 删除计划任务
     */
    public void deleteCronTask(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                log.info("deleteCronTask messageValue : {}", messageValue);
                String projectPath = project.getBasePath();

                String path = "/cag/cron/tasks/delete?directory=" + projectPath;
                // The body always carries an "ids" key: a bare JSON array is sent as is, an object
                // contributes its "ids" array, and any other parsed value leaves "ids" absent.
                JSONObject requestBody = new JSONObject();
                Object idsObj = JSON.parse(messageValue);
                if (idsObj instanceof JSONArray) {
                    requestBody.put("ids", idsObj);
                } else if (idsObj instanceof JSONObject) {
                    requestBody.put("ids", ((JSONObject) idsObj).getJSONArray("ids"));
                }
                String resp = OkHttpUtil.post(getKernelServerAddress() + path, new HashMap<>(),
                        OkHttpUtil.getRequestBody(requestBody));
                log.debug("deleteCronTask resp : {}", resp);

                JSONObject respObj = JSON.parseObject(resp);
                JSONArray results = respObj.getJSONArray("results");
                // 判断是否删除成功
                int deletedCount = respObj.getIntValue("deletedCount");
                int failedCount = respObj.getIntValue("failedCount");
                StringBuilder errorMsg = new StringBuilder();
                // A missing "results" array throws here, so the catch sends the generic delete
                // failure instead of the per-task errors.
                for (int i = 0; i < results.size(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    if (!item.getBooleanValue("success")) {
                        errorMsg.append(item.getString("taskId")).append(": ").append(item.getString("error"))
                                .append("; ");
                    }
                }
                // Success needs at least one deletion and no failures, so a request that matched
                // nothing (0 deleted, 0 failed) is still reported as a failure.
                sendDeleteCronTaskResult(respObj.getJSONArray("results"), deletedCount > 0 && failedCount == 0,
                        errorMsg.toString());

            } catch (Exception e) {
                log.error("deleteCronTask error : {}", e.getMessage());
                sendDeleteCronTaskResult(null, false, I18nBundle.message("scheduled.task.delete.exception.tip"));
            }
        });
    }

    /**
     * 发送删除计划任务结果
     */
    private void sendDeleteCronTaskResult(JSONArray results, boolean success, String error) {
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_DELETE_CRON_TASK.getType());
        JSONObject value = new JSONObject();
        if (success) {
            value.put("success", success);
        } else {
            value.put("success", false);
            // The joined per-task message from deleteCronTask takes priority, so results are only
            // consulted when every item reported success but the counts still failed.
            value.put("error", StringUtils.isBlank(error) ? getDeleteErrorMessage(results) : error);
        }
        result.put("value", value);
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    private String getDeleteErrorMessage(JSONArray results) {
        if (results == null) {
            return "";
        }
        // Only the first entry's error is shown, even if it succeeded; an empty array throws
        // IndexOutOfBoundsException here.
        JSONObject result = (JSONObject) results.get(0);
        return result.getString("error");
    }

    /**
     * 创建计划任务
     */
    public void createCronTask(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            log.info("createCronTask start, messageValue : {}", messageValue);
            try {
                String projectPath = project.getBasePath();

                String path = "/cag/cron/tasks?directory=" + projectPath;

                JSONObject requestBody = getCreateRequestBody(messageValue);

                String resp = OkHttpUtil.post(getKernelServerAddress() + path, new HashMap<>(),
                        OkHttpUtil.getRequestBody(requestBody));
                log.debug("createCronTask resp : {}", resp);
                JSONObject respObj = JSON.parseObject(resp);

                sendCreateCronTasksResult(respObj, "");

            } catch (Exception e) {
                log.error("createCronTasks error : {}", e.getMessage());
                sendCreateCronTasksResult(new JSONObject(), I18nBundle.message("scheduled.task.create.exception.tip"));
            }
        });
    }

    private JSONObject getCreateRequestBody(String messageValue) {
        JSONObject messageObj = (JSONObject) JSON.parse(messageValue);
        JSONObject requestBody = new JSONObject();
        String agentId = messageObj.getString("agentID");
        String agentIdTransformed = "";
        // A null "agentID" throws NullPointerException here; the caller's catch turns that into
        // the generic create failure.
        switch (agentId) {
            case "CodeAgent":
                agentIdTransformed = "build";
                break;
            case "AgentTeam":
                agentIdTransformed = "team-leader";
                break;
            default:
                agentIdTransformed = agentId;
                break;
        }
        messageObj.put("agentID", agentIdTransformed);
        // Every task created from the chat view is forced to be recurring and bound to the fixed
        // provider, whatever the message carried.
        messageObj.put("recurring", true);
        messageObj.put("providerID", "inferhub-provider");
        JSONArray tasks = new JSONArray();
        tasks.add(messageObj);
        requestBody.put("tasks", tasks);
        return requestBody;
    }

    /**
     * 发送新建计划任务结果
     */
    private void sendCreateCronTasksResult(JSONObject respObj, String error) {
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_CREATE_CRON_TASK.getType());
        result.put("createdCount", respObj.getIntValue("createdCount"));
        // 判断接口是否成功
        if (respObj.getIntValue("createdCount") > 0) {
            respObj.put("success", true);
        } else {
            respObj.put("success", false);
            respObj.put(
                    "error", StringUtils.isBlank(error) ? getCreateError(respObj.getJSONArray("results")) : error);
        }
        JSONArray resultsArr = respObj.getJSONArray("results");
        if (resultsArr != null && !resultsArr.isEmpty()) {
            // 只取一个就行
            respObj.put("task", resultsArr.get(0));
        }
        result.put("value", respObj);
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    private String getCreateError(JSONArray results) {
        if (results == null) {
            return "";
        }
        // Only the first result's message is used; an empty results array throws here.
        JSONObject result = (JSONObject) results.get(0);
        return result.getString("message");
    }

    /**
     * 更新计划任务
     */
    public void updateCronTask(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            log.info("updateCronTask start, messageValue : {}", messageValue);
            try {
                String projectPath = project.getBasePath();

                String path = "/cag/cron/tasks?directory=" + projectPath;

                JSONObject requestBody = getUpdateRequestBody(messageValue);

                String resp = OkHttpUtil.put(getKernelServerAddress() + path, new HashMap<>(),
                        OkHttpUtil.getRequestBody(requestBody));
                log.debug("updateCronTask resp : {}", resp);
                JSONObject respObj = JSON.parseObject(resp);

                // getInteger returns null when "updatedCount" is absent, so the unboxing throws
                // and the generic update failure is sent.
                sendUpdateCronTaskResult(respObj, respObj.getInteger("updatedCount") > 0, "");

            } catch (Exception e) {
                log.error("updateCronTask error : {}", e.getMessage());
                sendUpdateCronTaskResult(new JSONObject(), false,
                        I18nBundle.message("scheduled.task.update.exception.tip"));
            }
        });
    }

}

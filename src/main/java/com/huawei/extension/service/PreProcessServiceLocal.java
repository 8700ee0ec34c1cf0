/*
 * Prepares extension preprocessing for an editor request by routing it one of three ways. A
 * request whose task mode is DEV_MODE only stores its prompt and model id in master properties and
 * yields null; this applies when the version from ExtensionUtil.getCodeMateVersion is at least
 * 3.11.0. When DevModeUtil reports dev mode instead, the dev-mode key is reset and a response
 * flagged as developer mode returns the stored prompt. Otherwise the request's task and the
 * current file's language select a loaded JarManager. Its class loader supplies an
 * AbstractExtensionService, whose JSON result becomes the response, and the stored model id goes
 * to that jar inside RouteInfo.
 */
package com.huawei.extension.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codemate.localcore.extension.ExtensionRequest;
import com.huawei.codemate.localcore.extension.ExtensionTaskMode;
import com.huawei.codemate.localcore.extension.response.ExtensionPreprocessResponse;
import com.huawei.extension.JarManager;
import com.huawei.extension.enums.JarResponseKey;
import com.huawei.extension.model.CommonExtractCondition;
import com.huawei.extension.model.RouteInfo;
import com.huawei.extension.utils.DevModeUtil;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.FileUtil;
import com.huawei.extension.utils.Log;
import com.huawei.extension.utils.MasterPropertiesUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.VersionComparatorUtil;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PreProcess Service implemented
 */
public class PreProcessServiceLocal {
    private PreProcessServiceLocal() {
    }

    /**
     * Get service instance
     *
     * @return PreProcessServiceLocal Instance
     */
    public static PreProcessServiceLocal getInstance() {
        // Resolved as an application-level service, so the platform owns the instance and the
        // private constructor keeps other code from creating more.
        return ApplicationManager.getApplication().getService(PreProcessServiceLocal.class);
    }

    /**
     * 执行通用预处理结果
     *
     * @param request {@link ExtensionRequest} 请求使用场景和参数
     * @return {@link ExtensionPreprocessResponse} 返回请求结果
     */
    @Nullable
    public ExtensionPreprocessResponse executePluginRequest(@NotNull ExtensionRequest request) {
        // The dev-mode request check runs first, so a DEV_MODE request is recorded even while
        // DevModeUtil already reports dev mode.
        if (isDevModeRequest(request)) {
            return executeDevModeRequest(request);
        }
        if (DevModeUtil.isDevMode()) {
            DevModeUtil.resetDevModeKey();
            return executeRequestWhenInDevMode();
        } else {
            Project project = request.getProject();
            // Common mode needs both a project and an editor, since the file language and the
            // extract condition are read from them; missing either gives null.
            if (Objects.isNull(project) || Objects.isNull(request.getEditor())) {
                return null;
            }
            return executeCommonModeRequest(project, request);
        }
    }

    private @Nullable ExtensionPreprocessResponse executeDevModeRequest(@NotNull ExtensionRequest request) {
        try {
            // Both keys go into shared master properties: the prompt is read back by
            // executeRequestWhenInDevMode and the model id by constructRouteInfo. A blank model id
            // leaves the earlier stored id in place.
            MasterPropertiesUtil.setValue("common.history.prompt", request.getPrompt());
            if (StringUtils.isNotBlank(request.getModelId())) {
                MasterPropertiesUtil.setValue("common.model.id", request.getModelId());
            }
        } catch (Exception ex) {
            // On any failure both keys are cleared together, so a new prompt is not left paired
            // with an older model id.
            MasterPropertiesUtil.setValue("common.history.prompt", "");
            MasterPropertiesUtil.setValue("common.model.id", "");
        }
        return null;
    }

    private @Nullable ExtensionPreprocessResponse executeCommonModeRequest(
        @NotNull Project project, @NotNull ExtensionRequest request) {
        if (Objects.isNull(request.getTask())) {
            Log.info("[PreProcessService] Task is null.");
            return null;
        }

        if (project.isDisposed()) {
            return null;
        }

        String curFileLanguage = FileUtil.getCurFileType(project, request.getEditor());
        JarManagementServiceLocal jarManagementServiceLocal = JarManagementServiceLocal.getInstance(project);
        if (jarManagementServiceLocal == null) {
            return null;
        }

        JarManager jarManager = jarManagementServiceLocal.getJarManagerByTaskAndLan(request.getTask(), curFileLanguage);
        if (Objects.isNull(jarManager)) {
            Log.info("[PreProcessService] JarManager is null ");
            return null;
        }
        // 构造请求参数
        CommonExtractCondition condition = this.constructPreprocessCondition(project, request, jarManager);
        ExtensionPreprocessResponse response = new ExtensionPreprocessResponse();
        try {
            // The service class is obtained through the jar's own class loader; null here means
            // the jar supplies no implementation.
            AbstractExtensionService abstractExtensionService =
                jarManager.getClassByLoader(AbstractExtensionService.class);
            if (Objects.isNull(abstractExtensionService)) {
                Log.info("[PreProcessService] Class get by Loader is null.");
                return null;
            }
            JSONObject result = abstractExtensionService.doJarExtract(condition);
            // 处理结果
            if (Objects.isNull(result)) {
                Log.info("[PreProcessService] Result is null");
                return null;
            }

            // The jar result is read in priority order. A complete response object under the
            // preprocess key is returned as is, then the inhibit flag is checked, and otherwise
            // the whole JSON becomes the template values.
            if (result.containsKey(JarResponseKey.PREPROCESS_EXTENSION_RESPONSE.getKey())) {
                Object preprocessResponse = result.get(JarResponseKey.PREPROCESS_EXTENSION_RESPONSE.getKey());
                if (preprocessResponse instanceof ExtensionPreprocessResponse) {
                    return (ExtensionPreprocessResponse) preprocessResponse;
                }
            }

            // A true inhibit flag returns a response that only turns trigger generation off and
            // carries no template values.
            if (result.containsKey(JarResponseKey.INHIBIT_TRIGGER.getKey()) && result.getBooleanValue(JarResponseKey.INHIBIT_TRIGGER.getKey())) {
                response.setTriggerGeneration(false);
                return response;
            }

            response.setTemplateValues(result.toJSONString());
            Log.info(String.format(Locale.ROOT, "[PreProcessService] Result is %s", result.toJSONString()));
        } catch (Exception e) {
            // Any exception inside the try is logged, and the response created before it is still
            // returned, not null, even if it was left empty or only partly filled.
            Log.info("[PreProcessService] Execute method in class error.", e);
        }

        return response;
    }

    @NotNull
    private CommonExtractCondition constructPreprocessCondition(
        @NotNull Project project, @NotNull ExtensionRequest request, @NotNull JarManager jarManager) {
        CommonExtractCondition condition = new CommonExtractCondition();
        condition.setProject(project);
        condition.setEditor(request.getEditor());
        String cmVersion = ExtensionUtil.getCodeMateVersion();
        // Trigger type is passed to the jar only for version 3.10.0 and later; for example "3.9.8"
        // compares below zero and leaves it unset.
        int versionResult = VersionComparatorUtil.compare(cmVersion, "3.10.0");
        if (versionResult >= 0) {
            condition.setTriggerType(request.getTriggerType());
        }
        condition.setJarInfo(jarManager.getJarInfo());
        condition.setRequest(request);
        condition.setRouteInfo(this.constructRouteInfo());
        return condition;
    }

    private @NotNull RouteInfo constructRouteInfo() {
        RouteInfo routeInfo = new RouteInfo();
        String cmVersion = ExtensionUtil.getCodeMateVersion();
        int devModeVersionCompare = VersionComparatorUtil.compare(cmVersion, "3.11.0");
        // The stored model id is routed only from 3.11.0 upward, and the equals check also admits
        // the exact string "3.11.0". Older versions send an empty id.
        if (devModeVersionCompare > 0 || StringUtils.equals(cmVersion, "3.11.0")) {
            routeInfo.setModelId(MasterPropertiesUtil.getValue("common.model.id"));
        } else {
            routeInfo.setModelId(StringUtils.EMPTY);
        }
        return routeInfo;
    }

    private @Nullable ExtensionPreprocessResponse executeRequestWhenInDevMode() {
        ExtensionPreprocessResponse response = new ExtensionPreprocessResponse();
        response.setDeveloperMode(true);
        String prompt;
        try {
            // Reads the prompt stored by executeDevModeRequest; a failed read returns null rather
            // than a developer-mode response without a prompt.
            prompt = MasterPropertiesUtil.getValue("common.history.prompt");
        } catch (Exception ex) {
            Log.info("Get history prompt error.", ex);
            return null;
        }
        response.setPrompt(prompt);
        return response;
    }

    /**
     * 判断是否为开发者模式请求
     *
     * @param request 请求
     * @return true/false
     */
    private boolean isDevModeRequest(@NotNull ExtensionRequest request) {
        String cmVersion = ExtensionUtil.getCodeMateVersion();
        int devModeVersionCompare = VersionComparatorUtil.compare(cmVersion, "3.11.0");
        // Below 3.11.0 no request counts as dev mode. For example, "3.10.5" compares negative and
        // returns false, while "3.11.0" and "3.12.1" go on to the task mode check.
        if (devModeVersionCompare < 0 && !StringUtils.equals(cmVersion, "3.11.0")) {
            return false;
        }

        return request.getExtensionTaskMode() != null
            && (request.getExtensionTaskMode()
            .equals(ExtensionTaskMode.DEV_MODE));
    }
}

/*
 * Sends a post-processing request for the current editor to an extension loaded from a jar chosen
 * by task and file language, and returns that extension's response. executePluginRequest checks
 * the request, finds a JarManager through the project's JarManagementServiceLocal, and builds a
 * CommonExtractCondition holding the project, editor, jar info, request and route info. It then
 * gets an AbstractExtensionService through the jar's loader and calls doJarExtract. Each failure,
 * including a caught exception, is logged or dropped and yields null.
 */
package com.huawei.extension.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codemate.localcore.extension.request.ExtensionPostprocessRequest;
import com.huawei.codemate.localcore.extension.response.ExtensionPostprocessResponse;
import com.huawei.extension.JarManager;
import com.huawei.extension.enums.JarResponseKey;
import com.huawei.extension.model.CommonExtractCondition;
import com.huawei.extension.model.RouteInfo;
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
 * 后处理规则接口服务
 */
public class PostProcessServiceLocal {
    /**
     * Not called directly; the shared instance is obtained through getInstance from the
     * application's service container.
     */
    private PostProcessServiceLocal() {
    }

    public static PostProcessServiceLocal getInstance() {
        return ApplicationManager.getApplication().getService(PostProcessServiceLocal.class);
    }

    /**
     * 各版本后处理请求

     * @param request 请求体
     * @param isAfterStream true代表isStreamRequest移到后处理的情况
     * @return 后处理结果
     */
    @Nullable
    public ExtensionPostprocessResponse executePluginRequest(@NotNull ExtensionPostprocessRequest request,
            boolean isAfterStream) {
        Project project = request.getProject();
        // Both the file-type lookup and the jar lookup need a live project and an editor, so
        // without them the method returns null and logs nothing.
        if (Objects.isNull(project) || project.isDisposed() || Objects.isNull(request.getEditor())) {
            return null;
        }
        if (Objects.isNull(request.getTask())) {
            Log.info("[PostProcessService] Task is null.");
            return null;
        }
        String curFileLanguage = FileUtil.getCurFileType(project, request.getEditor());
        JarManagementServiceLocal serviceLocal = JarManagementServiceLocal.getInstance(project);
        if (Objects.isNull(serviceLocal)) {
            return null;
        }
        // The jar is picked by the pair of task and language; null means no loaded extension
        // matches that pair.
        JarManager jarManager = serviceLocal.getJarManagerByTaskAndLan(request.getTask(), curFileLanguage);
        if (Objects.isNull(jarManager)) {
            Log.info("[PostProcessService] JarManager is null ");
            return null;
        }
        // Built outside the try block, so only the loader lookup, the extraction and the reading
        // of the result are covered by the catch below.
        CommonExtractCondition condition = constructPostprocessCondition(request, jarManager, isAfterStream);
        try {
            AbstractExtensionService abstractExtensionService = jarManager.getClassByLoader(
                    AbstractExtensionService.class);
            if (Objects.isNull(abstractExtensionService)) {
                Log.info("[PostProcessService] Class get by Loader is null.");
                return null;
            }
            JSONObject jsonObject = abstractExtensionService.doJarExtract(condition);

            if (Objects.isNull(jsonObject)) {
                Log.info("[PostProcessService] Result is null");
                return null;
            }
            // The result is used only if the key is present and its value is an
            // ExtensionPostprocessResponse; otherwise the whole JSON is logged for diagnosis and
            // null is returned.
            if (!(jsonObject.containsKey(JarResponseKey.POSTPROCESS_EXTENSION_RESPONSE.getKey()) && jsonObject.get(
                    JarResponseKey.POSTPROCESS_EXTENSION_RESPONSE.getKey()) instanceof ExtensionPostprocessResponse)) {
                Log.info(String.format(Locale.ROOT,
                        "[PostProcessService] Result is %s", jsonObject.toJSONString()));
                return null;
            }

            return (ExtensionPostprocessResponse) jsonObject.get(JarResponseKey.POSTPROCESS_EXTENSION_RESPONSE.getKey());
        } catch (Exception e) {
            // Any exception from the loaded class is logged and turned into null, so callers
            // cannot tell it apart from the other failure cases.
            Log.info("[PostProcessService] Execute method in class error.", e);
            return null;
        }
    }

    /**
     * 构造postprocess使用的条件
     *
     * @param request      后处理入参
     * @param isAfterStream true代表isStreamRequest移到后处理的情况
     * @return 统一条件对象
     */
    @NotNull
    private CommonExtractCondition constructPostprocessCondition(@NotNull ExtensionPostprocessRequest request,
            @NotNull JarManager jarManager, boolean isAfterStream) {
        CommonExtractCondition condition = new CommonExtractCondition();
        condition.setProject(request.getProject());
        condition.setEditor(request.getEditor());
        condition.setJarInfo(jarManager.getJarInfo());
        // The request goes into exactly one of the two slots depending on isAfterStream; the other
        // slot is not set here.
        if (isAfterStream) {
            condition.setPostprocessAfterStreamRequest(request);
        } else {
            condition.setPostprocessStreamRequest(request);
        }
        condition.setRouteInfo(constructRouteInfo());
        return condition;
    }

    /**
     * 构造modelId字段
     *
     * @return routeInfo对象
     */
    @NotNull
    private RouteInfo constructRouteInfo() {
        String cmVersion = ExtensionUtil.getCodeMateVersion();
        // For example, "3.12.0" compares greater than 0 and gets the configured model id, while
        // "3.10.5" compares less than 0 and gets an empty string.
        int devModeVersionCompare = VersionComparatorUtil.compare(cmVersion, "3.11.0");
        RouteInfo routeInfo = new RouteInfo();
        if (devModeVersionCompare > 0 || StringUtils.equals(cmVersion, "3.11.0")) {
            // Read from the "common.model.id" property; an exact "3.11.0" also takes this branch.
            routeInfo.setModelId(MasterPropertiesUtil.getValue("common.model.id"));
        } else {
            // 早期测试版本的value保持为""
            routeInfo.setModelId("");
        }
        return routeInfo;
    }
}

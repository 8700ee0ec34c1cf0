/*
 * Exposes the local code-generation extension to the host. It reports a fixed id, name and
 * version, the language, and the task and scenario pairs it supports, and it hands preprocess and
 * postprocess requests to the local service singletons. Each request method catches exceptions
 * from its service and replaces a null result with a default response. Preprocess responses are
 * then stamped with id, version, task and request id; postprocess responses are returned as the
 * service gave them.
 */
package com.huawei.extension.listener;

import cn.hutool.core.lang.Singleton;

import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.codemate.localcore.extension.IExtensionPoint;
import com.huawei.codemate.localcore.extension.Scenario;
import com.huawei.codemate.localcore.extension.request.ExtensionPostprocessRequest;
import com.huawei.codemate.localcore.extension.request.ExtensionPreprocessRequest;
import com.huawei.codemate.localcore.extension.response.ExtensionPostprocessResponse;
import com.huawei.codemate.localcore.extension.response.ExtensionPreprocessResponse;
import com.huawei.extension.service.PostProcessServiceLocal;
import com.huawei.extension.service.PreProcessServiceLocal;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.Log;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * Plugin entrance.
 *
 */
public class CodeGenExtensionPoint implements IExtensionPoint {
    private String language;

    /**
     * Each pair links a task to a scenario; the two getters below split the pairs into parallel
     * lists.
     */
    private List<Pair<ExtensionTask, Scenario>> supportedInfo;

    private CodeGenExtensionPoint() {
    }

    private CodeGenExtensionPoint(String language, List<Pair<ExtensionTask, Scenario>> supportedInfo) {
        this.language = language;
        this.supportedInfo = supportedInfo;
    }

    public static CodeGenExtensionPoint getInstance(@NotNull String language, @NotNull List<Pair<ExtensionTask, Scenario>> supportedInfo) {
        // Hutool's Singleton creates the instance reflectively with these arguments, reaching the
        // private constructor, and caches it for later calls.
        return Singleton.get(CodeGenExtensionPoint.class, new Object[]{language, supportedInfo});
    }

    @Override
    public String getId() {
        return "com.huawei.common.promptmaster.java";
    }

    @Override
    public String getName() {
        return ExtensionUtil.getPromptMasterName();
    }

    @Override
    public String getVersion() {
        return ExtensionUtil.getPromptMasterVersion();
    }

    @Override
    public String getSupportedLanguage() {
        return this.language;
    }

    @Override
    public List<ExtensionTask> getSupportedExtensionTask() {
        // For pairs (A, X) and (B, Y) this gives [A, B], and the scenario getter gives [X, Y], in
        // the same order.
        return this.supportedInfo.stream().map(Pair::getFirst).collect(Collectors.toList());
    }

    @Override
    public List<Scenario> getSupportedExtensionScenario() {
        return this.supportedInfo.stream().map(Pair::getSecond).collect(Collectors.toList());
    }

    public List<Pair<ExtensionTask, Scenario>> getSupportedInfo() {
        return supportedInfo;
    }

    @Override
    public ExtensionPreprocessResponse preprocess(ExtensionPreprocessRequest extensionRequest) {
        if (Objects.isNull(extensionRequest)) {
            // A null request yields a bare response with none of the fields below set.
            return new ExtensionPreprocessResponse();
        }

        ExtensionPreprocessResponse ret = null;
        try {
            ret = PreProcessServiceLocal.getInstance().executePluginRequest(extensionRequest);
        } catch (Exception e) {
            Log.info("[CodeGenExtensionPoint] Execute request error.", e);
        }
        if (Objects.isNull(ret)) {
            ret = new ExtensionPreprocessResponse();
        }
        // These are set after the fallback, so both real and default responses carry the request's
        // task and request id plus this extension's id and version.
        ret.setExtensionId("com.huawei.common.promptmaster.java");
        ret.setExtensionVersion(ExtensionUtil.getPromptMasterVersion());
        ret.setTask(extensionRequest.getTask());
        ret.setRequestId(extensionRequest.getRequestId());
        return ret;
    }

    @Override
    public ExtensionPostprocessResponse postprocessStream(ExtensionPostprocessRequest request) {
        if (Objects.isNull(request)) {
            return new ExtensionPostprocessResponse("",false);
        }
        ExtensionPostprocessResponse response = null;
        try {
            // The flag is false here and true in postprocessAfterStream; apart from that, the two
            // methods are the same.
            response = PostProcessServiceLocal.getInstance().executePluginRequest(request, false);
        } catch (Exception e) {
            Log.info("[CodeGenExtensionPoint] Execute request error.", e);
        }
        if (Objects.isNull(response)) {
            // The fallback returns the incoming content unchanged.
            response = new ExtensionPostprocessResponse(request.getContentToProcess(),false);
        }
        return response;
    }

    @Override
    public ExtensionPostprocessResponse postprocessAfterStream(ExtensionPostprocessRequest request) {
        if (Objects.isNull(request)) {
            return new ExtensionPostprocessResponse("",false);
        }
        ExtensionPostprocessResponse response = null;
        try {
            response = PostProcessServiceLocal.getInstance().executePluginRequest(request, true);
        } catch (Exception e) {
            Log.info("[CodeGenExtensionPoint] Execute request error.", e);
        }
        if (Objects.isNull(response)) {
            response = new ExtensionPostprocessResponse(request.getContentToProcess(),false);
        }
        return response;
    }


}

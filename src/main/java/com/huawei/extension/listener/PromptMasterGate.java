/*
 * Application-level service that runs a request through the local preprocessing service and
 * returns the result as an Optional. The result is stamped with this extension's id and version
 * and the request's task and request id. An exception or a null result gives an empty Optional.
 */
package com.huawei.extension.listener;

import com.huawei.codemate.localcore.extension.ExtensionRequest;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.localcore.extension.response.ExtensionPreprocessResponse;
import com.huawei.extension.service.PreProcessServiceLocal;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.Log;
import com.intellij.openapi.application.ApplicationManager;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Task Listener.
 *
 */
public class PromptMasterGate {

    /**
     * PromptMasterGate
     *
     * @return PromptMasterGate
     */
    public static PromptMasterGate getInstance() {
        // There is one instance per application, obtained from the IDE's service container.
        return ApplicationManager.getApplication().getService(PromptMasterGate.class);
    }

    /**
     * ProcessMassage.
     *
     * @param request request
     * @return Optional<ExtensionResponse>
     */
    public Optional<ExtensionResponse> processMassage(ExtensionRequest request) {
        Log.info("[TaskListener] Receive request from CodeMate");
        long start = System.currentTimeMillis();
        ExtensionPreprocessResponse ret = null;
        try {
            ret = PreProcessServiceLocal.getInstance().executePluginRequest(request);
        } catch (Exception e) {
            Log.info("[TaskListener] Execute request error.", e);
        }
        if (Objects.isNull(ret)) {
            // Empty results return early, so the cost time below is logged only for successful
            // requests.
            return Optional.empty();
        }
        ret.setExtensionId("com.huawei.common.promptmaster.java");
        ret.setExtensionVersion(ExtensionUtil.getPromptMasterVersion());
        ret.setTask(request.getTask());
        ret.setRequestId(request.getRequestId());
        // Wall-clock milliseconds since entry; starting at 1000 and ending at 1042 logs 42 ms.
        long costTime = System.currentTimeMillis() - start;
        Log.info(String.format(Locale.ROOT, "PromptMaster Task cost time %s ms", costTime));
        return Optional.of(ret);
    }
}

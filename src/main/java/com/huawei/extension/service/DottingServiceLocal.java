/*
 * Reports the plugin, extension and IDE versions, along with the user account, to a remote
 * endpoint at most once per service instance, on a background thread. dotPluginVersion guards the
 * submission with an atomic flag and hands the work to submitVersionInfoToService. That method
 * builds the request, posts it as JSON with a user header and a short timeout, and logs the
 * response's data field. Failures are only logged, and the flag stays set afterwards, so nothing
 * is retried.
 */
package com.huawei.extension.service;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.cloud.hicode.common.hwuser.HwUser;
import com.huawei.extension.model.DotPluginVersionRequest;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.Log;
import com.huawei.extension.utils.UrlUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class DottingServiceLocal {

    /**
     * Set by the first dotPluginVersion call and never cleared, so every later call returns at
     * once.
     */
    private final AtomicBoolean isDotVersion = new AtomicBoolean(false);

    public static DottingServiceLocal getInstance() {
        return ApplicationManager.getApplication().getService(DottingServiceLocal.class);
    }


    public void dotPluginVersion() {
        // compareAndSet lets exactly one caller through, even when several threads call at the
        // same time.
        if(!isDotVersion.compareAndSet(false,true)){
            return;
        }
        Log.info("[DottingService] Dot plugin version.");
        // The HTTP call runs on the application pool so that the calling thread is not blocked by
        // the request.
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    try {
                        submitVersionInfoToService();
                    } catch (Exception ex) {
                        Log.info("[DottingService] Dot plugin version info error.", ex);
                    }
                }
        );
    }

    private void submitVersionInfoToService() {
        // A missing or empty configured URL ends the submission without sending anything.
        String dotUrl = UrlUtil.getUrl("dot.plugin.version");
        if (StringUtils.isEmpty(dotUrl)) {
            Log.info("[DottingService] Get dot plugin version url error.");
            return;
        }
        HwUser hwUser = LoginServiceLocal.getInstance().getHWUser();
        String masterVersion = ExtensionUtil.getPromptMasterVersion();
        String codeMateVersion = ExtensionUtil.getCodeMateVersion();
        String ideVersion = ExtensionUtil.getIdeaVersion();
        DotPluginVersionRequest request = DotPluginVersionRequest.builder()
                .userId(hwUser.getsAMAccountName())
                .promptmasterVersion(masterVersion)
                .codemateVersion(codeMateVersion)
                .jetbrainsVersion(ideVersion)
                .build();
        try{
            // The header user id comes from getUserInfo, while the body's userId is the account
            // name from getHWUser; the 500 ms timeout keeps the background task short.
            String body = HttpRequest.post(dotUrl).header("X-Current-User",LoginServiceLocal.getInstance().getUserInfo().getUserId())
                    .body(JSONUtil.toJsonStr(request))
                    .timeout(500)
                    .execute().body();
            // A body that is not a JSON object makes parseObj throw, which ends in the catch
            // below.
            JSONObject entries = JSONUtil.parseObj(body);
            String data = entries.getStr("data");
            Log.info(String.format("[DottingService] Dot plugin version info %s",data));
        } catch (Exception e) {
            Log.info("[DottingService] Submit plugin version info error.",e);
        }
    }

}

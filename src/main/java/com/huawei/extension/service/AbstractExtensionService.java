package com.huawei.extension.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.extension.model.CommonExtractCondition;
import com.huawei.extension.model.StartUpCondition;

/**
 * What an extension jar implements (found in the jar with ServiceLoader): hooks for its start and disposal, and
 * the pre- or postprocessing of one request.
 */
public abstract class AbstractExtensionService {
    /**
     * Runs when the jar is loaded for a project.
     *
     * @param condition project and disposables
     */
    public void doWhenJarStartUp(StartUpCondition condition) {
    }

    /**
     * Runs before the jar is unloaded from a project.
     *
     * @param condition project and disposables
     */
    public void doWhenJarDisposed(StartUpCondition condition) {
    }

    /**
     * Pre- or postprocesses one request.
     *
     * @param condition the request and where it comes from
     * @return the result, keyed by {@link com.huawei.extension.enums.JarResponseKey} or template values
     */
    public abstract JSONObject doJarExtract(CommonExtractCondition condition);
}

package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.Map;

/**
 * Interface for tools that require explicit conversion from Map to strongly typed parameter object.
 */
public interface MapParamsSupport<P> {

    /**
     * Binds a Map of parameters to the typed parameter object.
     *
     * @param params The raw parameters
     * @return The typed parameter object
     */
    P convertParams(Map<String, Object> params);
}

/*
 * Declares what an extension must provide: its identity, version and supported language, the tasks
 * and scenarios it supports, and three processing hooks whose names match the three Scenario
 * constants.
 */
package com.huawei.codemate.localcore.extension;

import com.huawei.codemate.localcore.extension.request.ExtensionPostprocessRequest;
import com.huawei.codemate.localcore.extension.request.ExtensionPreprocessRequest;
import com.huawei.codemate.localcore.extension.response.ExtensionPostprocessResponse;
import com.huawei.codemate.localcore.extension.response.ExtensionPreprocessResponse;

import java.util.List;

import kotlin.Pair;

public interface IExtensionPoint {
    String getId();

    String getName();

    String getVersion();

    String getSupportedLanguage();

    List<ExtensionTask> getSupportedExtensionTask();

    List<Scenario> getSupportedExtensionScenario();

    /**
     * Unlike the two lists above, each entry here ties one task to one scenario, as a kotlin Pair.
     */
    List<Pair<ExtensionTask, Scenario>> getSupportedInfo();

    ExtensionPreprocessResponse preprocess(ExtensionPreprocessRequest request);

    /**
     * Both postprocess hooks take the same request type and return the same response type, so
     * callers can build one request and pass it to either.
     */
    ExtensionPostprocessResponse postprocessStream(ExtensionPostprocessRequest request);

    ExtensionPostprocessResponse postprocessAfterStream(ExtensionPostprocessRequest request);
}

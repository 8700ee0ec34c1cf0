package com.huawei.utcore.arkts.preprocess;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.utcore.arkts.bean.ArkTsContextInfo;
import com.huawei.utcore.common.preprocess.BasePreProcessor;

import java.util.List;

/**
 * PreProcessor for ArkTs project.
 *
 */
public abstract class ArkTsPreProcessor extends BasePreProcessor<ArkTsContextInfo, JavaScriptFunction> {
    /**
     * The argument classes of constructor.
     */
    public static final List<Class<?>> CONSTRUCTOR_CLASSES = List.of(ArkTsContextInfo.class, JavaScriptFunction.class);

    /**
     * The Constructor
     *
     * @param contextInfo       The ArkTs context.
     * @param javaScriptFunction The function JavaScriptFunction.
     */
    public ArkTsPreProcessor(ArkTsContextInfo contextInfo, JavaScriptFunction javaScriptFunction) {
        // CONSTRUCTOR_CLASSES must list the same parameter types, in the same order, as this
        // constructor.
        super(contextInfo, javaScriptFunction);
    }
}

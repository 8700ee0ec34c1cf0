package com.huawei.code.spirit.localcodesearch.handler;

/**
 * Local code search for ArkTS files, loaded by name through the reflection service: the code of the project's
 * other ArkTS files most like the lines above the caret (from the workspace index), followed by the block after it.
 */
public class ArkTSLocalCodeSearchHandler extends VueLocalCodeSearchHandler {
    public ArkTSLocalCodeSearchHandler() {
        // Same search as the Vue handler, but only chunks from ".ets" files can be the result.
        super(".ets");
    }
}

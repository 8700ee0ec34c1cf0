package com.huawei.extension.enums;

/**
 * Keys of the result an extension jar returns from doJarExtract.
 */
public enum JarResponseKey {
    /**
     * A ready-made ExtensionPreprocessResponse.
     */
    PREPROCESS_EXTENSION_RESPONSE("preprocessExtensionResponse"),
    /**
     * A ready-made ExtensionPostprocessResponse.
     */
    POSTPROCESS_EXTENSION_RESPONSE("postprocessExtensionResponse"),
    /**
     * True when the jar wants no generation for this request.
     */
    INHIBIT_TRIGGER("inhibitTrigger");

    /**
     * The string, not the constant's name, is the key in the JSONObject a jar returns, so renaming
     * a constant changes nothing the jar sees.
     */
    private final String key;

    JarResponseKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
